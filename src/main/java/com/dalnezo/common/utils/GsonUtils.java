/*
 * Keeps one shared Gson for turning objects into JSON text and back. Gson is thread-safe, so every
 * caller reuses the static instance.
 */
package com.dalnezo.common.utils;

import com.google.gson.Gson;

public final class GsonUtils {

    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static String parseBeanToJson(Object bean) {
        return GSON.toJson(bean);
    }

    public static <T> T parseJsonToBean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
