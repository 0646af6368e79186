/*
 * Builds a one-line text description of any value for diagnostics. The overloaded describe methods
 * call each other recursively: strings, numbers, booleans and characters are written directly;
 * JSON values, maps, collections, arrays, Bundles and SharedPreferences are turned into lists or
 * maps and described element by element; other objects are expanded field by field through
 * reflection. Objects of other classes are expanded only when their class passes the u1646.ﾒ check
 * against allowedClasses. The instance keeps state across calls: the nesting depth, the objects
 * already expanded and the long strings already written. Reusing one instance shares that state,
 * so a repeated object or long string is shortened on every later call too.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObjectDescriber {
    // Classes whose instances may be inspected field by field
    public final List allowedClasses;
    // Deepest level of nested object inspection
    public final int maxDepth;
    // Objects already inspected, to avoid cycles
    public final HashSet inspected = new HashSet();
    // Long strings already written once
    public final HashSet writtenLongStrings = new HashSet();
    // Current level of nested object inspection
    public int depth = 0;

    /**
     * Starts at depth 0 with both sets empty. The list is kept as given and is only passed on to
     * u1646.ﾒ.
     */
    public ObjectDescriber(List allowedClasses, int maxDepth) {
        this.allowedClasses = allowedClasses;
        this.maxDepth = maxDepth;
    }

    /**
     * Decides which elements, map values and fields are left out of a description. Besides null
     * and empty strings or containers, a zero number of any type and a false Boolean count as
     * empty, so fields holding 0 or false never appear in the output.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() == 0.0;
        }
        if (obj instanceof Boolean) {
            return !((Boolean) obj).booleanValue();
        }
        if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }

    /**
     * Writes each non-empty element through describe(Object), with separators only between the
     * written ones, so skipped elements leave no gaps. An empty collection still produces the
     * opening and closing text.
     */
    public final String describe(Collection collection) {
        StringBuilder sb = new StringBuilder(StringFog.decrypt("", ""));
        Iterator it = collection.iterator();
        boolean first = true;
        while (it.hasNext()) {
            Object next = it.next();
            if (!isEmpty(next)) {
                if (!first) {
                    sb.append(StringFog.decrypt("", ""));
                }
                sb.append(describe(next));
                first = false;
            }
        }
        sb.append(StringFog.decrypt("", ""));
        return sb.toString();
    }

    /**
     * Each entry whose value is not empty is written as its quoted key, a separator and the
     * described value. The key is turned into text with String.valueOf, so a null key becomes the
     * text "null".
     */
    public final String describe(Map map) {
        StringBuilder sb = new StringBuilder(StringFog.decrypt("", ""));
        Iterator it = map.entrySet().iterator();
        boolean first = true;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!isEmpty(entry.getValue())) {
                if (!first) {
                    sb.append(StringFog.decrypt("", ""));
                }
                sb.append(quote(String.valueOf(entry.getKey())));
                sb.append(StringFog.decrypt("", ""));
                sb.append(describe(entry.getValue()));
                first = false;
            }
        }
        sb.append(StringFog.decrypt("", ""));
        return sb.toString();
    }

    /**
     * Applies five replacements in order, the last three for newline, carriage return and tab, and
     * adds a fixed text in front. The builder is then passed to u30fe.ﾒ, and its result is
     * returned.
     */
    public static String quote(String str) {
        return u30fe.ﾒ("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(str.replace(StringFog.decrypt("", ""), StringFog.decrypt("", "")).replace(StringFog.decrypt("", ""), StringFog.decrypt("", "")).replace("\n", StringFog.decrypt("", "")).replace("\r", StringFog.decrypt("", "")).replace("\t", StringFog.decrypt("", ""))));
    }

    public final String describe(Object obj) {
        // Unwraps only one level: a reference that holds another reference is described as that
        // inner reference object. A cleared WeakReference becomes null and takes the null branch
        // below.
        if (obj instanceof WeakReference) {
            obj = ((WeakReference) obj).get();
        } else if (obj instanceof AtomicReference) {
            obj = ((AtomicReference) obj).get();
        }
        if (obj == null) {
            return StringFog.decrypt("", "");
        }
        if (obj instanceof String) {
            String str = (String) obj;
            // Strings up to 30 characters are always quoted. A longer string is quoted only the
            // first time this instance meets it; later it is replaced by a fixed short text, so
            // repeated long values are written once.
            if (str.length() > 30) {
                if (!this.writtenLongStrings.contains(str)) {
                    this.writtenLongStrings.add(str);
                    return quote(str);
                }
                return StringFog.decrypt("", "");
            }
            return quote(str);
        }
        if ((obj instanceof Number) || (obj instanceof Boolean)) {
            return String.valueOf(obj);
        }
        if (obj instanceof Character) {
            return quote(String.valueOf(obj));
        }
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            ArrayList arrayList = new ArrayList();
            // opt returns null only for positions that hold no value, and those are dropped here.
            // The remaining values are then described like a list.
            for (int i = 0; i < jsonArray.length(); i++) {
                Object opt = jsonArray.opt(i);
                if (opt != null) {
                    arrayList.add(opt);
                }
            }
            return describe(arrayList);
        }
        if (obj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) obj;
            // The LinkedHashMap keeps the order in which keys() returns them. A Bundle, by
            // contrast, goes through a HashMap below, so its key order in the output is
            // unspecified.
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                linkedHashMap.put(key, jsonObject.opt(key));
            }
            return describe(linkedHashMap);
        }
        if (obj instanceof Map) {
            return describe((Map) obj);
        }
        if (obj instanceof Collection) {
            return describe((Collection) obj);
        }
        if (obj.getClass().isArray()) {
            ArrayList elements = new ArrayList();
            // Array.get boxes each element, so arrays of primitives such as int[] are also
            // described as lists.
            for (int i = 0; i < Array.getLength(obj); i++) {
                elements.add(Array.get(obj, i));
            }
            return describe(elements);
        }
        if (obj instanceof Bundle) {
            Bundle bundle = (Bundle) obj;
            Map values = new HashMap();
            Iterator it = bundle.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                values.put(key, bundle.get(key));
            }
            return u30fe.ﾒ("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(describe(values)));
        }
        if (obj instanceof SharedPreferences) {
            SharedPreferences sharedPreferences = (SharedPreferences) obj;
            return u30fe.ﾒ("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(describe(sharedPreferences.getAll())));
        }
        // An object whose class fails the check is written only as its quoted simple class name
        // with the hex hash code. None of its fields are read.
        if (!u1646.ﾒ(obj.getClass(), this.allowedClasses)) {
            return quote(obj.getClass().getSimpleName() + StringFog.decrypt("", "") + Integer.toHexString(obj.hashCode()));
        }
        // The depth is checked before it is raised. For example, with maxDepth 2, objects at
        // nesting levels 0, 1 and 2 are expanded and one at level 3 is shortened. Only expanded
        // objects raise the depth, so maps and lists do not count as levels. The inspected set is
        // never emptied, so an object met again anywhere, not just in a cycle, is shortened.
        if (this.depth > this.maxDepth || this.inspected.contains(obj)) {
            return quote(obj.getClass().getSimpleName() + StringFog.decrypt("", "") + Integer.toHexString(obj.hashCode()));
        }
        // The object is recorded before its fields are described, so a field that points back to
        // it is shortened instead of recursing without end.
        this.inspected.add(obj);
        this.depth++;
        StringBuilder sb = new StringBuilder(StringFog.decrypt("", ""));
        sb.append(quote(obj.getClass().getSimpleName()));
        // Only a custom toString() result is worth writing
        String description = null;
        try {
            String text = obj.toString();
            if (!TextUtils.isEmpty(text)) {
                String hexString = Integer.toHexString(obj.hashCode());
                // The text is kept only when it differs from both the full and the simple class
                // name joined to the hex hash code.
                if (!text.equals(obj.getClass().getName() + StringFog.decrypt("", "") + hexString) && !text.equals(obj.getClass().getSimpleName() + StringFog.decrypt("", "") + hexString)) {
                    description = text;
                }
            }
        } catch (Throwable ignored) {
        }
        if (!TextUtils.isEmpty(description)) {
            sb.append(StringFog.decrypt("", ""));
            String escaped;
            // Uses the same once-only rule for texts over 30 characters as string values, sharing
            // the writtenLongStrings set with them.
            if (description.length() > 30) {
                if (this.writtenLongStrings.contains(description)) {
                    escaped = StringFog.decrypt("", "");
                } else {
                    this.writtenLongStrings.add(description);
                    escaped = quote(description);
                }
            } else {
                escaped = quote(description);
            }
            sb.append(escaped);
        }
        try {
            Class<?> cls = obj.getClass();
            ArrayList fieldList = new ArrayList();
            // Gathers declared fields from the class upward and stops at the first superclass that
            // fails the check, or at null. Fields of allowed subclasses are listed before those of
            // their allowed parents.
            while (cls != null && u1646.ﾒ(cls, this.allowedClasses)) {
                Class superclass = cls.getSuperclass();
                fieldList.addAll(Arrays.asList(cls.getDeclaredFields()));
                cls = superclass;
            }
            for (Field field : (Field[]) fieldList.toArray(new Field[0])) {
                if (Modifier.isStatic(field.getModifiers())) {
                    Class<?> type = field.getType();
                    // Static primitive and String fields are skipped
                    if (type.isPrimitive() || type == String.class) {
                        continue;
                    }
                }
                // Makes private fields readable. Any exception thrown here or by a nested describe
                // ends the loop, but the text already appended is kept.
                field.setAccessible(true);
                Object value = field.get(obj);
                if (value instanceof WeakReference) {
                    value = ((WeakReference) value).get();
                } else if (value instanceof AtomicReference) {
                    value = ((AtomicReference) value).get();
                }
                // Reference fields are unwrapped one level, as at the top of the method, before
                // the empty check. This way a cleared reference is skipped instead of written.
                if (!isEmpty(value)) {
                    sb.append(StringFog.decrypt("", ""));
                    sb.append(field.getName());
                    sb.append(StringFog.decrypt("", ""));
                    sb.append(describe(value));
                }
            }
        } catch (Throwable ignored) {
        }
        // This runs after the catch, so the depth is restored even when reflection failed. The
        // inspected entry stays.
        this.depth--;
        sb.append(StringFog.decrypt("", ""));
        return sb.toString();
    }
}
