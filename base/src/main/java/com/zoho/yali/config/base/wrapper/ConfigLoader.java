package com.zoho.yali.config.base.wrapper;

/**
 * Loads Yali configuration from some source.
 */
public interface ConfigLoader {

    /**
     * Returns every schema found by this loader, merged into one config.
     */
    ConfigWrapper getSchemaConfiguration();
}
