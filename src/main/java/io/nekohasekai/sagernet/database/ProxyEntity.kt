/*
 * One stored profile: its place (group, order), the last test result (status, ping, error) and
 * the bean as Kryo bytes, read back by type.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.chain.ChainBean
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean
import moe.landaro.nb4a.proxy.config.ConfigBean
import moe.landaro.nb4a.proxy.shadowtls.ShadowTLSBean

/**
 * The groupId index serves the per-group queries, getByGroup and nextOrder.
 */
@Entity(tableName = "proxy_entities", indices = [Index("groupId")])
data class ProxyEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var groupId: Long = 0L,
    var type: Int = 0,
    var userOrder: Long = 0L,
    /** 0 untested, 1 reachable (ping in ms), 2 unreachable, 3 error. */
    var status: Int = 0,
    var ping: Int = 0,
    var error: String? = null,
    var beanBytes: ByteArray = ByteArray(0),
) {
    /**
     * These numbers are stored in the type column, so changing one would make existing rows read
     * as another type or fail in requireBean.
     */
    companion object {
        const val TYPE_SOCKS = 0
        const val TYPE_HTTP = 1
        const val TYPE_SS = 2
        const val TYPE_VMESS = 4
        const val TYPE_TROJAN = 6
        const val TYPE_CHAIN = 8
        const val TYPE_HYSTERIA = 15
        const val TYPE_SSH = 17
        const val TYPE_WG = 18
        const val TYPE_SHADOWTLS = 19
        const val TYPE_TUIC = 20
        const val TYPE_ANYTLS = 21
        const val TYPE_CONFIG = 22

        /**
         * The is checks run in order, so a bean matching more than one class gets the first type
         * listed; an unknown bean throws, so putBean never stores a type requireBean cannot read.
         */
        private fun typeOf(bean: AbstractBean) = when (bean) {
            is SOCKSBean -> TYPE_SOCKS
            is HttpBean -> TYPE_HTTP
            is ShadowsocksBean -> TYPE_SS
            is VMessBean -> TYPE_VMESS
            is TrojanBean -> TYPE_TROJAN
            is ChainBean -> TYPE_CHAIN
            is HysteriaBean -> TYPE_HYSTERIA
            is SSHBean -> TYPE_SSH
            is WireGuardBean -> TYPE_WG
            is ShadowTLSBean -> TYPE_SHADOWTLS
            is TuicBean -> TYPE_TUIC
            is AnyTLSBean -> TYPE_ANYTLS
            is ConfigBean -> TYPE_CONFIG
            else -> throw IllegalArgumentException("Unknown bean ${bean.javaClass.name}")
        }
    }

    /** A fresh bean read from the stored bytes; the entity keeps no reference to it. */
    fun requireBean(): AbstractBean = KryoConverters.deserialize(
        when (type) {
            // An empty bean of the stored type is created and then filled from beanBytes by
            // KryoConverters.deserialize; type and bytes must therefore come from the same bean,
            // which putBean ensures.
            TYPE_SOCKS -> SOCKSBean()
            TYPE_HTTP -> HttpBean()
            TYPE_SS -> ShadowsocksBean()
            TYPE_VMESS -> VMessBean()
            TYPE_TROJAN -> TrojanBean()
            TYPE_CHAIN -> ChainBean()
            TYPE_HYSTERIA -> HysteriaBean()
            TYPE_SSH -> SSHBean()
            TYPE_WG -> WireGuardBean()
            TYPE_SHADOWTLS -> ShadowTLSBean()
            TYPE_TUIC -> TuicBean()
            TYPE_ANYTLS -> AnyTLSBean()
            TYPE_CONFIG -> ConfigBean()
            else -> error("Unknown profile type $type")
        },
        beanBytes,
    )

    /** Stores the bean's bytes and sets type from its class. */
    fun putBean(bean: AbstractBean): ProxyEntity {
        // typeOf throws before beanBytes is touched, so a putBean that fails leaves the entity
        // unchanged.
        type = typeOf(bean)
        beanBytes = KryoConverters.serialize(bean)
        return this
    }

    /**
     * Decodes the bytes on every access; null for every type but TYPE_CHAIN.
     */
    val chainBean: ChainBean? get() = if (type == TYPE_CHAIN) requireBean() as ChainBean else null

    /**
     * Each display call decodes a new bean, so a list pays one decode per call.
     */
    fun displayName(): String = requireBean().displayName()

    fun displayAddress(): String = requireBean().displayAddress()

    /**
     * Most names come from type alone; VMess, Hysteria and Config decode the bean to choose
     * between two names, for example type 15 with protocolVersion 2 gives "Hysteria2".
     */
    fun displayType(): String = when (type) {
        TYPE_SOCKS -> "SOCKS5"
        TYPE_HTTP -> "HTTP"
        TYPE_SS -> "Shadowsocks"
        TYPE_VMESS -> if ((requireBean() as VMessBean).isVLESS) "VLESS" else "VMess"
        TYPE_TROJAN -> "Trojan"
        TYPE_CHAIN -> "Chain"
        TYPE_HYSTERIA -> if ((requireBean() as HysteriaBean).protocolVersion == 2) "Hysteria2" else "Hysteria"
        TYPE_SSH -> "SSH"
        TYPE_WG -> "WireGuard"
        TYPE_SHADOWTLS -> "ShadowTLS"
        TYPE_TUIC -> "TUIC"
        TYPE_ANYTLS -> "AnyTLS"
        TYPE_CONFIG -> if ((requireBean() as ConfigBean).type == 1) "Custom Outbound" else "Custom Config"
        else -> "Undefined"
    }

    /**
     * Room generates the implementation; every call blocks on the database, so callers must stay
     * off the main thread.
     */
    @androidx.room.Dao
    interface Dao {
        /**
         * Null when no row has this id, as for 0 or a deleted profile.
         */
        @Query("SELECT * FROM proxy_entities WHERE id = :id")
        fun getById(id: Long): ProxyEntity?

        @Query("SELECT * FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getByGroup(groupId: Long): List<ProxyEntity>

        /**
         * No ORDER BY, so rows come back in no defined order.
         */
        @Query("SELECT * FROM proxy_entities")
        fun getAll(): List<ProxyEntity>

        /** Null when the group holds no profile. */
        @Query("SELECT MAX(userOrder) + 1 FROM proxy_entities WHERE groupId = :groupId")
        fun nextOrder(groupId: Long): Long?

        @Insert
        fun addProxy(proxy: ProxyEntity): Long

        /**
         * Matches the row by its primary key id and returns the number of rows changed, 0 when
         * there is none.
         */
        @Update
        fun updateProxy(proxy: ProxyEntity): Int

        /**
         * Deletes by primary key as well; returns the number of rows removed.
         */
        @Delete
        fun deleteProxy(proxy: ProxyEntity): Int

        /**
         * Removes every profile but no group; proxy_groups has its own reset.
         */
        @Query("DELETE FROM proxy_entities")
        fun reset()
    }
}
