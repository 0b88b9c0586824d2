/**
 * Exports the global config factory and wrapper packages; needs Typesafe Config.
 */
module com.zoho.yali.config.base {

    requires typesafe.config;
    exports com.zoho.yali.config.base.globalconfig;
    exports com.zoho.yali.config.base.wrapper;
}
