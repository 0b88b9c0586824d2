/*
 * Collects Yali config files from configured directories and merges them into a schema
 * configuration and a product configuration. The constructor reads search paths and depth from the
 * global config. It checks each entry, either a plain path string or a map with include or exclude
 * lists, and stores it as a ConfigSourcePath. Each getter builds a glob matcher for one extension
 * and calls searchAndMergeConfigFiles. That method walks each root with a YaliFileVisitor or picks
 * included files directly, sorts the results by absolute path and hands them to ConfigLoaderUtils
 * to parse and merge. The roots and depth are set in the constructor and only read afterwards.
 */
package com.zoho.yali.config.base.loader.directory;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.zoho.yali.config.base.globalconfig.GlobalYConfigFactory;
import com.zoho.yali.config.base.wrapper.ConfigLoader;
import com.zoho.yali.config.base.wrapper.ConfigWrapper;
import com.zoho.yali.config.base.wrapper.ConfigWrapperFactory;
import com.zoho.yali.config.gen.utils.ConfigLoaderUtils;
import lombok.Builder;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DirectoryConfigLoader implements ConfigLoader {
    private final static Logger OUT = Logger.getLogger(DirectoryConfigLoader.class.getName());

    /**
     * Source roots in config order; the constructor lets an entry carry include sets or exclude
     * sets, never both.
     */
    private final List<ConfigSourcePath> yaliConfigPaths = new ArrayList<>();
    /**
     * Depth limit passed to Files.walkFileTree; Integer.MAX_VALUE places no practical limit on it.
     */
    private Integer searchDepth;

    public DirectoryConfigLoader() {
        List<?> configSourcePaths = GlobalYConfigFactory.getGlobalConfig().getObjectList("yali-config.directory-loader.search-paths");
        searchDepth = GlobalYConfigFactory.getGlobalConfig().getInt("yali-config.directory-loader.search-depth");
        // A missing or negative depth, such as -1, becomes Integer.MAX_VALUE, so each walk goes as
        // deep as the tree does.
        if (searchDepth == null || searchDepth < 0) {
            OUT.warning("Search depth for searching directories recursively is not specified in yali.conf or is negative integer. " +
                    "Defaulting to Max value of int. Please limit search depth for deep directories.");
            searchDepth = Integer.MAX_VALUE;
        }
        // With no search paths, ../conf/Yali, relative to the working directory and without
        // filters, becomes the only root and the loop below is skipped.
        if (configSourcePaths == null || configSourcePaths.isEmpty()) {
            yaliConfigPaths.add(ConfigSourcePath.builder().path(Paths.get("..", "conf", "Yali")).build());
            OUT.warning("Paths to search for yali config files (.yc, .ys) is an empty list or not specified in yali.conf. considering ../conf/Yali as default path for searching schemas.");
            return;
        }
        // Each entry must be a string or a map; index + 1 in the messages gives a 1-based
        // position.
        for (int index = 0; index < configSourcePaths.size(); index++) {
            Object configPath = configSourcePaths.get(index);
            if (configPath instanceof String) {
                String configPathString = (String) configPath;
                // An empty string is skipped with a warning instead of failing construction.
                if (configPathString.isEmpty()) {
                    OUT.warning("encountered empty config source path string in global config key \"yali-config.directory-loader" +
                            ".search-paths\" for path at index: " + (index + 1) + " in " + configSourcePaths);
                    continue;
                }
                // Roots are made absolute and normalized, so paths reported by the walk and paths
                // resolved from include or exclude entries share one form.
                Path path = Paths.get(configPathString).toAbsolutePath().normalize();
                // A root that does not exist aborts construction.
                if (!Files.exists(path)) {
                    throw new RuntimeException("Path: \"" + path + "\" given at index: " + (index + 1) + " does not exist");
                }
                yaliConfigPaths.add(ConfigSourcePath.builder().path(path).build());
            } else if (configPath instanceof Map) {
                Map<String, Object> configPathObject;
                String pathString;
                List<String> excludeDirs, excludeFiles, includeDirs, includeFiles;
                // A non-string path, or an include or exclude value that is not a list, raises
                // ClassCastException, which is rethrown with the whole entry.
                try {
                    configPathObject = (Map<String, Object>) configPath;
                    pathString = (String) configPathObject.get("path");
                    excludeDirs = (List<String>) configPathObject.get("exclude-directories");
                    excludeFiles = (List<String>) configPathObject.get("exclude-files");
                    includeDirs = (List<String>) configPathObject.get("include-directories");
                    includeFiles = (List<String>) configPathObject.get("include-files");
                } catch (ClassCastException e) {
                    throw new RuntimeException("Wrong value type given for either \"path\", \"exclude\" or \"include\" keys. The " +
                            "path key must be String, the include and exclude keys must be List<String>. given value: " + configPath, e);
                }
                // A map without a path, or with an empty one, is skipped with a warning, like an
                // empty string.
                if (pathString != null && !pathString.isEmpty()) {
                    Path path = Paths.get(pathString).toAbsolutePath().normalize();
                    if (!Files.exists(path)) {
                        throw new RuntimeException("Path: \"" + path + "\" given at index: " + (index + 1) + " does not exist");
                    }
                    ConfigSourcePath.ConfigSourcePathBuilder configSourcePathBuilder = ConfigSourcePath.builder().path(path);
                    // An absent key and an empty list both count as not configured.
                    boolean hasIncludeFiles = includeFiles != null && !includeFiles.isEmpty();
                    boolean hasIncludeDirs = includeDirs != null && !includeDirs.isEmpty();
                    boolean hasExcludeFiles = excludeFiles != null && !excludeFiles.isEmpty();
                    boolean hasExcludeDirs = excludeDirs != null && !excludeDirs.isEmpty();
                    // Include and exclude options are mutually exclusive within one entry; for
                    // example, include-files together with exclude-directories throws.
                    if ((hasIncludeDirs || hasIncludeFiles) && (hasExcludeDirs || hasExcludeFiles)) {
                        throw new RuntimeException("Exclude and Include path options configured together at index: " + (index + 1) +
                                " in \"yali-config.directory-loader.search-paths\" list. object: " + configPath);
                    } else if (hasIncludeDirs || hasIncludeFiles) {
                        if (hasIncludeFiles) {
                            Set<Path> includeFilePaths = new HashSet<>();
                            for (String location : includeFiles) {
                                // Locations resolve against this entry's root and are normalized,
                                // so "sub/../a.yc" becomes root/a.yc.
                                Path locationPath = path.resolve(location).normalize();
                                // Each included file must already exist as a regular file, or the
                                // whole loader fails to construct.
                                if (Files.isRegularFile(locationPath)) {
                                    includeFilePaths.add(locationPath);
                                } else {
                                    throw new RuntimeException("Invalid file path specified for include-files at index " + (index + 1) +
                                            " in \"yali-config.directory-loader.search-paths\" list. path: " + location);
                                }
                            }
                            configSourcePathBuilder.includeFilePaths(includeFilePaths);
                        }
                        if (hasIncludeDirs) {
                            Set<Path> includeDirPaths = new HashSet<>();
                            for (String location : includeDirs) {
                                Path locationPath = path.resolve(location).normalize();
                                // Each included directory must already exist as a directory; it
                                // later becomes the start of its own walk.
                                if (Files.isDirectory(locationPath)) {
                                    includeDirPaths.add(locationPath);
                                } else {
                                    throw new RuntimeException("Invalid file path specified for include-directories at index " + (index + 1) +
                                            " in \"yali-config.directory-loader.search-paths\" list. path: " + location);
                                }
                            }
                            configSourcePathBuilder.includeDirPaths(includeDirPaths);
                        }
                    } else if (hasExcludeDirs || hasExcludeFiles) {
                        if (hasExcludeFiles) {
                            Set<Path> excludeFilePaths = new HashSet<>();
                            for (String location : excludeFiles) {
                                // Exclusions are stored in the form that Files.walkFileTree
                                // reports when started from the absolute, normalized root, so the
                                // visitor's contains checks match by exact path.
                                Path locationPath = path.resolve(location).normalize();
                                if (Files.isRegularFile(locationPath)) {
                                    excludeFilePaths.add(locationPath);
                                } else {
                                    throw new RuntimeException("Invalid file path specified for exclude-files at index " + (index + 1) +
                                            " in \"yali-config.directory-loader.search-paths\" list. path: " + location);
                                }
                            }
                            configSourcePathBuilder.excludeFilePaths(excludeFilePaths);
                        }
                        if (hasExcludeDirs) {
                            Set<Path> excludeDirPaths = new HashSet<>();
                            for (String location : excludeDirs) {
                                Path locationPath = path.resolve(location).normalize();
                                if (Files.isDirectory(locationPath)) {
                                    excludeDirPaths.add(locationPath);
                                } else {
                                    throw new RuntimeException("Invalid file path specified for exclude-directories at index " + (index + 1) +
                                            " in \"yali-config.directory-loader.search-paths\" list. path: " + location);
                                }
                            }
                            configSourcePathBuilder.excludeDirPaths(excludeDirPaths);
                        }
                    }
                    // An entry with none of the four lists is still added, as a root walked
                    // without filters.
                    yaliConfigPaths.add(configSourcePathBuilder.build());
                } else {
                    OUT.warning("encountered null or empty config source path in global config key \"yali-config.directory-loader" +
                            ".search-paths\" for path at index: " + (index + 1) + " in " + configSourcePaths);
                }
            } else {
                // Any other value type, such as a number or a list, fails construction.
                throw new RuntimeException("Unsupported type. The path given in the global config for the key \"yali-config.directory" +
                        "-loader.search-paths\" can either be string or an object with \"path\" key as string and optionally \"exclude" +
                        "\" and \"include\" keys as list of strings. given value: " + configPath);
            }
        }
    }

    @Override
    public ConfigWrapper getSchemaConfiguration() {
        // The glob is matched against bare file names, so "*.ys" matches "app.ys" but not
        // "app.ys.bak"; schema files are merged with validateDuplicates false.
        PathMatcher schemaExtension = FileSystems.getDefault().getPathMatcher("glob:*.ys");
        return ConfigWrapperFactory.parse(searchAndMergeConfigFiles(schemaExtension, false));
    }

    public ConfigWrapper getProductConfiguration() {
        // Product files use "*.yc" and are merged with validateDuplicates true.
        PathMatcher configExtension = FileSystems.getDefault().getPathMatcher("glob:*.yc");
        return ConfigWrapperFactory.parse(searchAndMergeConfigFiles(configExtension, true));
    }

    /**
     * Gathers matching files from every root, then parses and merges them, or returns an empty
     * Config when none match.
     */
    private Config searchAndMergeConfigFiles(PathMatcher pathMatcher, boolean validateDuplicates) {
        List<File> configFiles = new ArrayList<>();
        for (ConfigSourcePath configPath : yaliConfigPaths) {
            try {
                // ConfigSourcePath leaves unset sets null, so both includes being null means the
                // whole root is walked, pruned by any exclusions; otherwise only included
                // directories and files are read and the rest of the root is ignored.
                if (configPath.includeDirPaths == null && configPath.includeFilePaths == null) {
                    YaliFileVisitor visitor = new YaliFileVisitor(configPath.excludeDirPaths, configPath.excludeFilePaths, pathMatcher);
                    // Without FOLLOW_LINKS, symbolic links to directories are not descended into.
                    Files.walkFileTree(configPath.path, EnumSet.noneOf(FileVisitOption.class), searchDepth, visitor);
                    configFiles.addAll(visitor.configFiles);
                } else {
                    if (configPath.includeDirPaths != null) {
                        for (Path subPath : configPath.includeDirPaths) {
                            // Included directories are walked without exclusions.
                            YaliFileVisitor visitor = new YaliFileVisitor(null, null, pathMatcher);
                            Files.walkFileTree(subPath, EnumSet.noneOf(FileVisitOption.class), searchDepth, visitor);
                            configFiles.addAll(visitor.configFiles);
                        }
                    }
                    if (configPath.includeFilePaths != null) {
                        for (Path subPath : configPath.includeFilePaths) {
                            // Included files go through the same extension matcher as walked
                            // files, so each lands only in its own configuration.
                            if (pathMatcher.matches(subPath.getFileName())) {
                                configFiles.add(subPath.toFile());
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException | SecurityException | IOException e) {
                // A failure while walking a root aborts the whole search, while a single
                // unreadable entry is handled by visitFileFailed and skipped.
                throw new RuntimeException("Error while parsing config files by walking file tree.", e);
            }
        }
        if (!configFiles.isEmpty()) {
            // Sort by absolute path so the files are always loaded in the same order.
            configFiles = configFiles.stream()
                    .sorted(Comparator.comparing(File::getAbsolutePath))
                    .collect(Collectors.toList());
            // The comparison is plain string order, so /conf/a/x.yc comes before /conf/b.yc
            // because 'a' sorts before 'b'.
            List<Config> configs = ConfigLoaderUtils.getConfigs(configFiles, validateDuplicates);
            return ConfigLoaderUtils.mergeAndResolve(configs.stream());
        } else {
            return ConfigFactory.empty();
        }
    }

    /**
     * Lombok generates the builder; fields not set stay null, and searchAndMergeConfigFiles uses
     * that null to tell whether includes were configured.
     */
    @Builder
    private static class ConfigSourcePath {
        Path path;
        Set<Path> excludeDirPaths;
        Set<Path> excludeFilePaths;
        Set<Path> includeDirPaths;
        Set<Path> includeFilePaths;
    }

    /**
     * Collects the files under one walk whose names match the matcher, pruning excluded
     * directories and skipping excluded files; one instance serves one walk and its configFiles
     * list is read afterwards.
     */
    static class YaliFileVisitor extends SimpleFileVisitor<Path> {

        private final Set<Path> excludeDirPaths;
        private final Set<Path> excludeFilePaths;
        private final PathMatcher pathMatcher;
        /**
         * Package-private so the loader can read the results after Files.walkFileTree returns.
         */
        List<File> configFiles;

        /**
         * Null exclusion sets mean nothing is excluded.
         */
        public YaliFileVisitor(Set<Path> excludeDirPaths, Set<Path> excludeFilePaths, PathMatcher pathMatcher) {
            this.excludeDirPaths = excludeDirPaths;
            this.excludeFilePaths = excludeFilePaths;
            this.pathMatcher = pathMatcher;
            configFiles = new ArrayList<>();
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // Matching is by exact path, so an exclude-directories entry of "." resolves to the
            // root itself and skips the whole walk.
            if (excludeDirPaths != null && excludeDirPaths.contains(dir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            // Directories at the depth limit, and symbolic links to directories when links are not
            // followed, arrive here rather than in preVisitDirectory; this check drops them.
            if (file.toFile().isDirectory()) {
                return FileVisitResult.CONTINUE;
            }
            // Excluded files are skipped by exact path, even when their names match the glob.
            if (excludeFilePaths != null && excludeFilePaths.contains(file)) {
                return FileVisitResult.CONTINUE;
            }
            if (this.pathMatcher.matches(file.getFileName())) {
                configFiles.add(file.toFile());
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            OUT.warning("File/Directory at: " + file.toAbsolutePath() + " could not be read by yali-config loader.");
            OUT.warning("cause: " + exc.getMessage());
            OUT.warning("Continuing parsing other config files.");
            return FileVisitResult.CONTINUE;
        }
    }
}
