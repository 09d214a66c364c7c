/*
 * Fixed repository identifiers for the release API, homepage and slug. A helper builds the release
 * page address for a given tag.
 */
package io.nekohasekai.sagernet.ui;

import java.net.URI;
import java.net.URISyntaxException;

public final class SakuraRepository {
    public static final SakuraRepository INSTANCE = new SakuraRepository();
    public static final String api = "https://api.github.com/repos/example-owner/SakuraBoxForAndroid/releases";
    public static final String homepage = "https://github.com/example-owner/SakuraBoxForAndroid";
    public static final String slug = "example-owner/SakuraBoxForAndroid";

    private SakuraRepository() {}

    public final String releasePage(String tag) throws URISyntaxException {
        // The multi-argument URI constructor quotes characters that are illegal in a path, and
        // toASCIIString escapes non-ASCII ones, so a space in a tag becomes %20.
        return new URI("https", "github.com", "/example-owner/SakuraBoxForAndroid/releases/tag/".concat(tag), null).toASCIIString();
    }
}
