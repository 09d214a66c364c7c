/*
 * A PreferenceDataStore over one SharedPreferences file of the application, so preference screens
 * and DataStore read and write the same values.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceDataStore
import io.nekohasekai.sagernet.SagerNet
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Nothing is cached here: each read and write goes straight to SharedPreferences, so a value
 * written by a preference screen is returned by the next DataStore read.
 */
class PreferenceStore(private val fileName: String) : PreferenceDataStore() {

    /**
     * Looked up from the application on every access, so no value may be read before
     * SagerNet.onCreate sets the lateinit application.
     */
    val preferences: SharedPreferences
        get() = SagerNet.application.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    /**
     * Null when the key is absent.
     */
    fun getString(key: String): String? = getString(key, null)

    override fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)
    /**
     * apply writes to disk in the background but updates the in-memory map at once, so a get right
     * after a put returns the new value.
     */
    override fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? =
        preferences.getStringSet(key, defValues)
    override fun putStringSet(key: String, values: MutableSet<String>?) = preferences.edit().putStringSet(key, values).apply()
    override fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)
    override fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
    override fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)
    override fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()
    override fun getFloat(key: String, defValue: Float) = preferences.getFloat(key, defValue)
    override fun putFloat(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()
    override fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)
    override fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    /**
     * Clears every key of this one file; each delegate then returns its default.
     */
    fun reset() = preferences.edit().clear().apply()

    /**
     * The elvis keeps the delegate's type non-null.
     */
    fun string(key: String, default: String) = delegate({ getString(key, default) ?: default }, { putString(key, it) })
    fun boolean(key: String, default: Boolean) = delegate({ getBoolean(key, default) }, { putBoolean(key, it) })
    fun long(key: String, default: Long) = delegate({ getLong(key, default) }, { putLong(key, it) })

    /** Kept as text, as an EditTextPreference writes it; an unreadable value gives the default. */
    fun stringInt(key: String, default: Int) = delegate(
        { (preferences.all[key] as? String)?.toIntOrNull() ?: default },
        { putString(key, it.toString()) },
    )

    /**
     * Each property access calls read or write, so the delegate holds no value; for example
     * setting DataStore.mixedPort to 1080 stores the text "1080", and reading it parses that back.
     */
    private fun <T> delegate(read: () -> T, write: (T) -> Unit) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = read()
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value)
    }
}
