package com.evrorex.service.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Holds the app's one Jackson ObjectMapper. A configured ObjectMapper is thread-safe, so every
 * caller shares it.
 */
public class ParserHelper {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Server JSON carries more fields than the beans declare; unknown ones are skipped.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Beans without readable properties are written as {} instead of failing.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
