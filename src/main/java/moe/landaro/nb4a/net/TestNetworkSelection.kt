/*
 * Holds the chosen network and its physicalOnly flag; data class equality compares selections.
 */
package moe.landaro.nb4a.net

internal data class TestNetworkSelection<T>(
    val network: T,
    val physicalOnly: Boolean,
)
