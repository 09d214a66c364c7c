/*
 * Writes profiles and groups through the database and tells the registered listeners (the open
 * screens) what changed.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.AbstractBean

object ProfileManager {

    interface Listener {
        fun onAdd(profile: ProxyEntity) {}
        fun onUpdated(profile: ProxyEntity) {}
        fun onRemoved(groupId: Long, profileId: Long) {}
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: Listener) = synchronized(listeners) { listeners.remove(listener) }

    /** Calls what on each listener, over a copy so a listener may unregister itself. */
    fun iterator(what: Listener.() -> Unit) {
        synchronized(listeners) { listeners.toList() }.forEach(what)
    }

    /** The new profile goes to the end of its group. */
    fun createProfile(groupId: Long, bean: AbstractBean): ProxyEntity {
        val profile = ProxyEntity(groupId = groupId).putBean(bean)
        profile.userOrder = SagerDatabase.proxyDao.nextOrder(groupId) ?: 1L
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        iterator { onAdd(profile) }
        return profile
    }

    fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(profile)
        iterator { onUpdated(profile) }
    }

    /** Tells the listeners about a profile that was written elsewhere. */
    fun postUpdate(profileId: Long) {
        val profile = SagerDatabase.proxyDao.getById(profileId) ?: return
        iterator { onUpdated(profile) }
    }

    fun deleteProfile(groupId: Long, profileId: Long) {
        val profile = SagerDatabase.proxyDao.getById(profileId) ?: return
        SagerDatabase.proxyDao.deleteProxy(profile)
        if (DataStore.selectedProxy == profileId) DataStore.selectedProxy = 0L
        iterator { onRemoved(groupId, profileId) }
    }

    fun createGroup(group: ProxyGroup): ProxyGroup {
        group.userOrder = SagerDatabase.groupDao.nextOrder() ?: 1L
        group.id = SagerDatabase.groupDao.createGroup(group)
        return group
    }

    /** Makes sure a local group exists (the first start has none) and is selected when none is. */
    fun ensureDefaultGroup(): ProxyGroup {
        val group = SagerDatabase.groupDao.allGroups().firstOrNull { it.type == 0 }
            ?: createGroup(ProxyGroup(type = 0))
        if (SagerDatabase.groupDao.getById(DataStore.selectedGroup) == null) DataStore.selectedGroup = group.id
        return group
    }
}
