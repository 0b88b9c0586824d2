/**
 * Declares the directory loader module and the modules it requires.
 */
module com.zoho.yali.config.base.loader.directory {

    requires typesafe.config;
    requires lombok;
    requires java.logging;
    requires com.zoho.yali.config.base;
    requires com.zoho.yali.config.gen.utils;
}
