/*
 * Edits one stored profile: name, server, port and, for beans that ConnectionSecurity supports,
 * the TLS keys, plus the protocol options that ConnectionSecurityPreferences and
 * ProtocolAdvancedPreferences keep under "protocolUiOptions". Every value lives in
 * DataStore.profileCacheStore while the screen is open; save reads them back into a copy of the
 * bean and writes it through ProfileManager, keeping the JSON override as it is stored now.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ConnectionSecurity
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.ui.ThemedActivity
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean

/**
 * The fragment reads and writes only the cache, and edited() turns the cache back into a bean; the
 * entity and original bean loaded in onCreate stay unchanged while the screen is open.
 */
class ProfileSettingsActivity : ThemedActivity() {

    companion object {
        /** The id of the profile to edit (Long). */
        const val EXTRA_PROFILE_ID = "profileId"

        // The TLS keys of the cache are the bean's field names.
        private val v2rayText = listOf(
            StandardV2RayBean::security, StandardV2RayBean::sni, StandardV2RayBean::alpn,
            StandardV2RayBean::utlsFingerprint, StandardV2RayBean::certificates,
            StandardV2RayBean::realityPubKey, StandardV2RayBean::realityShortId, StandardV2RayBean::echConfig,
        )
        /**
         * A null flag on the bean is cached as false, because only a true value compares equal to
         * true.
         */
        private val v2rayFlags = listOf(StandardV2RayBean::allowInsecure, StandardV2RayBean::enableECH)
        /**
         * AnyTLS has no REALITY keys, and its allowInsecure flag is handled by hand under the
         * literal key "allowInsecure" rather than through a property list.
         */
        private val anyTlsText = listOf(
            AnyTLSBean::sni, AnyTLSBean::alpn, AnyTLSBean::utlsFingerprint, AnyTLSBean::certificates,
            AnyTLSBean::echConfig,
        )
    }

    private lateinit var entity: ProxyEntity
    private lateinit var original: AbstractBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no profile has this id, the activity finishes before any layout is set, and nothing
        // below runs.
        entity = SagerDatabase.proxyDao.getById(intent.getLongExtra(EXTRA_PROFILE_ID, 0L)) ?: run {
            finish()
            return
        }
        // The migration runs before the bean is cached or cloned, so the cache and each copy from
        // edited() start from the bean as it is after that call.
        original = entity.requireBean().also(ProtocolOptions::migrateEditorOptions)
        setContentView(R.layout.layout_profile_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = original.displayName()
        // A recreated activity skips this: the cache still holds the user's edits and the fragment
        // manager restores the fragment, while toCache would overwrite those edits.
        if (savedInstanceState == null) {
            toCache(original)
            supportFragmentManager.beginTransaction()
                .replace(R.id.profile_settings, ProfileSettingsFragment())
                .commit()
        }
    }

    /**
     * Null text fields are stored as "" and null flags as false; the port is stored as text, so
     * 443 becomes "443".
     */
    private fun toCache(bean: AbstractBean) {
        val store = DataStore.profileCacheStore
        store.putString("profileName", bean.name.orEmpty())
        store.putString("serverAddress", bean.serverAddress.orEmpty())
        store.putString("serverPort", bean.serverPort?.toString().orEmpty())
        store.putString(ProtocolAdvancedPreferences.CACHE_KEY, bean.protocolOptionsJson.orEmpty())
        // Beans of any other type cache only the name, server, port and protocol options.
        when (bean) {
            is StandardV2RayBean -> {
                v2rayText.forEach { store.putString(it.name, it.get(bean).orEmpty()) }
                v2rayFlags.forEach { store.putBoolean(it.name, it.get(bean) == true) }
            }

            is AnyTLSBean -> {
                anyTlsText.forEach { store.putString(it.name, it.get(bean).orEmpty()) }
                store.putBoolean("allowInsecure", bean.allowInsecure == true)
            }
        }
    }

