/*
 * Writes dialer settings into an outbound's raw config map, either chaining it through another
 * outbound's tag or resolving the server name through a domain_resolver entry. Calling
 * setChainDetour after configureOutboundResolver drops the resolver, and calling them in the other
 * order puts it back.
 */
package io.nekohasekai.sagernet.fmt;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import moe.landaro.nb4a.SingBoxOptions;

public final class OutboundDialerConfigKt {

  public static final void setChainDetour(SingBoxOptions.SingBoxOption option, String tag) {
    option._hack_config_map.put("detour", tag);
    option._hack_config_map.remove("domain_resolver");
  }

  public static final void configureOutboundResolver(SingBoxOptions.SingBoxOption option, String resolverStrategy, boolean serverResolve) {
    // A custom option whose basic map already names a domain_resolver is left untouched.
    // Otherwise, strategy "ipv4_only" with serverResolve false is written unchanged, while
    // serverResolve true turns it into as_is.
    if (!(option instanceof SingBoxOptions.CustomSingBoxOption) || !((SingBoxOptions.CustomSingBoxOption) option).getBasicMap().containsKey("domain_resolver")) {
      // Resolve the server address through dns-direct; keep it as is when forced or no strategy is given.
      option._hack_config_map.put("domain_resolver", MapsKt.mapOf(new Pair[]{new Pair("server", "dns-direct"), new Pair("strategy", serverResolve || StringsKt.isBlank(resolverStrategy) ? "as_is" : resolverStrategy)}));
    }
  }

}
