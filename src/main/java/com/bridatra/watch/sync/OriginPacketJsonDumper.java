/*
 * Converts an arbitrary SDK packet object into a Gson JsonObject for inspection. dumpValue
 * recurses through arrays, collections and maps. For classes under the two package prefixes, or
 * with no package, it also calls the public no-argument get/is methods found by reflection. One
 * identity map of visited objects is shared through the whole dump to mark repeats. Nesting is
 * capped at four levels, after which values become their toString text, and dump wraps any
 * non-object result under a "value" key.
 */
package com.bridatra.watch.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

public final class OriginPacketJsonDumper {

    /**
     * Non-primitive values reached at depth 4 or deeper are stringified. Example: packet (depth 0)
     * → list (1) → item (2) → map (3) → the map's values are at depth 4 and become String.valueOf
     * text.
     */
    private static final int MAX_NESTING_DEPTH = 4;

    private OriginPacketJsonDumper() {
    }

    public static JsonObject dump(Object sdkPacket) {
        // A fresh IdentityHashMap per call keeps visited marks from carrying over between dumps.
        // It compares identity, not equals, so distinct equal objects are each expanded.
        JsonElement element = dumpValue(sdkPacket, 0, new IdentityHashMap<>());
        if (element instanceof JsonObject object) {
            return object;
        }
        JsonObject object = new JsonObject();
        object.add("value", element);
        return object;
    }

    private static JsonElement dumpValue(
            Object value,
            int depth,
            IdentityHashMap<Object, Boolean> visited
    ) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // An existing Gson tree is returned as the same instance, not copied.
        if (value instanceof JsonElement jsonElement) {
            return jsonElement;
        }
        // Primitives and enums are checked before the depth cap, so they keep their JSON type at
        // any depth.
        if (isJsonPrimitiveValue(value)) {
            return toJsonPrimitive(value);
        }
        if (depth >= MAX_NESTING_DEPTH) {
            return new JsonPrimitive(String.valueOf(value));
        }
        // visited is never cleared after a subtree. An object reached a second time through a
        // different path is therefore written as "<cycle>", not only in a true cycle.
        if (visited.containsKey(value)) {
            return new JsonPrimitive("<cycle>");
        }

        Class<?> type = value.getClass();
        // Arrays are not recorded in visited, so their recursion is bounded only by the depth cap.
        if (type.isArray()) {
            return dumpArray(value, depth, visited);
        }
        if (value instanceof Collection<?> collection) {
            JsonArray array = new JsonArray();
            // The collection is marked before its items are iterated, so a self-reference inside
            // it resolves to "<cycle>".
            visited.put(value, Boolean.TRUE);
            for (Object item : collection) {
                array.add(dumpValue(item, depth + 1, visited));
            }
            return array;
        }
        if (value instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            visited.put(value, Boolean.TRUE);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys become String.valueOf text. When two keys have the same text, the later
                // value replaces the earlier one in the JsonObject.
                object.add(
                        String.valueOf(entry.getKey()),
                        dumpValue(entry.getValue(), depth + 1, visited)
                );
            }
            return object;
        }
        // Objects from other packages, such as java.util.Date, are written as their toString text.
        if (!shouldExpandObject(value)) {
            return new JsonPrimitive(String.valueOf(value));
        }

        visited.put(value, Boolean.TRUE);
        return dumpGetters(value, depth, visited);
    }

    private static JsonArray dumpArray(
            Object value,
            int depth,
            IdentityHashMap<Object, Boolean> visited
    ) {
        JsonArray array = new JsonArray();
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
            array.add(dumpValue(Array.get(value, i), depth + 1, visited));
        }
        return array;
    }

    private static JsonObject dumpGetters(
            Object value,
            int depth,
            IdentityHashMap<Object, Boolean> visited
    ) {
        JsonObject object = new JsonObject();
        object.addProperty("_class", value.getClass().getName());
        // getMethods includes inherited public methods, and its order is not specified, so key
        // order in the output can vary between runtimes.
        for (Method method : value.getClass().getMethods()) {
            if (!isDumpableGetter(method)) {
                continue;
            }
            String fieldName = fieldNameFromGetter(method.getName());
            try {
                Object nested = method.invoke(value);
                object.add(fieldName, dumpValue(nested, depth + 1, visited));
            } catch (ReflectiveOperationException exception) {
                object.addProperty(fieldName, "<getter-failed>");
            }
        }
        return object;
    }

    private static boolean isDumpableGetter(Method method) {
        if (method.getParameterCount() != 0) {
            return false;
        }
        if (method.getDeclaringClass() == Object.class) {
            return false;
        }
        String name = method.getName();
        if ("getClass".equals(name) || "hashCode".equals(name)) {
            return false;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        // Any name containing "listener" in any case is skipped, for example getOnDataListener.
        if (lowerName.contains("listener")) {
            return false;
        }
        // Only the prefix is tested: getX and isX qualify whatever their return type, while a bare
        // get or is does not.
        boolean getter = name.startsWith("get") && name.length() > 3;
        boolean booleanGetter = name.startsWith("is") && name.length() > 2;
        return getter || booleanGetter;
    }

    private static String fieldNameFromGetter(String methodName) {
        // For example, getHeartRate becomes heartRate and isWorn becomes worn; only the first
        // character is lowered, so getURL becomes uRL.
        if (methodName.startsWith("get") && methodName.length() > 3) {
            return decapitalize(methodName.substring(3));
        }
        if (methodName.startsWith("is") && methodName.length() > 2) {
            return decapitalize(methodName.substring(2));
        }
        return methodName;
    }

    private static String decapitalize(String value) {
        if (value.isEmpty()) {
            return value;
        }
        return Character.toLowerCase(value.charAt(0)) + value.substring(1);
    }

    private static boolean shouldExpandObject(Object value) {
        Package sdkPackage = value.getClass().getPackage();
        // A class without a Package object is expanded rather than stringified.
        if (sdkPackage == null) {
            return true;
        }
        String packageName = sdkPackage.getName();
        return packageName.startsWith("com.evmero")
                || packageName.startsWith("com.bridatra.watch");
    }

    private static boolean isJsonPrimitiveValue(Object value) {
        return value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value instanceof Character
                || value instanceof Enum<?>;
    }

    private static JsonPrimitive toJsonPrimitive(Object value) {
        if (value instanceof String stringValue) {
            return new JsonPrimitive(stringValue);
        }
        if (value instanceof Number numberValue) {
            return new JsonPrimitive(numberValue);
        }
        if (value instanceof Boolean booleanValue) {
            return new JsonPrimitive(booleanValue);
        }
        if (value instanceof Character characterValue) {
            return new JsonPrimitive(characterValue);
        }
        // Enums reach this line and are written as their toString text.
        return new JsonPrimitive(String.valueOf(value));
    }
}
