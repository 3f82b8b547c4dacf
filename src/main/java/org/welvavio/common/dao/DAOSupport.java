/*
 * Keeps in-memory timestamps of recent updates and deletions, keyed by a parent string and, for
 * updates, also by parent plus class simple name. Callers can ask whether something changed after
 * a given time without querying storage. Entries older than maxCachedDelta are never stored and
 * are dropped when read. Times before the instance was created or outside that window are reported
 * as the window's lower bound, or as null meaning unknown.
 */
package org.welvavio.common.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DAOSupport<T> {

	private Map<String, Long> parentUpdated = new ConcurrentHashMap<String, Long>();
	private Map<String, Long> updated = new ConcurrentHashMap<String, Long>();
	private ConcurrentMap<String, Long> deleted = new ConcurrentHashMap<String, Long>();
	private long init = System.currentTimeMillis();
	private long maxCachedDelta = 3600000; // 1 hour
	
	/**
	 * Each entry keeps only the latest time recorded for the parent, since put overwrites.
	 */
	public void setDeleted(String parent, long time) {
		if (System.currentTimeMillis() - time > maxCachedDelta) return; // don't put stuff in we already know is stale
		deleted.put(parent, time);
	}
	
	public long getLastDeleted(String parent) {
		if (deleted.containsKey(parent))
		{
			Long parentLast = deleted.get(parent);
			// A stale entry is removed but its time is still returned this once.
			if (parentLast != null && System.currentTimeMillis() - parentLast > maxCachedDelta)
			{
				deleted.remove(parent);
			}
			if (parentLast != null) return parentLast;
		}
		// With no entry, this falls back to the earliest time the cache can vouch for. For
		// example, two hours after init this gives now minus one hour, and ten minutes after init
		// it gives init.
		return Math.max(init, System.currentTimeMillis() - maxCachedDelta);
	}

	public void setUpdated(String parent, Class c, long time) {
		if (System.currentTimeMillis() - time > maxCachedDelta) return; // don't put stuff in we already know is stale
		// For a parent "p1" and a class Foo the key is "p1-Foo". The time is also recorded per
		// parent so getLastUpdated sees it.
		String key = parent + "-" + c.getSimpleName();
		parentUpdated.put(parent, time);
		updated.put(key, time);
	}
	
	public Boolean getUpdatedSince(String parent, Class c, long time) {
		String key = parent + "-" + c.getSimpleName();
		long cutoff = System.currentTimeMillis() - maxCachedDelta;
		// Null means the cache cannot answer because the asked time predates its knowledge, so the
		// caller must check storage itself.
		if (time < init || time < cutoff) return null;
		if (updated.containsKey(key))
		{
			Long parentLast = updated.get(key);
			if (parentLast != null && System.currentTimeMillis() - parentLast > maxCachedDelta)
			{
				updated.remove(key);
			}
			if (parentLast != null) return parentLast > time;
		}
		// Within the covered window, no recorded update means nothing changed.
		return false;
	}
	
	public long getLastUpdated(String parent) {
		if (parentUpdated.containsKey(parent))
		{
			Long parentLast = parentUpdated.get(parent);
			if (parentLast != null && System.currentTimeMillis() - parentLast > maxCachedDelta)
			{
				parentUpdated.remove(parent);
			}
			if (parentLast != null) return parentLast;
		}
		return Math.max(init, System.currentTimeMillis() - maxCachedDelta);
	}
}
