/*
 * Hosts the app's main screens: a drawer item picks a screen, displayFragmentWithId swaps that
 * fragment into the holder, and back presses and key events go to the shown ToolbarFragment before
 * the activity handles them. Between onStart and onStop a listener on BaseService copies each
 * service state into the connect button, its progress ring and the stats bar. The connect button
 * stops a started service. Otherwise, unless the service is stopping, it starts the service, first
 * asking for VPN consent when the mode is vpn.
 */
package io.nekohasekai.sagernet.ui

import android.net.VpnService
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutMainBinding

/**
 * The launcher screen: a drawer of screens over a fragment holder, the connect button and the
 * status bar, which follow the service state while this screen is started.
 */
class MainActivity : ThemedActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var binding: LayoutMainBinding
        private set

    /**
     * One lambda is kept in a field so that onStop removes the same object that onStart added.
     */
    private val stateListener: (BaseService.State) -> Unit = { changeState(it) }

    /**
     * Receives the result of the VPN consent screen: RESULT_OK starts the service, and any other
     * result shows a snackbar instead.
     */
    private val connect = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) SagerNet.startService() else snackbar(R.string.vpn_permission_denied).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navView.setNavigationItemSelectedListener(this)
        binding.fab.setOnClickListener { toggleService() }
        // This runs only on first creation, because after a recreation the fragment manager
        // restores the fragment that was shown.
        if (savedInstanceState == null) displayFragmentWithId(R.id.nav_configuration)
    }

    override fun onStart() {
        super.onStart()
        BaseService.stateListeners.add(stateListener)
        // Changes that happened while the activity was stopped were not heard, so the current
        // state is applied at once.
        changeState(DataStore.serviceState)
    }

    override fun onStop() {
        BaseService.stateListeners.remove(stateListener)
        super.onStop()
    }

    private fun changeState(state: BaseService.State) {
        binding.fab.changeState(state)
        // The progress ring shows only during the two in-between states, Connecting and Stopping.
        binding.fabProgress.isVisible = state == BaseService.State.Connecting || state == BaseService.State.Stopping
        binding.stats.changeState(state)
    }

    private fun toggleService() {
        val state = DataStore.serviceState
        // A click while the service is Stopping matches neither branch, so it does nothing.
        if (state.started) {
            SagerNet.stopService()
        } else if (state != BaseService.State.Stopping) {
            // The VPN mode needs the user's consent first; the other modes start at once.
            val consent = if (DataStore.serviceMode == "vpn") VpnService.prepare(this) else null
            // VpnService.prepare returns null when consent is already granted, so in that case the
            // service starts directly.
            if (consent != null) connect.launch(consent) else SagerNet.startService()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Picking the item that is already shown only closes the drawer, so the fragment is not
        // rebuilt.
        if (item.isChecked) binding.drawerLayout.closeDrawers() else displayFragmentWithId(item.itemId)
        return true
    }

    fun displayFragmentWithId(id: Int) {
        val fragment: Fragment = when (id) {
            R.id.nav_configuration -> ConfigurationFragment()
            R.id.nav_dashboard -> WebviewFragment()
            R.id.nav_network -> NetworkFragment()
            R.id.nav_backup -> BackupFragment()
            R.id.nav_about -> AboutFragment()
            else -> return
        }
        // commitAllowingStateLoss does not throw after the state has been saved, but the change
        // can then be lost on restore.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss()
        // Checking the item makes a later tap on it only close the drawer (see
        // onNavigationItemSelected).
        binding.navView.setCheckedItem(id)
        binding.drawerLayout.closeDrawers()
    }

    override fun snackbarInternal(text: CharSequence): Snackbar =
        Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG)

    /**
     * This is null when the holder is empty or holds a fragment that is not a ToolbarFragment,
     * such as NetworkFragment, which extends PreferenceFragmentCompat.
     */
    private val currentFragment
        get() = supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ToolbarFragment

    override fun onBackPressed() {
        // The order is: an open drawer closes first, then the fragment may consume the press, and
        // only then does the default back action run.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawers()
        } else if (currentFragment?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    /**
     * The shown fragment sees the key first, and the activity handles it only when the fragment
     * returns false or there is no ToolbarFragment.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        currentFragment?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
}
