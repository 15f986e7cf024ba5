/*
 * Wraps one static ObjectMapper in static methods that parse JSON to a tree, write a value as a
 * JSON string, and read JSON into a given class. Every caller shares the same mapper and its
 * configuration.
 */
package com.datastax.insights.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Static helpers over one shared ObjectMapper, which is thread-safe once configured.
 */
public final class JacksonUtil {

    /**
     * Built with Jackson's default settings. Any change made through getObjectMapper reaches every
     * caller.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JacksonUtil() {
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    public static JsonNode readTree(String json) throws IOException {
        return OBJECT_MAPPER.readTree(json);
    }

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return OBJECT_MAPPER.writeValueAsString(value);
    }

    public static <T> T createObjectFromJson(String json, Class<T> clazz) throws IOException {
        return OBJECT_MAPPER.readValue(json, clazz);
    }
}
