/*
 * Walks an object graph from one root with an explicit stack instead of recursion, counting each
 * object once by identity. Arrays are sized as header plus length times element size. Other
 * objects are sized as header plus every instance field of the class and its superclasses, with
 * static fields skipped. Each non-null reference field and array element is pushed to be visited
 * in turn, and every size is rounded up to a multiple of 8 before being added.
 */
package com.jaltatia.asm.datamgr.tools;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Estimates the memory an object graph takes (64-bit JVM with compressed references: 12-byte
 * headers, 4-byte references, sizes rounded up to 8). Each object is counted once; fields the
 * JDK does not let us read are left out.
 */
public class MemoryCounter {

    private static final int HEADER = 12;
    /**
     * The array header is the 12-byte object header plus a 4-byte length.
     */
    private static final int ARRAY_HEADER = 16;
    private static final int REFERENCE = 4;

    public long estimate(Object root) {
        // Identity rather than equals, so distinct but equal objects such as two equal Strings are
        // each counted, and a cycle stops at the first repeat.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        Deque<Object> todo = new ArrayDeque<Object>();
        if (root != null) {
            // A null root leaves the stack empty and gives 0.
            todo.push(root);
        }
        long total = 0;
        while (!todo.isEmpty()) {
            Object obj = todo.pop();
            if (!seen.add(obj)) {
                continue;
            }
            Class<?> clazz = obj.getClass();
            if (clazz.isArray()) {
                int length = Array.getLength(obj);
                Class<?> type = clazz.getComponentType();
                // The long cast keeps length times size from overflowing int. Example: int[10] is
                // 16 + 10 * 4 = 56, already aligned, and byte[3] is 16 + 3 = 19, rounded up to 24.
                total += align(ARRAY_HEADER + (long) length * sizeOf(type));
                if (!type.isPrimitive()) {
                    for (int i = 0; i < length; i++) {
                        Object element = Array.get(obj, i);
                        if (element != null) {
                            todo.push(element);
                        }
                    }
                }
                continue;
            }
            // Field sizes are simply summed, with no field packing or per-class padding, so the
            // result is an estimate.
            long size = HEADER;
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    // A reference field counts its 4 bytes even when null or unreadable.
                    size += sizeOf(field.getType());
                    if (!field.getType().isPrimitive()) {
                        try {
                            field.setAccessible(true);
                            Object value = field.get(obj);
                            if (value != null) {
                                todo.push(value);
                            }
                        } catch (RuntimeException | IllegalAccessException e) {
                            // closed module: the reference is counted, not what it points to
                        }
                    }
                }
            }
            // Example: one long and one int give 12 + 8 + 4 = 24, and a single reference gives 12
            // + 4 = 16.
            total += align(size);
        }
        return total;
    }

    private static int sizeOf(Class<?> type) {
        if (type == long.class || type == double.class) {
            return 8;
        }
        if (type == int.class || type == float.class) {
            return 4;
        }
        if (type == short.class || type == char.class) {
            return 2;
        }
        if (type == byte.class || type == boolean.class) {
            return 1;
        }
        // Every non-primitive type, including arrays and boxed types, counts as a 4-byte
        // compressed reference.
        return REFERENCE;
    }

    private static long align(long size) {
        // Rounds up to the next multiple of 8: 19 becomes 24, 24 stays 24, 0 stays 0.
        return (size + 7) / 8 * 8;
    }
}
