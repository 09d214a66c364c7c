/*
 * A group of profiles: type 0 is a local group, 1 a subscription. frontProxy and landingProxy name
 * profiles the group's traffic goes through before or after its own (-1 = none).
 */
package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query

@Entity(tableName = "proxy_groups")
data class ProxyGroup(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var userOrder: Long = 0L,
    var name: String? = null,
    var type: Int = 0,
    var frontProxy: Long = -1L,
    var landingProxy: Long = -1L,
) {
    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM proxy_groups WHERE id = :id")
        fun getById(id: Long): ProxyGroup?

        @Query("SELECT * FROM proxy_groups ORDER BY userOrder")
        fun allGroups(): List<ProxyGroup>

        @Query("SELECT MAX(userOrder) + 1 FROM proxy_groups")
        fun nextOrder(): Long?

        @Insert
        fun createGroup(group: ProxyGroup): Long

        @Query("DELETE FROM proxy_groups")
        fun reset()
    }
}
