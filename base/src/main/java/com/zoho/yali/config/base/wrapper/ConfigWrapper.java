/*
 * Gives null-returning typed reads over one Typesafe Config, so callers can check for an absent
 * setting without catching exceptions. Instances come only through ConfigWrapperFactory.parse,
 * because the constructor is package-private.
 */
package com.zoho.yali.config.base.wrapper;

import com.typesafe.config.Config;

import java.util.List;

/**
 * Reads values from a Typesafe Config. An absent path gives null; a value of the wrong type
 * throws as Config does.
 */
public class ConfigWrapper {
    private final Config config;

    ConfigWrapper(Config config) {
        this.config = config;
    }

    public Integer getInt(String path) {
        // hasPath is false for a path set to null as well as for a missing one, so both give null
        // here.
        return config.hasPath(path) ? config.getInt(path) : null;
    }

    /**
     * Returns the list with each element unwrapped to plain Java: a string is a String and an
     * object is a Map of String to Object, whose lists are Lists.
     */
    public List<Object> getObjectList(String path) {
        return config.hasPath(path) ? config.getList(path).unwrapped() : null;
    }
}
