/*
 * A routing rule: domains (one a line) sent to outbound, a profile id, or 0 = the selected proxy,
 * -1 = direct, -2 = block.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var name: String = "",
    var enabled: Boolean = true,
    var domains: String = "",
    var outbound: Long = 0L,
) {
    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM rules ORDER BY id")
        fun allRules(): List<RuleEntity>

        @Insert
        fun createRule(rule: RuleEntity): Long

        @Update
        fun updateRule(rule: RuleEntity): Int

        @Query("DELETE FROM rules")
        fun reset()
    }
}
