/*
 * The profiles of the selected group as cards. The list is kept in a ProfileSearchCache: the
 * search box filters it through matchingIds and the sort menu orders it through orderedIds. A
 * click selects the profile; the card's icons open the node JSON menu, the editor, or remove the
 * profile. The menu also runs a TCP ping over every profile and imports configurations from a
 * text or ZIP file.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutProfileBinding
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.EndpointConfigImportKt
import io.nekohasekai.sagernet.ui.profile.NodeJsonMenu
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.net.TestNetworkContext
import moe.landaro.nb4a.net.measureTcpPing
import moe.landaro.nb4a.proxy.config.ConfigBean
import moe.landaro.nb4a.ui.ConnectionTestNotification
import moe.landaro.nb4a.utils.ImportLimits

/**
 * The class is registered with ProfileManager only while its view exists (from onViewCreated to
 * onDestroyView), and its callbacks keep the cache in step with database changes for the selected
 * group.
 */
class ConfigurationFragment : ToolbarFragment(R.layout.layout_configuration),
    Toolbar.OnMenuItemClickListener, ProfileManager.Listener {

    /**
     * The cache holds the selected group's profiles by id. It lives as long as the fragment, so
     * each new view clears and reloads it.
     */
    private val cache = ProfileSearchCache()
    /**
     * Adapter positions map to the ids in this list. It is rebuilt by refreshVisible and is
     * mutable because onRemoved passes it to cache.removeVisible.
     */
    private var visibleIds: MutableList<Long> = ArrayList()
    /**
     * A blank query means no filtering, so every ordered id is shown.
     */
    private var query = ""
    /** The sort menu items in the order of ProfileSearchCache.orderedIds' sortBy values. */
    private val sortItems = listOf(R.id.action_sort_origin, R.id.action_sort_name, R.id.action_sort_ping)
    /**
     * This is an index into sortItems. The default 0 is the first sort item, which onViewCreated
     * checks at start.
     */
    private var sortBy = 0
    private val adapter = ProfileAdapter()
    private lateinit var searchBox: EditText

    /**
     * The launcher is registered while the fragment is being constructed, as
     * registerForActivityResult requires. A null uri, which means the picker was cancelled,
     * imports nothing.
     */
    private val importPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importFile(uri)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_configuration)
        toolbar.inflateMenu(R.menu.configuration_menu)
        toolbar.setOnMenuItemClickListener(this)
        toolbar.menu.findItem(sortItems[sortBy]).isChecked = true
        searchBox = view.findViewById(R.id.search_box)
        // The query is reset so a new view starts unfiltered until the box's text changes.
        query = ""
        searchBox.doAfterTextChanged {
            // A null Editable becomes an empty query, which shows every profile.
            query = it?.toString().orEmpty()
            refreshVisible()
        }
        view.findViewById<RecyclerView>(R.id.profile_list).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // The listener is registered before the group is read. A change made during the read then
        // still reaches the cache, because onMain runs the callback later on the UI thread.
        ProfileManager.addListener(this)
        cache.clear()
        // The selected group's profiles are read from the database synchronously here.
        SagerDatabase.proxyDao.getByGroup(DataStore.selectedGroup).forEach { cache.put(it.id, it) }
        refreshVisible()
    }

    override fun onDestroyView() {
        // After this no callbacks arrive. Any callback already posted is dropped by onMain because
        // the view is then null.
        ProfileManager.removeListener(this)
        super.onDestroyView()
    }

    /** The visible ids: the sorted order, less the profiles the search does not match. */
    private fun refreshVisible() {
        // The sort order is kept and the search set is used only for membership. Example: ordered
        // [3, 1, 2] with matches {2, 3} gives visible [3, 2].
        val ordered = cache.orderedIds(sortBy)
        visibleIds = if (query.isBlank()) {
            ordered.toMutableList()
        } else {
            val matching = cache.matchingIds(query).toHashSet()
            ordered.filterTo(ArrayList()) { it in matching }
        }
        // The whole list is redrawn because a new sort or query can move every position.
        adapter.notifyDataSetChanged()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                searchBox.isVisible = !searchBox.isVisible
                // Hiding the box clears its text. That fires doAfterTextChanged, which empties the
                // query and shows every profile again.
                if (searchBox.isVisible) searchBox.requestFocus() else searchBox.setText("")
            }
            in sortItems -> {
                item.isChecked = true
                // The item's index in sortItems becomes sortBy, so action_sort_name gives 1.
                sortBy = sortItems.indexOf(item.itemId)
                refreshVisible()
            }
            R.id.action_tcp_ping -> tcpPing()
            // Any file type is accepted because readConfigs decides between ZIP and text from the
            // content.
            R.id.action_import_file -> importPicker.launch("*/*")
            else -> return false
        }
        return true
    }

    private fun onMain(block: () -> Unit) {
        // ProfileManager callbacks can come from any thread. This moves the block to the UI thread
        // and skips it when the activity is gone or the view has been destroyed.
        activity?.runOnUiThread { if (view != null) block() }
    }

    override fun onAdd(profile: ProxyEntity) = onMain {
        // Profiles added to groups other than the selected one are ignored.
        if (profile.groupId == DataStore.selectedGroup) {
            cache.put(profile.id, profile)
            refreshVisible()
        }
    }

    override fun onUpdated(profile: ProxyEntity) = onMain {
        // The list refreshes only when updateExisting returns a value.
        if (cache.updateExisting(profile) != null) refreshVisible()
    }

    override fun onRemoved(groupId: Long, profileId: Long) = onMain {
        // The index is -1 when the id is not in visibleIds, for example when the search filters it
        // out. When removeVisible returns true a single-row removal is animated; otherwise the id
        // is only dropped from the cache.
        val index = visibleIds.indexOf(profileId)
        if (cache.removeVisible(visibleIds, index)) adapter.notifyItemRemoved(index) else cache.remove(profileId)
    }

    /** Measures a TCP connect to each profile's server, one after another, and stores the result. */
    private fun tcpPing() {
        // The profiles are taken in the current sort order when the test starts, including those
        // the search hides, and the loop uses this list throughout.
        val profiles = cache.orderedIds(sortBy).mapNotNull { cache.get(it) }
        val notification = ConnectionTestNotification(SagerNet.application, getString(R.string.profile_tcp_ping))
        // The test runs on lifecycleScope, so it is cancelled when the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                profiles.forEachIndexed { index, profile ->
                    notification.updateNotification(index, profiles.size, false)
                    val result = profile.copy()
                    try {
                        val (host, port) = NodeJson.tcpTarget(profile.requireBean())
                        result.ping = measureTcpPing(
                            host, port, 3000, TestNetworkContext::acquireForTcp, SystemClock::elapsedRealtime,
                        )
                        // The status codes are 1 for a measured ping, 2 for an IOException and 3
                        // for any other exception. ProfileHolder.bind shows the ping for 1 and the
                        // error text for 2 and 3.
                        result.status = 1
                        result.error = null
                    } catch (e: CancellationException) {
                        // The cancellation is rethrown so that cancelling stops the loop instead
                        // of being stored as a failed profile.
                        throw e
                    } catch (e: Exception) {
                        result.status = if (e is IOException) 2 else 3
                        result.ping = 0
                        result.error = e.message
                    }
                    // Each result is saved as soon as it is measured, so the cards update during
                    // the test through onUpdated.
                    ProfileManager.updateProfile(result)
                }
            } finally {
                // Runs on every exit, cancellation included, and marks the notification done with
                // the total as both counts.
                notification.updateNotification(profiles.size, profiles.size, true)
            }
        }
    }

    private fun importFile(uri: Uri) {
        // The application context and the selected group are taken now, so the import goes to the
        // group that was selected when the file was picked.
        val context = requireContext().applicationContext
        val groupId = DataStore.selectedGroup
        lifecycleScope.launch {
            val message = try {
                val count = importProfiles(context, uri, groupId)
                // With 0 the import reports an empty file; otherwise, for example with 3, the
                // plural string receives 3 both as its quantity and as its argument.
                if (count == 0) {
                    context.getString(R.string.profile_import_empty)
                } else {
                    context.resources.getQuantityString(R.plurals.profile_imported, count, count)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The exception's message is shown, or its class name when the message is null.
                e.message ?: e.javaClass.simpleName
            }
            (activity as? ThemedActivity)?.snackbar(message)?.show()
        }
    }

    /** Reads every configuration first, so a refused file adds nothing. */
    private suspend fun importProfiles(context: Context, uri: Uri, groupId: Long): Int =
        withContext(Dispatchers.IO) {
            // A null stream from the resolver becomes an IOException carrying the uri, which
            // importFile then shows as its message.
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException(uri.toString())
            // The last path segment is used as the name fallback, and a null segment becomes an
            // empty string.
            val beans = input.buffered().use { readConfigs(it, uri.lastPathSegment.orEmpty()) }
            // Profiles are created only after every entry has been read, so an exception during
            // reading leaves the group unchanged.
            beans.forEach { ProfileManager.createProfile(groupId, it) }
            beans.size
        }

    private fun readConfigs(input: InputStream, fileName: String): List<AbstractBean> {
        // One Names instance is used for the whole file, so every entry's name goes through the
        // same allocator.
        val names = ImportLimits.Names()
        val beans = ArrayList<AbstractBean>()
        // The mark lets the two probe bytes be read and then reset, which works because
        // importProfiles passes a buffered stream. The bytes "PK" begin a ZIP file.
        input.mark(2)
        val zip = input.read() == 'P'.code && input.read() == 'K'.code
        input.reset()
        if (zip) {
            ImportLimits.ZipReader(input).use { reader ->
                @Suppress("UNCHECKED_CAST")
                val next = ScreenCallback(1, reader) as () -> ImportLimits.Entry?
                generateSequence(next).forEach { entry ->
                    readConfig(entry.text, entry.name, names)?.let(beans::add)
                }
            }
        } else {
            // A file that is not a ZIP is read as one UTF-8 text and becomes at most one profile.
            readConfig(ImportLimits.readUtf8(input), fileName, names)?.let(beans::add)
        }
        return beans
    }

    /** A whole config with endpoints, else a ConfigBean of a whole config or of one outbound. */
    private fun readConfig(text: String, fileName: String, names: ImportLimits.Names): AbstractBean? {
        ImportLimits.checkText(text)
        val bean = EndpointConfigImportKt.importEndpointConfig(text) ?: run {
            // Valid JSON that is not an object returns null. Malformed JSON makes parseString
            // throw, which ends the whole import.
            val root = JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject ?: return null
            ConfigBean().apply {
                initializeDefaultValues()
                // A root with "outbounds" gives type 0, a whole config, even when it also has
                // "type". A root with only "type", such as {"type": "vmess"}, gives type 1. A root
                // with neither key makes readConfig return null.
                type = when {
                    root.has("outbounds") -> 0
                    root.has("type") -> 1
                    else -> return null
                }
                config = text
            }
        }
        // A blank name is replaced by the file name without its directories or last extension, so
        // "dir/a.b.json" becomes "a.b".
        val preferred = bean.name.orEmpty().ifBlank { fileName.substringAfterLast('/').substringBeforeLast('.') }
        bean.name = names.allocate(preferred)
        return bean
    }

    private inner class ProfileHolder(val binding: LayoutProfileBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Holders are reused for other profiles, so each bind sets every text and listener again.
         */
        fun bind(profile: ProxyEntity) {
            binding.profileName.text = profile.displayName()
            binding.profileType.text = profile.displayType()
            binding.profileAddress.text = profile.displayAddress()
            binding.profileStatus.text = when (profile.status) {
                1 -> getString(R.string.profile_ping_ms, profile.ping)
                2, 3 -> profile.error ?: getString(R.string.profile_unavailable)
                else -> ""
            }
            // INVISIBLE hides the mark but keeps its space, so the cards stay aligned.
            binding.selectedView.visibility =
                if (profile.id == DataStore.selectedProxy) View.VISIBLE else View.INVISIBLE
            binding.content.setOnClickListener {
                DataStore.selectedProxy = profile.id
                SagerNet.reloadService(profile.id)
                // Every row is redrawn so the mark leaves the previously selected card.
                adapter.notifyDataSetChanged()
            }
            binding.nodeJson.setOnClickListener {
                NodeJsonMenu.show(requireActivity(), binding.nodeJson, profile.id)
            }
            binding.edit.setOnClickListener {
                startActivity(
                    Intent(requireContext(), ProfileSettingsActivity::class.java)
                        .putExtra(ProfileSettingsActivity.EXTRA_PROFILE_ID, profile.id),
                )
            }
            binding.remove.setOnClickListener {
                // The delete runs on the IO dispatcher. The card disappears through the onRemoved
                // callback, not here.
                lifecycleScope.launch(Dispatchers.IO) { ProfileManager.deleteProfile(profile.groupId, profile.id) }
            }
        }
    }

    private inner class ProfileAdapter : RecyclerView.Adapter<ProfileHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ProfileHolder(LayoutProfileBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = visibleIds.size

        override fun onBindViewHolder(holder: ProfileHolder, position: Int) {
            // A position whose id is missing from the cache binds nothing.
            cache.get(visibleIds[position])?.let(holder::bind)
        }
    }
}
