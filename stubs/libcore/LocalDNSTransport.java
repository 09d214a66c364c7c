/*
 * Stand-in for the app's native sing-box core (libcore, bound through gomobile); not the real
 * core. The platform's name resolver that the core uses for the "local" DNS server and for the
 * STUN test.
 */
package libcore;

public interface LocalDNSTransport {

    /** The Android network handle lookups run on, 0 when none is pinned. */
    long networkHandle();

    /**
     * Resolves domain; network is "ip", "ip4" or "ip6". Returns the addresses joined by ",", and
     * throws when there is none.
     */
    String lookup(String network, String domain) throws Exception;
}