    /** The bean as the cache holds it now: a fresh copy on every call. */
    fun edited(): AbstractBean = original.clone().also { bean ->
        val store = DataStore.profileCacheStore
        bean.name = store.getString("profileName").orEmpty()
        bean.serverAddress = store.getString("serverAddress").orEmpty()
        // A blank or non-numeric port, such as "" or "44a", keeps the original port; " 8443 " is
        // trimmed and becomes 8443.
        bean.serverPort = store.getString("serverPort")?.trim()?.toIntOrNull() ?: original.serverPort
        bean.protocolOptionsJson = store.getString(ProtocolAdvancedPreferences.CACHE_KEY).orEmpty()
        when (bean) {
            is StandardV2RayBean -> {
                v2rayText.forEach { it.set(bean, store.getString(it.name).orEmpty()) }
                // A flag missing from the cache reads as false.
                v2rayFlags.forEach { it.set(bean, store.getBoolean(it.name, false)) }
            }

            is AnyTLSBean -> {
                anyTlsText.forEach { it.set(bean, store.getString(it.name).orEmpty()) }
                bean.allowInsecure = store.getBoolean("allowInsecure", false)
            }
        }
    }

    private fun save() {
        // The edited bean is built before the profile is read again; if that profile has been
        // deleted meanwhile, nothing is written and the screen just closes.
        val bean = edited()
        // The JSON editor may have saved this profile meanwhile: its override is kept as stored.
        val current = SagerDatabase.proxyDao.getById(entity.id) ?: return finish()
        NodeJson.copyState(current.requireBean(), bean)
        // The bean is put into the entity just read, not into the one loaded in onCreate.
        ProfileManager.updateProfile(current.putBean(bean))
        SagerNet.reloadService(current.id)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, Menu.FIRST, 0, R.string.profile_edit_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        Menu.FIRST -> {
            save()
            true
        }

        android.R.id.home -> {
            // Up closes without saving and without asking; the edits left in the cache are
            // overwritten by toCache the next time a profile is opened.
            finish()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    class ProfileSettingsFragment : PreferenceFragmentCompat() {
        // Held here because SharedPreferences keeps its listeners only weakly: when the options
        // change elsewhere (the clear action), the mTLS fields follow them.
        private val optionsListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            if (key == ProtocolAdvancedPreferences.CACHE_KEY) syncMtlsValues(preferences.getString(key, null).orEmpty())
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // The cast ties this fragment to ProfileSettingsActivity; any other host makes it
            // throw ClassCastException.
            val activity = requireActivity() as ProfileSettingsActivity
            // The data store is set before the XML is inflated, so every preference reads and
            // writes the profile cache rather than the default SharedPreferences.
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            setPreferencesFromResource(R.xml.profile_preferences, rootKey)
            // This only sets the keyboard; the value is still stored as a string, which edited()
            // parses.
            findPreference<EditTextPreference>("serverPort")?.setOnBindEditTextListener {
                it.inputType = InputType.TYPE_CLASS_NUMBER
            }
            if (ConnectionSecurity.supported(activity.original).isEmpty()) {
                listOf("connectionSecurity", "serverSecurityCategory", "serverTlsCamouflageCategory", "serverECHCategory")
                    .forEach { findPreference<Preference>(it)?.isVisible = false }
            } else {
                // activity::edited is passed as a function, so each call builds a fresh bean from
                // the cache as it stands at that moment.
                ConnectionSecurityPreferences(this, activity::edited).bind()
            }
            ProtocolAdvancedPreferences(this, activity::edited).refresh()
            // Each fragment instance registers once here, and onDestroy removes the same listener;
            // it reacts only to changes of the options key.
            DataStore.profileCacheStore.preferences.registerOnSharedPreferenceChangeListener(optionsListener)
        }

        override fun onDestroy() {
            DataStore.profileCacheStore.preferences.unregisterOnSharedPreferenceChangeListener(optionsListener)
            super.onDestroy()
        }
    }
}
