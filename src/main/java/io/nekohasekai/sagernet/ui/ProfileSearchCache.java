/*
 * Holds proxy entities keyed by id and derives id lists from them: a case-insensitive text search
 * and a sorted order. The map overrides keep HashMap storage, forward default methods to HashMap's own,
 * and narrow Object-typed calls to Long keys and ProxyEntity values. removeVisible keeps a
 * caller's id list and the map in step, and updateExisting replaces only entries already present.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.database.ProxyEntity;

import java.util.Map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ProfileSearchCache extends HashMap implements Map {
    /**
     * Default Map operations are forwarded to HashMap's own implementations.
     */
    public Object compute(Object obj, BiFunction biFunction) {
        return super.compute(obj, biFunction);
    }

    public Object computeIfAbsent(Object obj, Function function) {
        return super.computeIfAbsent(obj, function);
    }

    public Object computeIfPresent(Object obj, BiFunction biFunction) {
        return super.computeIfPresent(obj, biFunction);
    }

    /**
     * These typed overloads reach HashMap directly, while the Object overloads further down filter
     * by type before calling them.
     */
    public boolean containsKey(Long l) {
        return super.containsKey(l);
    }

    public boolean containsValue(ProxyEntity proxyEntity) {
        return super.containsValue(proxyEntity);
    }

    /**
     * entrySet, keySet, values and size are final and route through the get-prefixed accessors,
     * which return HashMap's own live views.
     */
    public final Set<java.util.Map.Entry<Long, ProxyEntity>> entrySet() {
        return getEntries();
    }

    public void forEach(BiConsumer biConsumer) {
        super.forEach(biConsumer);
    }

    public ProxyEntity get(Long l) {
        return (ProxyEntity) super.get(l);
    }

    public Set<java.util.Map.Entry<Long, ProxyEntity>> getEntries() {
        return super.entrySet();
    }

    public Set<Long> getKeys() {
        return super.keySet();
    }

    public ProxyEntity getOrDefault(Long l, ProxyEntity proxyEntity) {
        return (ProxyEntity) super.getOrDefault(l, proxyEntity);
    }

    public int getSize() {
        return super.size();
    }

    public Collection<ProxyEntity> getValues() {
        return super.values();
    }

    public final Set<Long> keySet() {
        return getKeys();
    }

    /**
     * Returns ids whose display name, type or address contains query, ignoring case. Order follows
     * HashMap iteration, so it is unspecified, and an empty query matches every entry.
     */
    public final List<Long> matchingIds(String query) {
        // Locale.ROOT on both sides keeps case folding independent of the device language.
        String lowerCase = query.toLowerCase(Locale.ROOT);
        ArrayList<Long> arrayList = new ArrayList<>();
        for (java.util.Map.Entry<Long, ProxyEntity> entry : entrySet()) {
            long id = entry.getKey().longValue();
            ProxyEntity value = entry.getValue();
            if (StringsKt.contains(value.displayName().toLowerCase(Locale.ROOT), lowerCase, false) || StringsKt.contains(value.displayType().toLowerCase(Locale.ROOT), lowerCase, false) || StringsKt.contains(value.displayAddress().toLowerCase(Locale.ROOT), lowerCase, false)) {
                arrayList.add(Long.valueOf(id));
            }
        }
        return arrayList;
    }

    public Object merge(Object obj, Object obj2, BiFunction biFunction) {
        return super.merge(obj, obj2, biFunction);
    }

    /**
     * Always sorts by userOrder, then id, first. sortBy 1 then re-sorts by display name, 2
     * re-sorts by ping status, and any other value keeps the base order.
     */
    public final List<Long> orderedIds(int sortBy) {
        Iterable iterableSortedWith = CollectionsKt.sortedWith(values(), new ThenByIdComparator(new ByUserOrderComparator()));
        // sortedWith is stable, so ties in name or ping keep the userOrder-then-id order. For
        // example, two equal names with userOrder 2 and 1 come out as 1, 2.
        Iterable iterableSortedWith2 = sortBy != 1 ? sortBy != 2 ? iterableSortedWith : CollectionsKt.sortedWith(iterableSortedWith, new StatusPingComparator()) : CollectionsKt.sortedWith(iterableSortedWith, new DisplayNameComparator());
        // Capacity comes from the iterable's size when it is a collection, else 10.
        ArrayList<Long> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterableSortedWith2, 10));
        Iterator it = iterableSortedWith2.iterator();
        while (it.hasNext()) {
            arrayList.add(((ProxyEntity) it.next()).getId());
        }
        return arrayList;
    }

    public Object putIfAbsent(Object obj, Object obj2) {
        return super.putIfAbsent(obj, obj2);
    }

    public ProxyEntity remove(Long l) {
        return (ProxyEntity) super.remove(l);
    }

    public boolean remove(Long l, ProxyEntity proxyEntity) {
        return super.remove(l, proxyEntity);
    }

    public Object replace(Object obj, Object obj2) {
        return super.replace(obj, obj2);
    }

    public void replaceAll(BiFunction biFunction) {
        super.replaceAll(biFunction);
    }

    /**
     * Removes position i from the caller's list and that id from the map. An index outside 0 to
     * size-1 returns false and changes neither.
     */
    public final boolean removeVisible(List<Long> list, int i) {
        if (i < 0 || i >= list.size()) {
            return false;
        }
        // list.remove(int) removes by position and returns the removed id, which then drives the
        // map removal.
        remove(list.remove(i));
        return true;
    }

    public final int size() {
        return getSize();
    }

    /**
     * Replaces an entry only when its id is already present and returns the old entity. An unknown
     * id returns null, and nothing is inserted.
     */
    public final ProxyEntity updateExisting(ProxyEntity entity) {
        ProxyEntity existing = get(Long.valueOf(entity.getId()));
        if (existing == null) {
            return null;
        }
        put(Long.valueOf(entity.getId()), entity);
        return existing;
    }

    public final Collection<ProxyEntity> values() {
        return getValues();
    }

    public boolean replace(Object obj, Object obj2, Object obj3) {
        return super.replace(obj, obj2, obj3);
    }

    /**
     * Non-Long keys report absent without reaching HashMap, so an Integer 5 never matches key 5L.
     */
    public final boolean containsKey(Object obj) {
        if (!(obj instanceof Long)) {
            return false;
        }
        return containsKey((Long) obj);
    }

    public final boolean containsValue(Object obj) {
        if (!(obj instanceof ProxyEntity)) {
            return false;
        }
        return containsValue((ProxyEntity) obj);
    }

    public final ProxyEntity get(Object obj) {
        if (!(obj instanceof Long)) {
            return null;
        }
        return get((Long) obj);
    }

    /**
     * A non-Long key yields the supplied default.
     */
    public final ProxyEntity getOrDefault(Object obj, ProxyEntity proxyEntity) {
        if (!(obj instanceof Long)) {
            return proxyEntity;
        }
        return getOrDefault((Long) obj, proxyEntity);
    }

    public final ProxyEntity remove(Object obj) {
        if (!(obj instanceof Long)) {
            return null;
        }
        return remove((Long) obj);
    }

    public final Object getOrDefault(Object obj, Object obj2) {
        if (!(obj instanceof Long)) {
            return obj2;
        }
        return getOrDefault((Long) obj, (ProxyEntity) obj2);
    }

    /**
     * Both key and value must have the expected types; otherwise false is returned and the map is
     * unchanged.
     */
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof Long)) {
            return false;
        }
        if (!(obj2 instanceof ProxyEntity)) {
            return false;
        }
        return remove((Long) obj, (ProxyEntity) obj2);
    }
}
