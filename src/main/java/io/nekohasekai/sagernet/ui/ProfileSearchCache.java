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
    public Object compute(Object key, BiFunction remapping) {
        return super.compute(key, remapping);
    }

    public Object computeIfAbsent(Object key, Function mapping) {
        return super.computeIfAbsent(key, mapping);
    }

    public Object computeIfPresent(Object key, BiFunction remapping) {
        return super.computeIfPresent(key, remapping);
    }

    /**
     * These typed overloads reach HashMap directly, while the Object overloads further down filter
     * by type before calling them.
     */
    public boolean containsKey(Long id) {
        return super.containsKey(id);
    }

    public boolean containsValue(ProxyEntity entity) {
        return super.containsValue(entity);
    }

    /**
     * entrySet, keySet, values and size are final and route through the get-prefixed accessors,
     * which return HashMap's own live views.
     */
    public final Set<java.util.Map.Entry<Long, ProxyEntity>> entrySet() {
        return getEntries();
    }

    public void forEach(BiConsumer action) {
        super.forEach(action);
    }

    public ProxyEntity get(Long id) {
        return (ProxyEntity) super.get(id);
    }

    public Set<java.util.Map.Entry<Long, ProxyEntity>> getEntries() {
        return super.entrySet();
    }

    public Set<Long> getKeys() {
        return super.keySet();
    }

    public ProxyEntity getOrDefault(Long id, ProxyEntity defaultValue) {
        return (ProxyEntity) super.getOrDefault(id, defaultValue);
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
        String needle = query.toLowerCase(Locale.ROOT);
        ArrayList<Long> ids = new ArrayList<>();
        for (java.util.Map.Entry<Long, ProxyEntity> entry : entrySet()) {
            ProxyEntity value = entry.getValue();
            if (StringsKt.contains(value.displayName().toLowerCase(Locale.ROOT), needle, false) || StringsKt.contains(value.displayType().toLowerCase(Locale.ROOT), needle, false) || StringsKt.contains(value.displayAddress().toLowerCase(Locale.ROOT), needle, false)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    public Object merge(Object key, Object value, BiFunction remapping) {
        return super.merge(key, value, remapping);
    }

    /**
     * Always sorts by userOrder, then id, first. sortBy 1 then re-sorts by display name, 2
     * re-sorts by ping status, and any other value keeps the base order.
     */
    public final List<Long> orderedIds(int sortBy) {
        Iterable byOrder = CollectionsKt.sortedWith(values(), new ThenByIdComparator(new ByUserOrderComparator()));
        // sortedWith is stable, so ties in name or ping keep the userOrder-then-id order. For
        // example, two equal names with userOrder 2 and 1 come out as 1, 2.
        Iterable sorted = sortBy != 1 ? sortBy != 2 ? byOrder : CollectionsKt.sortedWith(byOrder, new StatusPingComparator()) : CollectionsKt.sortedWith(byOrder, new DisplayNameComparator());
        // Capacity comes from the iterable's size when it is a collection, else 10.
        ArrayList<Long> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
        Iterator it = sorted.iterator();
        while (it.hasNext()) {
            ids.add(((ProxyEntity) it.next()).getId());
        }
        return ids;
    }

    public Object putIfAbsent(Object key, Object value) {
        return super.putIfAbsent(key, value);
    }

    public ProxyEntity remove(Long id) {
        return (ProxyEntity) super.remove(id);
    }

    public boolean remove(Long id, ProxyEntity entity) {
        return super.remove(id, entity);
    }

    public Object replace(Object key, Object value) {
        return super.replace(key, value);
    }

    public void replaceAll(BiFunction function) {
        super.replaceAll(function);
    }

    /**
     * Removes the position from the caller's list and that id from the map. A position outside 0
     * to size-1 returns false and changes neither.
     */
    public final boolean removeVisible(List<Long> list, int position) {
        if (position < 0 || position >= list.size()) {
            return false;
        }
        // list.remove(int) removes by position and returns the removed id, which then drives the
        // map removal.
        remove(list.remove(position));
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
        ProxyEntity existing = get(entity.getId());
        if (existing == null) {
            return null;
        }
        put(entity.getId(), entity);
        return existing;
    }

    public final Collection<ProxyEntity> values() {
        return getValues();
    }

    public boolean replace(Object key, Object oldValue, Object newValue) {
        return super.replace(key, oldValue, newValue);
    }

    /**
     * Non-Long keys report absent without reaching HashMap, so an Integer 5 never matches key 5L.
     */
    public final boolean containsKey(Object key) {
        if (!(key instanceof Long)) {
            return false;
        }
        return containsKey((Long) key);
    }

    public final boolean containsValue(Object value) {
        if (!(value instanceof ProxyEntity)) {
            return false;
        }
        return containsValue((ProxyEntity) value);
    }

    public final ProxyEntity get(Object key) {
        if (!(key instanceof Long)) {
            return null;
        }
        return get((Long) key);
    }

    /**
     * A non-Long key yields the supplied default.
     */
    public final ProxyEntity getOrDefault(Object key, ProxyEntity defaultValue) {
        if (!(key instanceof Long)) {
            return defaultValue;
        }
        return getOrDefault((Long) key, defaultValue);
    }

    public final ProxyEntity remove(Object key) {
        if (!(key instanceof Long)) {
            return null;
        }
        return remove((Long) key);
    }

    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof Long)) {
            return defaultValue;
        }
        return getOrDefault((Long) key, (ProxyEntity) defaultValue);
    }

    /**
     * Both key and value must have the expected types; otherwise false is returned and the map is
     * unchanged.
     */
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof Long)) {
            return false;
        }
        if (!(value instanceof ProxyEntity)) {
            return false;
        }
        return remove((Long) key, (ProxyEntity) value);
    }
}
