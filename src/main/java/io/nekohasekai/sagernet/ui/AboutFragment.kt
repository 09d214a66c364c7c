/*
 * The about page: the running version, and a check for updates that asks the release listing
 * through SakuraReleaseChecker and shows what it found; a newer release is offered in a snackbar
 * whose action opens its page.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AboutFragment : PreferenceFragmentCompat() {
    /** The page of the release that the last check offered. */
    private var updateUrl: String? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = preferenceManager.context
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(Preference(context).apply {
            key = "appVersion"
            setTitle(R.string.app_version)
            summary = version
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            key = "checkUpdate"
            setTitle(R.string.check_update)
            isIconSpaceReserved = false
            setOnPreferenceClickListener { checkUpdate(it, version) }
        })
        preferenceScreen = screen
    }

    /** A running preview version looks among previews, any other among stable releases. */
    private fun checkUpdate(preference: Preference, version: String): Boolean {
        preference.setSummary(R.string.update_checking)
        val channel = if (ReleaseVersion.parseCurrent(version)?.preview.isNullOrEmpty()) ReleaseChannel.STABLE else ReleaseChannel.PREVIEW
        lifecycleScope.launch {
            val result = SakuraReleaseChecker(::fetch).check(channel, version)
            preference.summary = when (result) {
                UpdateResult.NoRelease -> getString(R.string.update_none)
                UpdateResult.Current -> getString(R.string.update_current)
                is UpdateResult.Available -> getString(R.string.update_available, result.tag)
                is UpdateResult.Failure -> getString(R.string.update_failed, listOfNotNull(result.problem, result.status).joinToString(" "))
            }
            if (result is UpdateResult.Available) {
                updateUrl = result.url
                Snackbar.make(requireView(), preference.summary!!, Snackbar.LENGTH_LONG)
                    .setAction(R.string.update_open, ScreenClickListener(1, this@AboutFragment))
                    .show()
            }
        }
        return true
    }

    companion object {
        /** When set, the release listing is asked here instead (a test points it at this machine). */
        @JvmField
        var releaseApi: String? = null

        private val client by lazy { OkHttpClient() }

        /** One page of the listing; hasNext when the Link header names a next page. */
        suspend fun fetch(url: String) = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(releaseApi?.let { it + url.substringAfter("/releases") } ?: url)
                .header("Accept", "application/vnd.github+json").build()
            client.newCall(request).execute().use { response ->
                ReleasePage(response.code, response.body!!.string(), response.headers("Link").any { "rel=\"next\"" in it })
            }
        }

        @JvmStatic
        fun openRelease(fragment: AboutFragment, view: View) {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fragment.updateUrl)))
        }
    }
}
