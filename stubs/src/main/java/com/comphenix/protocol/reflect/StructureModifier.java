// Stand-in for ProtocolLib's StructureModifier (its real classes need a running server): reads and
// writes a packet object's fields, in their order, by reflection.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
    private final Object target;
    private final List<Field> fields = new ArrayList<>();

    public StructureModifier(Object target) {
        this(target, Object.class);
    }

    private StructureModifier(Object target, Class<?> type) {
        this.target = target;
        for (Field field : target.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    /** The fields whose type is this type or a subtype of it. */
    public <R> StructureModifier<R> withType(Class<?> type) {
        return new StructureModifier<>(target, type);
    }

    public int size() {
        return fields.size();
    }

    /** The field's value, or null where there is no such field. */
    @SuppressWarnings("unchecked")
    public T readSafely(int index) {
        try {
            return index < fields.size() ? (T) fields.get(index).get(target) : null;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public StructureModifier<T> write(int index, T value) {
        try {
            fields.get(index).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
}
