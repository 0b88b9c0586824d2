/*
 * Shows how a caller uses DirectoryConfigLoader: construct it with yali.conf on the classpath,
 * then read the merged schema and product configs through ConfigWrapper, where a missing key
 * prints as null instead of failing.
 */
package com.zoho.yali.config.example;

import com.zoho.yali.config.base.loader.directory.DirectoryConfigLoader;
import com.zoho.yali.config.base.wrapper.ConfigWrapper;

/**
 * Loads the files that this module's yali.conf points at and prints a few merged values. Run it
 * from the project's root, where the search paths in yali.conf start.
 */
public class DirectoryLoaderExample {

    public static void main(String[] args) {
        // Search paths come from yali.conf, so relative ones resolve against the working
        // directory.
        DirectoryConfigLoader loader = new DirectoryConfigLoader();
        ConfigWrapper schema = loader.getSchemaConfiguration();
        ConfigWrapper product = loader.getProductConfiguration();
        System.out.println("schema  app.port.min   = " + schema.getInt("app.port.min"));
        System.out.println("schema  cache.size.max = " + schema.getInt("cache.size.max"));
        System.out.println("product app.port       = " + product.getInt("app.port"));
        // getObjectList unwraps to plain Java values, so this prints in List and Map form.
        System.out.println("product app.hosts      = " + product.getObjectList("app.hosts"));
        System.out.println("product cache.size     = " + product.getInt("cache.size"));
    }
}
