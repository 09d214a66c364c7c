/*
 * Per-app proxy: the proxy-apps switch, the mode (bypass the selected apps or proxy only them) and
 * the installed apps, each with a switch that adds or removes its package in DataStore.individual.
 * The list is loaded off the main thread.
 */
package io.nekohasekai.sagernet.ui

import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutAppsItemBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppListActivity : ThemedActivity() {
    private lateinit var proxyApps: SwitchCompat
    private lateinit var bypassMode: Button
    private val adapter = AppsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_app_list)
        // The views must be looked up before fillActions, which touches both lateinit fields.
        // Calling it earlier would throw UninitializedPropertyAccessException.
        proxyApps = findViewById(R.id.proxy_apps)
        bypassMode = findViewById(R.id.bypass_mode)
        fillActions()
        findViewById<RecyclerView>(R.id.app_list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        // The package list is built on the IO dispatcher, then assigned and redrawn back on the
        // main thread. Until then the adapter shows an empty list. The cast checks only that the
        // result is a List, not the type of its elements.
        lifecycleScope.launch {
            @Suppress("UNCHECKED_CAST")
            adapter.apps = withContext(Dispatchers.IO) {
                ScreenCallback(2, this@AppListActivity).invoke()
            } as List<PackageInfo>
            adapter.notifyDataSetChanged()
        }
    }

    fun fillActions() {
        // The listener is removed before isChecked is set, so the programmatic update does not
        // write the same value back to DataStore. It is attached again afterwards.
        proxyApps.setOnCheckedChangeListener(null)
        proxyApps.isChecked = DataStore.proxyApps
        proxyApps.setOnCheckedChangeListener { _, checked -> DataStore.proxyApps = checked }
        // The label follows DataStore.bypass, and flipMode calls this method again after each
        // flip, so the label and listeners are refreshed.
        bypassMode.setText(if (DataStore.bypass) R.string.apps_mode_bypass else R.string.apps_mode_proxy)
        bypassMode.setOnClickListener(ScreenClickListener(2, this))
    }

    private inner class AppsAdapter : RecyclerView.Adapter<AppHolder>() {
        var apps = emptyList<PackageInfo>()
        override fun getItemCount() = apps.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AppHolder(LayoutAppsItemBinding.inflate(layoutInflater, parent, false))
        override fun onBindViewHolder(holder: AppHolder, position: Int) = holder.bind(apps[position])
    }

    private inner class AppHolder(val binding: LayoutAppsItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(app: PackageInfo) {
            // The list shown must hold only packages with an applicationInfo; otherwise the
            // not-null assertion throws while binding.
            val info = app.applicationInfo!!
            binding.title.text = info.loadLabel(packageManager)
            binding.desc.text = app.packageName
            binding.itemicon.setImageDrawable(info.loadIcon(packageManager))
            // Recycled holders still carry the listener for the previous app. Clearing it first
            // stops isChecked from adding or removing that app's package.
            binding.itemcheck.setOnCheckedChangeListener(null)
            // individual() re-reads and re-parses DataStore on each bind and each toggle, so every
            // row sees the latest stored selection.
            binding.itemcheck.isChecked = app.packageName in individual()
            binding.itemcheck.setOnCheckedChangeListener { _, checked ->
                val packages = individual()
                // With "a\nb" stored, checking c stores "a\nb\nc" and unchecking b stores "a". The
                // set keeps insertion order and drops duplicates.
                if (checked) packages.add(app.packageName) else packages.remove(app.packageName)
                DataStore.individual = packages.joinToString("\n")
            }
            // Tapping anywhere on the row toggles the switch, whose listener then saves the
            // change.
            binding.content.setOnClickListener { binding.itemcheck.toggle() }
        }
    }

    companion object {
        /**
         * Splits the stored text on line breaks, drops blank entries and collapses duplicates, so
         * an empty string gives an empty set.
         */
        private fun individual() = DataStore.individual.split('\n').filter { it.isNotBlank() }.toMutableSet()

        /** The installed apps that have an application, by label. */
        @JvmStatic
        fun loadApps(activity: AppListActivity): List<PackageInfo> {
            val packageManager = activity.packageManager
            // Packages without applicationInfo are removed before sorting, so the assertion in the
            // sort key cannot fail. The sort compares label strings case-sensitively.
            return packageManager.getInstalledPackages(0).filter { it.applicationInfo != null }
                .sortedBy { it.applicationInfo!!.loadLabel(packageManager).toString() }
        }

        /** Flips between bypassing the selected apps and proxying only them. */
        @JvmStatic
        fun flipMode(activity: AppListActivity, view: View) {
            // Flips the stored mode, then fillActions updates the label and re-attaches the
            // listeners.
            DataStore.bypass = !DataStore.bypass
            activity.fillActions()
        }
    }
}
