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
        ProxyEntity first = (ProxyEntity) t1;
        // For example, status 1 with ping 80 against status 0 compares 80 with 114514, so the
        // first comes earlier in ascending order.
        Integer firstPing = first.getStatus() == 1 ? first.getPing() : 114514;
        ProxyEntity second = (ProxyEntity) t2;
        return ComparisonsKt.compareValues(firstPing, second.getStatus() == 1 ? second.getPing() : 114514);
    }
}
