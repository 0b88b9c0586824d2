/*
 * Public way to wrap a Config, since ConfigWrapper's constructor is package-private.
 */
package com.zoho.yali.config.base.wrapper;

import com.typesafe.config.Config;

public final class ConfigWrapperFactory {

    private ConfigWrapperFactory() {
    }

    public static ConfigWrapper parse(Config config) {
        return new ConfigWrapper(config);
    }
}
