/*
 * Keeps at most size ids with the time each was last set, and evicts the oldest when one too many
 * is added. set holds the instance lock around both insertion and eviction.
 */
package org.welvavio.base.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LRUBuffer {
	private int size = 10;
	private Map<String,Date> items = new HashMap<String,Date>();
	
	public LRUBuffer(int size) {
		this.size = size;
	}
	
	/**
	 * Setting an existing id again only refreshes its time. Returns the evicted id, or null if
	 * nothing was removed.
	 */
	public String set(String id) {
		synchronized(this) {
			items.put(id, new Date());
			if (items.size() > size) {
				String remove = getOldest();
				items.remove(remove);
				return remove;
			}
		}
		return null;
	}
	
	private String getOldest() {
		Date d = null;
		String id = null;
		for (String key : items.keySet()) {
			if (d == null || items.get(key).before(d)) {
				id = key;
				d = items.get(key);
			}
		}
		return id;
	}

}
