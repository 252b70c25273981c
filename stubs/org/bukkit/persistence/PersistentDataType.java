// Stand-in for the Paper server API: value types of a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    Class<C> getComplexType();
    record Primitive<T>(Class<T> getComplexType) implements PersistentDataType<T, T> {}
}
