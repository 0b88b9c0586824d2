/*
 * Builds a fresh ConfigWrapper over the yali.conf settings on every call; the private constructor
 * leaves getGlobalConfig as the class's only entry point.
 */
package com.zoho.yali.config.base.globalconfig;

import com.typesafe.config.ConfigFactory;
import com.zoho.yali.config.base.wrapper.ConfigWrapper;
import com.zoho.yali.config.base.wrapper.ConfigWrapperFactory;

public final class GlobalYConfigFactory {

    private GlobalYConfigFactory() {
    }

    /**
     * Reads the classpath resource yali.conf anew, through the thread's context class loader.
     * JVM system properties override its keys. Without yali.conf none of its keys is set.
     */
    public static ConfigWrapper getGlobalConfig() {
        return ConfigWrapperFactory.parse(ConfigFactory.load("yali"));
    }
}
