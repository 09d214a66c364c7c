/*
 * The app's Room database of groups, profiles and rules. Queries may run on the main thread (the
 * shortcut confirmation reads a profile there).
 */
package io.nekohasekai.sagernet.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import io.nekohasekai.sagernet.SagerNet

@Database(
    entities = [ProxyGroup::class, ProxyEntity::class, RuleEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class SagerDatabase : RoomDatabase() {
    abstract fun proxyDao(): ProxyEntity.Dao
    abstract fun groupDao(): ProxyGroup.Dao
    abstract fun rulesDao(): RuleEntity.Dao

    companion object {
        private var opened: Pair<SagerNet, SagerDatabase>? = null

        /** One database per application object; a new application (as in each test) opens it anew. */
        val instance: SagerDatabase
            @Synchronized get() {
                val application = SagerNet.application
                opened?.let { (owner, database) -> if (owner === application) return database else database.close() }
                return Room.databaseBuilder(application, SagerDatabase::class.java, "sager_net.db")
                    .allowMainThreadQueries()
                    .build()
                    .also { opened = application to it }
            }

        val proxyDao get() = instance.proxyDao()
        val groupDao get() = instance.groupDao()
        val rulesDao get() = instance.rulesDao()
    }
}
