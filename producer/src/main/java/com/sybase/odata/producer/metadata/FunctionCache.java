/*
 * Keeps Function descriptions under string keys in a ConcurrentHashMap, so threads can read and
 * add entries without locking; a later put under the same key replaces the earlier entry.
 */
package com.sybase.odata.producer.metadata;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Loaded procedure descriptions, shared by the builds of a producer's metadata.
 */
public class FunctionCache {
    private final ConcurrentHashMap<String, Function> functions = new ConcurrentHashMap<String, Function>();

    /** Null if nothing is cached under the key. */
    public Function getFunction(String key) {
        return functions.get(key);
    }

    /**
     * ConcurrentHashMap rejects null, so a null key or function throws NullPointerException here,
     * and so does getFunction with a null key.
     */
    public void putFunction(String key, Function function) {
        functions.put(key, function);
    }
}
