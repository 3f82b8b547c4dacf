package org.welvavio.compatibility;

// Tag interface for compatibility.
public interface IJSONSerializable {
}
