/*
 * Cache of serializable values by string key, each stored under a group name with an optional
 * expiry in milliseconds; get returns its value wrapped in a Nullable.
 */
package org.welvavio.compatibility;

import java.io.Serializable;

import org.welvavio.base.Nullable;

public interface CacheProvider {
    public Nullable<Serializable> get(String key);

    public void set(String key, String group, Serializable obj);

    public void set(String key, String group, Serializable obj, Integer expiryMillis);
}
