/*
 * Compares proxy entities by ping, but only for status 1; any other status is treated as 114514.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.database.ProxyEntity;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class StatusPingComparator<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        ProxyEntity proxyEntity = (ProxyEntity) t1;
        // For example, status 1 with ping 80 against status 0 compares 80 with 114514, so the
        // first comes earlier in ascending order.
        Integer numValueOf = proxyEntity.getStatus() == 1 ? Integer.valueOf(proxyEntity.getPing()) : 114514;
        ProxyEntity proxyEntity2 = (ProxyEntity) t2;
        return ComparisonsKt.compareValues(numValueOf, proxyEntity2.getStatus() == 1 ? Integer.valueOf(proxyEntity2.getPing()) : 114514);
    }
}
