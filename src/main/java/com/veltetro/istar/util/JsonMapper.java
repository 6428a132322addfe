/*
 * Each instance is bound to one target class and parses JSON text into it, sharing one
 * ObjectMapper that ignores unknown properties.
 */
package com.veltetro.istar.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads JSON into the class given, ignoring keys the class does not have.
 */
public class JsonMapper<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<T> type;

    public JsonMapper(Class<T> type) {
        this.type = type;
    }

    public T parse(String content) throws IOException {
        // Malformed JSON or a type mismatch surfaces as Jackson's exceptions, which extend
        // IOException.
        return MAPPER.readValue(content, type);
    }
}
