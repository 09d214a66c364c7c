/*
 * Asks a release listing, through the injected fetch function, whether a newer version than the
 * running one exists. Each response body is parsed as one strict JSON value. Drafts and releases
 * whose prerelease flag does not match the channel are skipped, and the highest recognised tag is
 * kept. STABLE reads one latest-release object; PREVIEW reads pages of up to 100 releases.
 * Failures become UpdateResult.Failure kinds, while cancellation is passed on.
 */
package io.nekohasekai.sagernet.ui

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.InterruptedIOException
import java.io.StringReader
import java.util.concurrent.CancellationException

class SakuraReleaseChecker(private val fetch: suspend (String) -> ReleasePage) {
    private val adapter = Gson().getAdapter(JsonElement::class.java)!!

    /**
     * Any parse failure, including trailing content after the first value, becomes
     * IllegalArgumentException, which check reports as a JSON problem.
     */
    private fun json(text: String): JsonElement = try {
        JsonReader(StringReader(text)).use {
            it.isLenient = false
            adapter.read(it).also { _ ->
                // The whole body must be a single JSON document
                require(it.peek() == JsonToken.END_DOCUMENT)
            }
        }
    } catch (e: Exception) {
        throw IllegalArgumentException("Invalid release JSON", e)
    }

    /**
     * A key that is missing or not a JSON boolean throws, so one malformed release fails the whole
     * check.
     */
    private fun flag(obj: JsonObject, key: String) =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean
            ?: throw IllegalArgumentException("Failed requirement.")

    suspend fun check(channel: ReleaseChannel, currentVersion: String): UpdateResult {
        // An unparseable running version fails before any request is made.
        val current = ReleaseVersion.parseCurrent(currentVersion)
            ?: return UpdateResult.Failure(UpdateProblem.VERSION)
        try {
            var highest: Pair<String, ReleaseVersion>? = null
            var remoteUnrecognized = false
            var page = 1
            while (true) {
                val url = if (channel == ReleaseChannel.STABLE) "https://api.github.com/repos/example-owner/example-repo/releases/latest"
                else "https://api.github.com/repos/example-owner/example-repo/releases?per_page=100&page=$page"
                val result = fetch(url)
                // A 404 means no release only on the first page; on a later page it is an API
                // failure.
                if (result.status == 404 && page == 1) return UpdateResult.NoRelease
                if (result.status != 200) return UpdateResult.Failure(UpdateProblem.API, result.status)
                val root = json(result.body)
                val releases: List<JsonObject> = if (channel == ReleaseChannel.STABLE) listOf(root.asJsonObject) else {
                    val array = root.asJsonArray
                    require(array.size() <= 100)
                    array.map { it.asJsonObject }
                }
                for (obj in releases) {
                    if (flag(obj, "draft") || flag(obj, "prerelease") != (channel == ReleaseChannel.PREVIEW)) continue
                    val tag = (obj["tag_name"] as? JsonPrimitive)?.takeIf { it.isString }?.asString
                        ?: throw IllegalArgumentException("Failed requirement.")
                    val version = ReleaseVersion.parse(tag)
                    // A tag that does not parse, or whose preview part does not match the channel,
                    // is only noted, so an empty result reports VERSION instead of NoRelease.
                    if (version == null || version.preview.isNotEmpty() != (channel == ReleaseChannel.PREVIEW)) {
                        remoteUnrecognized = true
                    } else if (highest == null || version > highest.second) {
                        highest = tag to version
                    }
                }
                // A full page of 100 is fetched past even without hasNext; reaching page 11 gives
                // INCOMPLETE, capping reading at 1000 releases.
                if (channel == ReleaseChannel.STABLE || (!result.hasNext && releases.size < 100)) break
                page++
                if (page >= 11) return UpdateResult.Failure(UpdateProblem.INCOMPLETE)
            }
            return highest?.let {
                // An equal version counts as Current.
                if (it.second > current) UpdateResult.Available(it.first, SakuraRepository.INSTANCE.releasePage(it.first))
                else UpdateResult.Current
            } ?: if (remoteUnrecognized) UpdateResult.Failure(UpdateProblem.VERSION) else UpdateResult.NoRelease
        } catch (e: CancellationException) {
            throw e
        } catch (e: InterruptedIOException) {
            return UpdateResult.Failure(UpdateProblem.TIMEOUT)
        } catch (e: IOException) {
            return UpdateResult.Failure(UpdateProblem.NETWORK)
        } catch (e: Exception) {
            return UpdateResult.Failure(UpdateProblem.JSON)
        }
    }
}
