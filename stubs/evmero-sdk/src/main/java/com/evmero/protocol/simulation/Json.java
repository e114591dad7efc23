// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Reads typed values from the watch file, with defaults for absent keys. */
final class Json {
    private Json() {
    }

    static boolean has(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull();
    }

    static int integer(JsonObject object, String key, int fallback) {
        return has(object, key) ? object.get(key).getAsInt() : fallback;
    }

    static double number(JsonObject object, String key, double fallback) {
        return has(object, key) ? object.get(key).getAsDouble() : fallback;
    }

    static boolean bool(JsonObject object, String key, boolean fallback) {
        return has(object, key) ? object.get(key).getAsBoolean() : fallback;
    }

    static String text(JsonObject object, String key, String fallback) {
        return has(object, key) ? object.get(key).getAsString() : fallback;
    }

    static String requireText(JsonObject object, String key, String where) {
        String value = text(object, key, null);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(where + ": \"" + key + "\" is required");
        }
        return value.trim();
    }

    static JsonObject object(JsonObject object, String key) {
        return has(object, key) ? object.getAsJsonObject(key) : new JsonObject();
    }

    static List<JsonObject> objects(JsonObject object, String key) {
        List<JsonObject> result = new ArrayList<>();
        if (has(object, key)) {
            for (JsonElement element : object.getAsJsonArray(key)) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    /** An absent key gives null, so a caller can tell "not given" from an empty array. */
    static int[] ints(JsonObject object, String key) {
        if (!has(object, key)) {
            return null;
        }
        JsonArray array = object.getAsJsonArray(key);
        int[] values = new int[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsInt();
        }
        return values;
    }

    /** Enum constants are written by name; the case of the text does not matter. */
    static <E extends Enum<E>> E constant(Class<E> type, JsonObject object, String key, E fallback) {
        if (!has(object, key)) {
            return fallback;
        }
        return constant(type, object.get(key).getAsString());
    }

    static <E extends Enum<E>> E constant(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("\"" + name + "\" is not a " + type.getSimpleName());
        }
    }
}
