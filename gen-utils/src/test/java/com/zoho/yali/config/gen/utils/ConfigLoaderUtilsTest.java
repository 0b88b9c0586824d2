/*
 * Checks ConfigLoaderUtils on real temporary files: merge order, substitutions across files, and
 * duplicate detection that works on leaf settings and only when it is asked for.
 */
package com.zoho.yali.config.gen.utils;

import com.typesafe.config.Config;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigLoaderUtilsTest {
    @TempDir
    Path dir;

    private File write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    @Test
    void laterConfigWinsAndSubstitutionsResolveAcrossFiles() throws IOException {
        // The quoted ":" keeps the colon from being read as a separator; url resolves to a:2
        // because resolution runs after second.yc's port 2 is merged on top.
        File first = write("first.yc", "db { host = a, port = 1 }\nurl = ${db.host}\":\"${db.port}");
        File second = write("second.yc", "db { port = 2 }");

        Config merged = ConfigLoaderUtils.mergeAndResolve(ConfigLoaderUtils.getConfigs(List.of(first, second), false).stream());

        assertEquals("a", merged.getString("db.host"));
        assertEquals(2, merged.getInt("db.port"));
        assertEquals("a:2", merged.getString("url"));
    }

    @Test
    void aSettingInTwoFilesIsADuplicateOnlyWhenValidated() throws IOException {
        File first = write("first.yc", "db { host = a }");
        File sameObject = write("same-object.yc", "db { port = 2 }");
        File sameSetting = write("same-setting.yc", "db.host = b");

        // db.host and db.port are different leaf paths, so sharing the db object is not a
        // duplicate.
        assertEquals(2, ConfigLoaderUtils.getConfigs(List.of(first, sameObject), true).size());
        // The same setting in two files passes when validation is off.
        assertEquals(2, ConfigLoaderUtils.getConfigs(List.of(first, sameSetting), false).size());
        // With all three files the clash comes from same-setting.yc, so the message must name
        // db.host, first.yc and same-setting.yc.
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> ConfigLoaderUtils.getConfigs(List.of(first, sameObject, sameSetting), true));
        assertTrue(error.getMessage().contains("db.host") && error.getMessage().contains(first.toString())
                && error.getMessage().contains(sameSetting.toString()), error.getMessage());
    }
}
