/*
 * Checks that the factory hands out one shared FileFacade, and that a file written through it can
 * be copied and read back intact inside a JUnit temp directory.
 */
package com.jaltatia.javafacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FacadeFactoryTest {
    @TempDir
    Path dir;

    @Test
    void fileFacadeWritesReadsAndCopies() throws Exception {
        FileFacade files = FacadeFactory.INSTANCE.getFileFacade();
        assertSame(files, FacadeFactory.INSTANCE.getFileFacade());
        File source = files.createFile(dir.resolve("a.txt").toString());
        // createFile does not touch the disk, so the file is still absent at this point.
        assertFalse(files.fileExists(source.getPath()));
        // Closing the stream before the copy ensures "hello" is on disk when Files.copy reads the
        // file.
        try (OutputStream out = files.createFileOutputStream(source)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        Path copy = files.copy(source.toPath(), dir.resolve("b.txt"));
        assertTrue(files.fileExists(copy.toString()));
        assertEquals("hello", files.readContentsFromFile(copy.toString()));
    }
}
