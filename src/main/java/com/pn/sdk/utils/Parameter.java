/*
 * Insertion-ordered string map with an add alias for put.
 */
package com.pn.sdk.utils;

import java.util.LinkedHashMap;

/**
 * 参数集合，按加入顺序保存，用于 new JSONObject(map)
 */
public class Parameter extends LinkedHashMap<String, String> {

    /**
     * A repeated key replaces its value but keeps its first position.
     */
    public void add(String key, String value) {
        put(key, value);
    }
}
