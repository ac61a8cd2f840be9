// Stand-in for the host product's framework (file utilities): a plain working replacement, PostgreSQL only.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    public static boolean moveDirectoryWithRetry(File source, File destination) {
        Path src = source.toPath();
        Path dest = destination.toPath();
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
            LOGGER.warning("Cannot move " + src + ": it does not exist");
            return false;
        }
        try {
            Path parent = dest.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.move(src, dest);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Could not move " + src + " to " + dest, e);
            return false;
        }
    }

    public static void copyDirectory(File src, File dest) throws IOException {
        final Path source = src.toPath();
        final Path target = dest.toPath();
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES,
                        LinkOption.NOFOLLOW_LINKS);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyFile(File src, File dest) throws IOException {
        Path parent = dest.toPath().toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
