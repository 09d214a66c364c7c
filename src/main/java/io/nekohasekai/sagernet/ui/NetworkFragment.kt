/*
 * The network tools page: the layout_network buttons, whose STUN test button opens StunActivity,
 * above a preference list that leads to the per-app proxy settings (AppListActivity) and switches
 * the Clash API that the dashboard panel uses.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutNetworkBinding

class NetworkFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preferences are read and written through DataStore.configurationStore instead of
        // shared preferences.
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(Preference(context).apply {
            key = "appList"
            setTitle(R.string.proxy_apps)
            // The preference has an intent, so tapping it starts AppListActivity.
            intent = Intent(context, AppListActivity::class.java)
            isIconSpaceReserved = false
        })
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            // The switch's value is stored in the configuration store under this key.
            key = "enableClashAPI"
            setTitle(R.string.enable_clash_api)
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutNetworkBinding.inflate(inflater, container, false)
        binding.stunTest.setOnClickListener(ScreenClickListener(4, this))
        // The preference list's own view goes into the layout root with a height of 0 and a weight
        // of 1, so it takes the space the root's other children leave.
        binding.root.addView(
            super.onCreateView(inflater, binding.root, savedInstanceState),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        return binding.root
    }

    companion object {
        @JvmStatic
        fun openStunTest(fragment: NetworkFragment, view: View) {
            fragment.startActivity(Intent(fragment.requireContext(), StunActivity::class.java))
        }
    }
}
