// Part of the Cloud Firestore stand-in: converts objects to stored values and back as the real
// store does (bean properties from public getters and fields, whole numbers as Long, decimals as
// Double), deep-copies stored values, and compares them in the store's order.
package com.google.firebase.firestore;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mapper {

    /** What field() returns for a field the document does not have (a field may hold null). */
    static final Object MISSING = new Object();

    private Mapper() {
    }

    // ---- Object -> stored value ----

    static Map<String, Object> toDocument(Object data) {
        Object encoded = encode(data);
        if (!(encoded instanceof Map))
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was "
                    + (data == null ? "null" : "of type " + data.getClass().getName()));
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) encoded;
        return map;
    }

    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String))
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                map.put((String) e.getKey(), encode(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(encode(item));
            return list;
        }
        if (value.getClass().isArray())
            throw new IllegalArgumentException("Serializing arrays is not supported, use Lists instead");
        // Any other type is read as a bean here, including Date, Timestamp and GeoPoint, which
        // Firestore stores as native values.
        return encodeBean(value);
    }

    private static Map<String, Object> encodeBean(Object bean) {
        Map<String, Object> map = new HashMap<>();
        for (Field field : bean.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                map.put(field.getName(), encode(field.get(bean)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        for (Method method : bean.getClass().getMethods()) {
            String property = getterProperty(method);
            if (property == null) continue;
            try {
                map.put(property, encode(method.invoke(bean)));
            } catch (Exception e) {
                throw new RuntimeException("Could not read property " + property + " of " + bean.getClass().getName(), e);
            }
        }
        return map;
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class
                || method.isBridge() || method.isSynthetic()) return null;
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) return lowerFirst(name.substring(3));
        if (name.startsWith("is") && name.length() > 2) return lowerFirst(name.substring(2));
        return null;
    }

    private static String lowerFirst(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // ---- stored value -> object ----

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        @SuppressWarnings("unchecked")
        T result = (T) decode(data, type, type.getName());
        return result;
    }

    private static Object decode(Object value, Type type, String where) {
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (value == null) return null;
            if (Collection.class.isAssignableFrom(raw) && value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(decode(item, args[0], where));
                return list;
            }
            if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                    map.put((String) e.getKey(), decode(e.getValue(), args[1], where));
                return map;
            }
            return decode(value, raw, where);
        }
        if (type instanceof WildcardType) return decode(value, ((WildcardType) type).getUpperBounds()[0], where);
        if (type instanceof TypeVariable || type instanceof GenericArrayType) return copy(value);

        Class<?> cls = (Class<?>) type;
        if (value == null) return null;
        if (cls == Object.class) return copy(value);
        if (cls == String.class) return expect(value, String.class, where);
        if (cls == Boolean.class || cls == boolean.class) return expect(value, Boolean.class, where);
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            Number n = expect(value, Number.class, where);
            // Values outside the int range are narrowed silently here, whereas Firestore throws
            // when deserializing them to int.
            if (cls == int.class || cls == Integer.class) return n.intValue();
            if (cls == long.class || cls == Long.class) return n.longValue();
            if (cls == double.class || cls == Double.class) return n.doubleValue();
            if (cls == float.class || cls == Float.class) return n.floatValue();
            if (cls == short.class || cls == Short.class) return n.shortValue();
            if (cls == byte.class || cls == Byte.class) return n.byteValue();
            throw new RuntimeException("Could not deserialize " + where + ": unsupported type " + cls.getName());
        }
        if (cls.isEnum()) return enumValue(cls, expect(value, String.class, where));
        if (Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)) return copy(value);
        return decodeBean(expect(value, Map.class, where), cls);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> cls, String name) {
        return Enum.valueOf((Class) cls, name);
    }

    private static <T> T expect(Object value, Class<T> type, String where) {
        if (!type.isInstance(value))
            throw new RuntimeException("Could not deserialize " + where + ": failed to convert value of type "
                    + value.getClass().getName() + " to " + type.getSimpleName());
        return type.cast(value);
    }

    private static Object decodeBean(Map<?, ?> data, Class<?> cls) {
        Object bean;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName()
                    + " does not define a no-argument constructor.");
        } catch (Exception e) {
            throw new RuntimeException("Could not create an instance of " + cls.getName(), e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method method : cls.getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.isBridge())
                setters.put(lowerFirst(name.substring(3)), method);
        }
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String property = (String) e.getKey();
            String where = cls.getSimpleName() + "." + property;
            try {
                Method setter = setters.get(property);
                if (setter != null) {
                    Object value = decode(e.getValue(), setter.getGenericParameterTypes()[0], where);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) setter.invoke(bean, value);
                    continue;
                }
                Field field = publicField(cls, property);
                if (field != null) {
                    Object value = decode(e.getValue(), field.getGenericType(), where);
                    if (value != null || !field.getType().isPrimitive()) field.set(bean, value);
                    continue;
                }
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new RuntimeException("Could not set " + where, ex);
            }
            Log.w("Firestore", "No setter/field for " + property + " found on class " + cls.getName());
        }
        return bean;
    }

    private static Field publicField(Class<?> cls, String name) {
        try {
            Field field = cls.getField(name);
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    // ---- copies and merges of stored values ----

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }

    /** Writes update into target; nested maps are merged field by field, other values replaced. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> update) {
        for (Map.Entry<String, Object> e : update.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map)
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else
                target.put(e.getKey(), e.getValue());
        }
    }

    // ---- field lookup and ordering ----

    /** The value at a dotted field path, or MISSING. */
    static Object field(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) return MISSING;
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /**
     * Only five ranks here, with maps sharing the last; Firestore also ranks timestamps, bytes,
     * references and geo points separately, each before arrays.
     */
    static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        if (value instanceof List) return 4;
        return 5;
    }

    /** Orders values as the store does: by type first, numbers numerically, strings lexically. */
    static int compare(Object a, Object b) {
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        // Double.compare puts NaN after every other number, whereas Firestore orders NaN before
        // all numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // This is UTF-16 code-unit order, whereas Firestore orders strings by their UTF-8 bytes;
        // the two differ for characters outside the Basic Multilingual Plane.
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof List) {
            List<?> la = (List<?>) a, lb = (List<?>) b;
            for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                int c = compare(la.get(i), lb.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(la.size(), lb.size());
        }
        // Maps and all other values compare as equal here, whereas Firestore orders maps by their
        // entries.
        return 0;
    }
}
