/*
 * Keeps serialized values in a concurrent map in memory, each stored with its insertion time and
 * an optional expiry time in milliseconds. get hides expired entries without removing them. set
 * stores an entry and, on every 41st call, checks the size limit; when the map is over it, expired
 * entries are dropped first, then all but the 40 most recently inserted ones.
 */
package org.welvavio.compatibility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvavio.base.Nullable;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.Triplet;
import org.springframework.stereotype.Component;

@Component
public class MemoryCacheProvider implements CacheProvider {
	private Integer cacheSize;

	/**
	 * Each name maps to its value, its insertion time and its expiry time; a null expiry means the
	 * entry never expires.
	 */
	private Map<String, Triplet<Serializable, Long, Long>> cache = new ConcurrentHashMap<String, Triplet<Serializable, Long, Long>>();
	private int setsSinceTrim = 0;

	@Override
	public Nullable<Serializable> get(String name) {
		Triplet<Serializable, Long, Long> triplet = cache.get(name);
		if (triplet == null) {
			return null;
		}
		// An entry still counts as live at its exact expiry millisecond: set at 1000 with a
		// 60-second lifetime, it expires at 61000, is returned at 61000 and missed at 61001.
		if (triplet.getThird() == null || triplet.getThird() >= System.currentTimeMillis()) {
			return new Nullable<Serializable>(triplet.getFirst());
		}
		return null;
	}

	private void removeExpiredItems() {
		long time = System.currentTimeMillis();
		Iterator<String> iter = cache.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Triplet<Serializable, Long, Long> triplet = cache.get(key);
			if (triplet == null || (triplet.getThird() != null && triplet.getThird() < time)) {
				cache.remove(key);
			}
		}
	}

	private int getCacheSize() {
		if (cacheSize == null) {
			// Computed once on first use: 200 when RuntimeProperties.isApp() is true, else 2000.
			cacheSize = RuntimeProperties.isApp() ? 200 : 2000;
		}
		return cacheSize;
	}

	private void removeLRAItems() {
		List<Pair<String, Triplet<Serializable, Long, Long>>> list = new ArrayList<Pair<String, Triplet<Serializable, Long, Long>>>(getCacheSize() + 40);
		Iterator<String> iter = cache.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			list.add(new Pair<String, Triplet<Serializable, Long, Long>>(key, cache.get(key)));
		}
		Collections.sort(list, new Comparator<Pair<String, Triplet<Serializable, Long, Long>>>() {
			@Override
			public int compare(Pair<String, Triplet<Serializable, Long, Long>> p1, Pair<String, Triplet<Serializable, Long, Long>> p2) {
				if (p1 == null || p1.getSecond() == null || p1.getSecond().getSecond() == null) {
					return -1;
				}
				if (p2 == null || p2.getSecond() == null || p2.getSecond().getSecond() == null) {
					return 1;
				}
				return p1.getSecond().getSecond().compareTo(p2.getSecond().getSecond());
			}
		});
		// Entries are sorted oldest insertion first, so this keeps the 40 newest; with 40 or fewer
		// entries the count is zero or negative and nothing is removed.
		int size = Math.min(cache.size() - 40, list.size());
		for (int i = 0; i < size; i++) {
			cache.remove(list.get(i).getFirst());
		}
	}

	@Override
	public void set(String type, String name, Serializable value, Integer timeToLiveSeconds) {
		long now = System.currentTimeMillis();
		Long expires = null;
		if (timeToLiveSeconds != null) {
			expires = ((long) timeToLiveSeconds * 1000) + now;
		}
		Triplet<Serializable, Long, Long> triplet = new Triplet<Serializable, Long, Long>(value, now, expires);
		cache.put(name, triplet);
		// The counter reaches 41 on every 41st call, resets, and only then checks the size limit;
		// the lock keeps two threads from trimming at once.
		if (++setsSinceTrim > 40) {
			setsSinceTrim = 0;
			synchronized(this) {
				if (cache.size() > getCacheSize()) {
					removeExpiredItems();
					removeLRAItems();
				}
			}
		}
	}

	@Override
	public void set(String type, String name, Serializable data) {
		set(type, name, data, null);;
	}

}
