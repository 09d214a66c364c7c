/*
 * Compares proxy entities by displayName as given, without lowercasing. ProfileSearchCache applies
 * it after the userOrder-then-id sort.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.database.ProxyEntity;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DisplayNameComparator<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        return ComparisonsKt.compareValues(((ProxyEntity) t1).displayName(), ((ProxyEntity) t2).displayName());
    }
}
