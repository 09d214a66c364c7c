/*
 * Stand-in for the app's native sing-box core (libcore, bound through gomobile); not the real
 * core. What the core asks of the app: openTun gets the TUN plan as JSON (the keys VpnTunPlan
 * reads) and returns the file descriptor of the TUN it opened. The app keeps the descriptor and
 * closes it when its service stops.
 */
package libcore;

public interface PlatformInterface {

    int openTun(String planJson) throws Exception;
}
