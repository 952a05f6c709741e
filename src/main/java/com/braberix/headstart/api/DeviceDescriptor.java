/*
 * Identifies a device by type and name plus string attributes; equality and hash cover all three,
 * so equal type and name with different attributes give different keys.
 */
package com.braberix.headstart.api;

import java.util.Hashtable;

/**
 * Device of a given type ("BT", "COM") known by its name, with the attributes its manager needs to reach it.
 */
public class DeviceDescriptor {

    private final String type;
    private final String name;
    /**
     * A Hashtable rejects null keys and values, so setAttribute with either null throws
     * NullPointerException.
     */
    private final Hashtable attributes = new Hashtable();

    public DeviceDescriptor(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final DeviceDescriptor other = (DeviceDescriptor) o;

        // type and name must be non-null, or equals and hashCode throw NullPointerException.
        return type.equals(other.type) && name.equals(other.name) && attributes.equals(other.attributes);
    }

    public int hashCode() {
        return 31 * (31 * type.hashCode() + name.hashCode()) + attributes.hashCode();
    }

    public String toString() {
        return "DeviceDescriptor{type=" + type + ", name=" + name + ", attributes=" + attributes + '}';
    }
}
