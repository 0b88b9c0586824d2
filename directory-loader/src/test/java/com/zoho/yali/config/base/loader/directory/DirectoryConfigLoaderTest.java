/*
 * Tests DirectoryConfigLoader end to end. Each test writes schema (.ys) and product (.yc) files
 * under a temporary root, then writes a yali.conf into a second temporary directory. The loader is
 * built while that directory is on the context class loader. It reads its settings at
 * construction, as the include/exclude test shows by failing in the constructor, so the getters
 * still work after the class loader is restored.
 */
package com.zoho.yali.config.base.loader.directory;

import com.zoho.yali.config.base.wrapper.ConfigWrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DirectoryConfigLoaderTest {
    @TempDir
    Path root;
    @TempDir
    Path classpath;

    private void file(String name, String content) throws IOException {
        Path path = root.resolve(name);
        // Creates missing parents, so nested names such as sub/sub/b.ys can be written in one
        // call.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    /** The search path as a quoted HOCON string, resolved against the temporary root. */
    private String at(String relative) {
        // An empty relative path resolves to the root itself; the quotes stop characters such as
        // ':' or '//' in the path from being read as HOCON syntax.
        return "\"" + root.resolve(relative) + "\"";
    }

    /** Creates a loader as a caller does, with this yali.conf on the context class loader. */
    private DirectoryConfigLoader loader(String settings) throws IOException {
        // Each call overwrites the same yali.conf, so one test can build several loaders with
        // different settings.
        Files.writeString(classpath.resolve("yali.conf"), "yali-config.directory-loader { " + settings + " }");
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The new loader delegates to the previous one, so other resources still resolve;
        // try-with-resources closes it once the constructor has returned.
        try (URLClassLoader serving = new URLClassLoader(new URL[]{classpath.toUri().toURL()}, previous)) {
            thread.setContextClassLoader(serving);
            return new DirectoryConfigLoader();
        } finally {
            // Restoring in finally stops a throwing constructor from leaving the test thread on
            // the temporary class loader.
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void readsBothEntryFormsAndTheSearchDepthFromYaliConf() throws IOException {
        file("plain/a.ys", "a = 1");
        file("object/b.ys", "b = 2");
        file("object/deep/c.ys", "c = 3");

        // With search-depth = 1 only files directly inside each path are read, so c.ys, one
        // directory further down, is absent; both the plain string entry and the object entry with
        // path are accepted.
        ConfigWrapper schema = loader("search-depth = 1, search-paths = [" + at("plain") + ", { path = " + at("object") + " }]")
                .getSchemaConfiguration();

        assertEquals(1, schema.getInt("a"));
        assertEquals(2, schema.getInt("b"));
        assertNull(schema.getInt("c"));
    }

    @Test
    void schemaConfigurationMergesEverySchemaFileBelowThePath() throws IOException {
        file("a.ys", "a = 1");
        file("sub/sub/b.ys", "b = 2");
        file("c.yc", "c = 3");

        // Without search-depth the walk reaches b.ys two levels down, and only .ys files enter the
        // schema, so c.yc is absent.
        ConfigWrapper schema = loader("search-paths = [" + at("") + "]").getSchemaConfiguration();

        assertEquals(1, schema.getInt("a"));
        assertEquals(2, schema.getInt("b"));
        assertNull(schema.getInt("c"));
    }

    @Test
    void productConfigurationMergesProductFilesAndRejectsDuplicates() throws IOException {
        file("one/p.yc", "p.x = 1");
        file("two/p.yc", "p.y = 2");

        // The two p.yc files do not clash because p.x and p.y are different leaf paths.
        ConfigWrapper product = loader("search-paths = [" + at("one") + ", " + at("two") + "]").getProductConfiguration();

        assertEquals(1, product.getInt("p.x"));
        assertEquals(2, product.getInt("p.y"));
        // Listing one twice makes p.x appear twice; construction succeeds and only
        // getProductConfiguration throws.
        DirectoryConfigLoader twice = loader("search-paths = [" + at("one") + ", " + at("one") + "]");
        assertThrows(RuntimeException.class, twice::getProductConfiguration);
    }

    @Test
    void includeListsLoadOnlyTheNamedFilesAndDirectories() throws IOException {
        file("top.ys", "top = 1");
        file("named.ys", "named = 2");
        file("named.yc", "product = 4");
        file("inc/deep/i.ys", "i = 3");

        // Include lists replace the full walk: top.ys is skipped, inc is read down to deep/i.ys,
        // and named.yc never reaches the schema even though it is listed.
        ConfigWrapper schema = loader("search-paths = [{ path = " + at("") + ", include-files = [named.ys, named.yc], include-directories = [inc] }]")
                .getSchemaConfiguration();

        assertNull(schema.getInt("top"));
        assertEquals(2, schema.getInt("named"));
        assertNull(schema.getInt("product"));
        assertEquals(3, schema.getInt("i"));
    }

    @Test
    void excludeListsSkipFilesAndWholeSubtrees() throws IOException {
        file("keep.ys", "keep = 1");
        file("skip.ys", "skip = 2");
        file("ex/deep/e.ys", "e = 3");

        // exclude-directories drops ex and its whole subtree, while root files not listed in
        // exclude-files are still read.
        ConfigWrapper schema = loader("search-paths = [{ path = " + at("") + ", exclude-files = [skip.ys], exclude-directories = [ex] }]")
                .getSchemaConfiguration();

        assertEquals(1, schema.getInt("keep"));
        assertNull(schema.getInt("skip"));
        assertNull(schema.getInt("e"));
    }

    @Test
    void includeAndExcludeTogetherAreRejected() throws IOException {
        file("inc/a.ys", "a = 1");

        RuntimeException error = assertThrows(RuntimeException.class,
                () -> loader("search-paths = [{ path = " + at("") + ", include-directories = [inc], exclude-directories = [inc] }]"));

        assertTrue(error.getMessage().startsWith("Exclude and Include path options configured together at index: 1"), error.getMessage());
    }
}
