/*
 * Turns a list of files into one Config in two steps. getConfigs parses each file and can reject
 * settings defined twice. mergeAndResolve then layers the parsed configs so that later ones
 * override earlier ones, and only after that resolves substitutions. Resolving after the merge
 * lets a ${...} in one file refer to a setting from another.
 */
package com.zoho.yali.config.gen.utils;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ConfigLoaderUtils {

    private ConfigLoaderUtils() {
    }

    /**
     * Parses each file as HOCON, whatever its extension, in list order and unresolved. With
     * validateDuplicates, a setting defined in more than one of the files throws.
     */
    public static List<Config> getConfigs(List<File> files, boolean validateDuplicates) {
        // setAllowMissing(false) makes a missing file throw instead of parsing as an empty config.
        ConfigParseOptions options = ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF).setAllowMissing(false);
        // Maps each leaf path to the first file that set it, for the error message.
        Map<String, File> definedIn = new HashMap<>();
        List<Config> configs = new ArrayList<>();
        for (File file : files) {
            Config config = ConfigFactory.parseFile(file, options);
            if (validateDuplicates) {
                // entrySet lists the leaf paths only, so two files may fill different keys of
                // one object.
                config.entrySet().forEach(entry -> {
                    // putIfAbsent returns the earlier file when the key is already taken, so the
                    // second file to set db.host throws and the message names both files.
                    File other = definedIn.putIfAbsent(entry.getKey(), file);
                    if (other != null) {
                        throw new RuntimeException("Duplicate config \"" + entry.getKey() + "\" defined in " + other + " and " + file);
                    }
                });
            }
            configs.add(config);
        }
        return configs;
    }

    /**
     * Merges the configs in stream order, a later value winning for the same path, then
     * resolves the result.
     */
    public static Config mergeAndResolve(Stream<Config> configs) {
        // Starting from empty and placing each new config in front through withFallback makes it
        // win: for [first, second] the result is second over first.
        return configs.reduce(ConfigFactory.empty(), (merged, config) -> config.withFallback(merged)).resolve();
    }
}
