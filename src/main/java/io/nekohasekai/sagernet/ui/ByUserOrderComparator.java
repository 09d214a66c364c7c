/*
 * Compares proxy entities by userOrder. ProfileSearchCache wraps it in ThenByIdComparator so that
 * equal orders fall back to id.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.database.ProxyEntity;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ByUserOrderComparator<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        return ComparisonsKt.compareValues(((ProxyEntity) t1).getUserOrder(), ((ProxyEntity) t2).getUserOrder());
    }
}
