/*
 * Wraps a comparator and breaks its ties by entity id, so two distinct ids never compare equal.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.database.ProxyEntity;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ThenByIdComparator<T> implements Comparator {
    private final Comparator primary;

    public ThenByIdComparator(Comparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object t1, Object t2) {
        int result = this.primary.compare(t1, t2);
        // Only a zero from the primary comparator reaches the id comparison; any other result
        // passes through unchanged.
        return result == 0 ? ComparisonsKt.compareValues(((ProxyEntity) t1).getId(), ((ProxyEntity) t2).getId()) : result;
    }
}
