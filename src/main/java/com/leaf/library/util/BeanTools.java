/*
 * Collects instance fields by reflection for TableHelper and JSONUtil. A class's own declared
 * fields come first, then each superclass's in turn, so subclass fields precede inherited ones.
 */
package com.leaf.library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Fields of a class and its superclasses, without static and synthetic ones. */
public class BeanTools {

    public static Field[] getAllFieldsArr(Class<?> clazz) {
        List<Field> list = getAllFieldsList(clazz);
        return list.toArray(new Field[list.size()]);
    }

    public static List<Field> getAllFieldsList(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        // The walk stops below Object; an interface has no superclass, so only its own fields are
        // read.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    list.add(f);
                }
            }
        }
        return list;
    }
}
