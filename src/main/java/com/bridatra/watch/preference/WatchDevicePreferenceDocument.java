/*
 * Holds device preferences as one Gson JsonObject tagged with a schemaVersion, with helpers to
 * create, parse, serialize and package it for a request. Parsing and serializing add the current
 * version only where the key is missing. Sections are nested objects fetched by name, and int
 * arrays are read from and written to them.
 */
package com.bridatra.watch.preference;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WatchDevicePreferenceDocument {
    public static final String SCHEMA_VERSION = "evmero-pref-v1";

    private WatchDevicePreferenceDocument() {
    }

    public static JsonObject emptyDocument() {
        JsonObject document = new JsonObject();
        document.addProperty("schemaVersion", SCHEMA_VERSION);
        document.add("meta", new JsonObject());
        return document;
    }

    /**
     * Blank text gives an empty document; malformed JSON makes Gson throw, and a non-object top
     * level makes getAsJsonObject throw IllegalStateException.
     */
    public static JsonObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return emptyDocument();
        }
        JsonObject document = JsonParser.parseString(json).getAsJsonObject();
        if (!document.has("schemaVersion")) {
            document.addProperty("schemaVersion", SCHEMA_VERSION);
        }
        return document;
    }

    public static String toJson(JsonObject document, Gson gson) {
        JsonObject normalized = document == null ? emptyDocument() : document;
        // This adds the key to the caller's own object.
        if (!normalized.has("schemaVersion")) {
            normalized.addProperty("schemaVersion", SCHEMA_VERSION);
        }
        return gson.toJson(normalized);
    }

    public static Map<String, Object> toRequestMap(JsonObject document, Gson gson) {
        Map<String, Object> request = new LinkedHashMap<>();
        // The request always carries the constant, not the document's own schemaVersion.
        request.put("schemaVersion", SCHEMA_VERSION);
        request.put("configJson", gson.fromJson(document, Object.class));
        return request;
    }

    public static JsonObject getSection(JsonObject document, String sectionName) {
        if (document == null || !document.has(sectionName) || document.get(sectionName).isJsonNull()) {
            return null;
        }
        JsonElement element = document.get(sectionName);
        // The section returned is live, so edits to it change the document.
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static int[] readIntArray(JsonObject section, String fieldName) {
        // A missing or non-array field gives null, distinct from an empty array.
        if (section == null || !section.has(fieldName) || !section.get(fieldName).isJsonArray()) {
            return null;
        }
        JsonArray array = section.getAsJsonArray(fieldName);
        int[] values = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            values[i] = array.get(i).getAsInt();
        }
        return values;
    }

    public static void writeIntArray(JsonObject section, String fieldName, int[] values) {
        if (section == null || values == null) {
            return;
        }
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        // Any existing field of that name is replaced.
        section.add(fieldName, array);
    }
}
