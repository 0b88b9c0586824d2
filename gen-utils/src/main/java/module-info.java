/**
 * Module depends on Typesafe Config and exports a single package to other modules.
 */
module com.zoho.yali.config.gen.utils {

    requires typesafe.config;
    exports com.zoho.yali.config.gen.utils;
}
