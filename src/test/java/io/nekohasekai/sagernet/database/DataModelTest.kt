/*
 * Exercises the profile database after a fresh Robolectric start. The first test expects exactly
 * one local group, selected in DataStore. It then round-trips one bean of each of thirteen proxy
 * kinds through ProfileManager.createProfile and the proxy DAO, and compares every public field by
 * reflection. The second test stores hand-broken Kryo bytes and expects requireBean to throw a
 * KryoException with a fixed message prefix. The third pins the size bound of
 * NodeJson.checkStorage. Both database tests rely on allGroups() returning exactly one group.
 */
package io.nekohasekai.sagernet.database

import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.io.ByteBufferOutput
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.fmt.NodeJson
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataModelTest {

    /** Every public field gets a value that differs from its default. */
    private fun filled(bean: AbstractBean) = bean.also {
        // Uses javaClass.fields, so only public fields are filled, inherited ones included. The
        // index keeps values distinct per field: a field at index 2 named host gets "host-2", and
        // an Integer field at index 2 gets 7002. Any other field type fails the test through
        // error() instead of going unchecked.
        it.javaClass.fields.forEachIndexed { index, field ->
            field.set(it, when (field.type) {
                String::class.java -> "${field.name}-$index"
                // This is the boxed java.lang.Integer class, so a field declared as primitive int
                // would fall through to the error branch. The same holds for Boolean below.
                Integer::class.java -> 7000 + index
                java.lang.Boolean::class.java -> true
                // Matches only fields whose declared type is exactly List, not a concrete list
                // class.
                List::class.java -> arrayListOf(7L, 9L)
                else -> error("untested field type ${field.type} of ${field.name}")
            })
        }
    }

    @Test
    fun firstStartMakesLocalGroupAndProfilesKeepEveryField() {
        val group = SagerDatabase.groupDao.allGroups().single()
        assertEquals(0, group.type)
        assertEquals(group.id, DataStore.selectedGroup)
        assertNotNull(SagerNet.notification.getNotificationChannel("connection-test"))

        val added = ArrayList<Long>()
        // The listener records ids in creation order, so after each createProfile the last entry
        // must be the profile just saved.
        ProfileManager.addListener(object : ProfileManager.Listener {
            override fun onAdd(profile: ProxyEntity) {
                added += profile.id
            }
        })
        listOf(
            SOCKSBean(), HttpBean(), ShadowsocksBean(), VMessBean(), TrojanBean(), ChainBean(),
            HysteriaBean(), SSHBean(), WireGuardBean(), ShadowTLSBean(), TuicBean(), AnyTLSBean(), ConfigBean(),
        ).forEach { bean ->
            val family = bean.javaClass.simpleName
            val saved = ProfileManager.createProfile(group.id, filled(bean))
            // Reading back through the DAO and requireBean deserializes the stored bytes, so any
            // field lost in serialization shows up as a mismatch below.
            val read = SagerDatabase.proxyDao.getById(saved.id)!!.requireBean()
            assertEquals(family, bean.javaClass, read.javaClass)
            bean.javaClass.fields.forEach { field ->
                assertEquals("$family.${field.name}", field.get(bean), field.get(read))
            }
            assertEquals(family, saved.id, added.last())
        }
        // All thirteen profiles share one group, so this requires each of them to get its own
        // userOrder.
        assertEquals(13, SagerDatabase.proxyDao.getByGroup(group.id).map { it.userOrder }.distinct().size)
    }

    @Test
    fun storedBytesBeyondTheirLengthFailBeforeAllocating() {
        val groupId = SagerDatabase.groupDao.allGroups().single().id
        // Goes straight through addProxy with raw bytes, so the broken payload is stored as given
        // and not re-serialized.
        fun stored(type: Int, bytes: ByteArray) = SagerDatabase.proxyDao.getById(
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, type = type, beanBytes = bytes))
        )!!

        fun assertRefused(entity: ProxyEntity, reason: String) {
            val error = assertThrows(KryoException::class.java) { entity.requireBean() }
            assertTrue(error.message, error.message!!.startsWith("Invalid binary configuration: $reason"))
        }

        // A chain claiming 100000 members with no bytes behind the count.
        val chain = KryoConverters.serialize(ChainBean())
        // Kryo's writeInt emits four bytes. They replace the last four bytes of an empty chain, so
        // the count claims 100000 members with nothing after it.
        val count = ByteBufferOutput(4).apply { writeInt(100_000) }.toBytes()
        assertRefused(stored(ProxyEntity.TYPE_CHAIN, chain.copyOf(chain.size - 4) + count), "invalid or truncated collection")

        // A long config cut in half.
        val config = KryoConverters.serialize(ConfigBean().apply { config = "{}".repeat(5000) })
        // 5000 copies of "{}" make a 10000-character string. Cutting the bytes in half leaves its
        // length prefix pointing past the end.
        assertRefused(stored(ProxyEntity.TYPE_CONFIG, config.copyOf(config.size / 2)), "invalid or truncated string")

        // Over 32 MiB is refused before it is read at all.
        assertRefused(ProxyEntity(type = ProxyEntity.TYPE_CONFIG, beanBytes = ByteArray(33 shl 20)), "input size limit")
    }

    @Test
    fun checkStorageRefusesBeansOverOneMebibyte() {
        // Leaves 1024 bytes of headroom below the limit for the rest of the bean, while the
        // full-length string below reaches it by itself.
        val small = ConfigBean().apply { config = "x".repeat(NodeJson.MAX_PROFILE_BYTES - 1024) }
        NodeJson.checkStorage(small)
        val large = ConfigBean().apply { config = "x".repeat(NodeJson.MAX_PROFILE_BYTES) }
        val error = assertThrows(NodeJson.Invalid::class.java) { NodeJson.checkStorage(large) }
        assertEquals(NodeJson.ErrorKind.STRUCTURE, error.kind)
    }
}
