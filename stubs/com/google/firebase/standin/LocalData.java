// Shared helper of the Firebase stand-ins (Realtime Database, Cloud Firestore, Storage, Auth); not a Firebase API.
// It finds the app, keeps the stand-ins' JSON files under the app's files dir, posts callbacks to the main looper
// and maps between the app's objects (POJOs by public fields/setters/getters, Kotlin data classes) and plain
// values (Map, List, String, Long, Double, Boolean, Timestamp), as Firebase's own class mapper does.
package com.google.firebase.standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalData {
    private LocalData() {}

    public static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }

    public static File file(String name) {
        return new File(app().getFilesDir(), name);
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The plain value kept in the named file, null when there is none. */
    public static Object load(String name) {
        File f = file(name);
        if (!f.exists()) return null;
        try {
            return fromJson(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).opt("v"));
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable " + f, e);
        }
    }

    public static void save(String name, Object plain) {
        File f = file(name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            JSONObject o = new JSONObject();
            o.put("v", toJson(plain));
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + f, e);
        }
    }

    private static Object toJson(Object v) throws Exception {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) v) a.put(toJson(x));
            return a;
        }
        if (v instanceof Timestamp) {
            Timestamp t = (Timestamp) v;
            return new JSONObject().put(".ts", t.getSeconds()).put(".ns", t.getNanoseconds());
        }
        if (v instanceof Boolean || v instanceof Number) return v;
        return String.valueOf(v);
    }

    private static Object fromJson(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.has(".ts")) return new Timestamp(o.optLong(".ts"), o.optInt(".ns"));
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.opt(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.opt(i)));
            return l;
        }
        if (v instanceof Integer) return ((Integer) v).longValue();
        return v;
    }

    @SuppressWarnings("unchecked")
    public static Object deepCopy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) m.put(e.getKey(), deepCopy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) v) l.add(deepCopy(x));
            return l;
        }
        return v;
    }

    /** Firebase value order: null, booleans, numbers, timestamps, strings, then anything else. */
    public static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            default: return 0;
        }
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Timestamp ? 3 : v instanceof String ? 4 : 5;
    }

    /** An app object as a plain value; Firebase's own sentinel objects (FieldValue, ServerValue ...) pass through. */
    public static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double
                || o instanceof Timestamp) return o;
        if (o instanceof Float) return ((Float) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Character || o instanceof Enum) return o.toString();
        if (o instanceof Date) return new Timestamp((Date) o);
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) o) l.add(toPlain(x));
            return l;
        }
        if (o.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) l.add(toPlain(Array.get(o, i)));
            return l;
        }
        if (o.getClass().getName().startsWith("com.google.firebase.")) return o;
        Map<String, Object> m = new LinkedHashMap<>();
        try {
            for (Method g : o.getClass().getMethods()) {
                String n = g.getName();
                if (Modifier.isStatic(g.getModifiers()) || g.getParameterCount() > 0 || g.getDeclaringClass() == Object.class) continue;
                String prop = n.startsWith("get") && n.length() > 3 ? n.substring(3)
                        : n.startsWith("is") && n.length() > 2 && g.getReturnType() == boolean.class ? n.substring(2) : null;
                if (prop != null) m.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), toPlain(g.invoke(o)));
            }
            for (Field f : o.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) m.put(f.getName(), toPlain(f.get(o)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize " + o.getClass().getName(), e);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    public static <T> T toObject(Object plain, Class<T> type) {
        return (T) convert(plain, type);
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return raw(((WildcardType) t).getUpperBounds()[0]);
        if (t instanceof GenericArrayType) return Object[].class;
        return Object.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = raw(type);
        if (c.isPrimitive()) c = Array.get(Array.newInstance(c, 1), 0).getClass();
        if (c == Object.class) return v;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (Number.class.isAssignableFrom(c) && v instanceof Number) {
            Number n = (Number) v;
            if (c == Integer.class) return n.intValue();
            if (c == Long.class) return n.longValue();
            if (c == Double.class) return n.doubleValue();
            if (c == Float.class) return n.floatValue();
            if (c == Short.class) return n.shortValue();
            if (c == Byte.class) return n.byteValue();
            return n;
        }
        if (c == Date.class && v instanceof Timestamp) return ((Timestamp) v).toDate();
        if (c == Date.class && v instanceof Number) return new Date(((Number) v).longValue());
        if (c == Timestamp.class && v instanceof Date) return new Timestamp((Date) v);
        if (c.isEnum() && v instanceof String) return Enum.valueOf((Class) c, (String) v);
        if (Map.class.isAssignableFrom(c) && v instanceof Map) {
            Map out = c.isAssignableFrom(LinkedHashMap.class) ? new LinkedHashMap() : (Map) newInstance(c);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                out.put(e.getKey(), convert(e.getValue(), args == null ? Object.class : args[1]));
            return out;
        }
        if (Collection.class.isAssignableFrom(c) && (v instanceof Collection || v instanceof Map)) {
            Collection out = c.isAssignableFrom(ArrayList.class) ? new ArrayList() : (Collection) newInstance(c);
            for (Object x : v instanceof Map ? ((Map<?, ?>) v).values() : (Collection<?>) v)
                out.add(convert(x, args == null ? Object.class : args[0]));
            return out;
        }
        if (c.isInstance(v)) return v;
        if (!(v instanceof Map) || c == String.class || c == Boolean.class || Number.class.isAssignableFrom(c))
            throw new IllegalArgumentException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
        Object bean = newInstance(c);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) setProperty(bean, e.getKey(), e.getValue());
        return bean;
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + c.getName() + " does not define a no-argument constructor", e);
        }
    }

    /** Sets a property by its public setter, else by its field (public, or the private one behind a Kotlin val). */
    private static void setProperty(Object bean, String name, Object value) {
        try {
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : bean.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                    Object x = convert(value, m.getGenericParameterTypes()[0]);
                    if (x != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(bean, x);
                    return;
                }
            }
            for (Class<?> k = bean.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!f.getName().equals(name) || Modifier.isStatic(f.getModifiers())) continue;
                    Object x = convert(value, f.getGenericType());
                    if (x == null && f.getType().isPrimitive()) return;
                    f.setAccessible(true);
                    f.set(bean, x);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not set " + name + " on " + bean.getClass().getName(), e);
        }
    }
}
