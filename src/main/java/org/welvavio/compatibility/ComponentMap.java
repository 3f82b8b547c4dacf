/*
 * Registry holding one component per class key, so that objects can be fetched by type.
 */
package org.welvavio.compatibility;

import java.util.HashMap;
import java.util.Map;

public class ComponentMap {

    private Map<Class, Object> components = new HashMap<>();

    public<T> void add(Class<T> clazz, T component) {
        components.put(clazz, component);
    }

    public void add(Object component) {
        // Keys by the runtime class, so get finds the object only by that exact class, not by an
        // interface or superclass; adding again replaces the earlier entry.
        components.put(component.getClass(), component);
    }

    public<T> T get(Class<T> clazz) {
        // Unchecked cast; returns null when nothing is stored under the class.
        return (T) components.get(clazz);
    }

    public boolean has(Class component) {
        return this.components.containsKey(component);
    }
}
