/*
 * The app's local DNS transport for the running core: the underlying (non-VPN) network while the
 * VPN runs, the system default otherwise.
 */
package moe.landaro.nb4a.net

import io.nekohasekai.sagernet.SagerNet

object LocalResolverImpl : NetworkLocalResolver({ SagerNet.underlyingNetwork }, true)
