package com.zoho.postgres.migrate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class DeleteUtil {

    /**
     * Deletes a file or a whole folder; links are deleted, never followed. A missing path is left alone.
     *
     * @throws UncheckedIOException when something can't be deleted
     */
    public static void delete(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse path order puts every entry ahead of its parent folder, so each folder is
            // already empty when it is deleted.
            for (Path file : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
