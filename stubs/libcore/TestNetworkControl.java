/*
 * Stand-in for the app's native sing-box core (libcore, bound through gomobile); not the real
 * core. The control a network test hands to the core: the core checks the pinned network before
 * it dials and binds each socket it opens to that network.
 */
package libcore;

public interface TestNetworkControl {

    void checkNetwork() throws Exception;

    void bindSocket(int fd) throws Exception;
}
