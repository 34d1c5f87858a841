/*
 * Maps each FileFacade operation directly onto one java.io or java.nio.file call with no extra
 * checks, so callers get those APIs' exceptions and must close any stream returned.
 */
package com.jaltatia.javafacade.impl;

import com.jaltatia.javafacade.FileFacade;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileFacadeImpl implements FileFacade {
    /**
     * Protected, so instances can only be made from this package or a subclass.
     */
    protected FileFacadeImpl() {}

    @Override
    public File createFile(String path) {
        // Only builds a path object; nothing is created on disk.
        return new File(path);
    }

    @Override
    public BufferedOutputStream createFileBasedBufferedOutputStream(String fileName) throws FileNotFoundException {
        // FileOutputStream creates the file or truncates an existing one, and a file it cannot
        // open surfaces as FileNotFoundException.
        return new BufferedOutputStream(new FileOutputStream(fileName));
    }

    @Override
    public boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    @Override
    public String readContentsFromFile(String filePath) throws IOException {
        // Loads the whole file into memory; bytes that aren't valid UTF-8 become replacement
        // characters rather than an error.
        return new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }

    @Override
    public InputStream createFileInputStream(String filePath) throws IOException {
        return new FileInputStream(filePath);
    }

    @Override
    public OutputStream createFileOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public Path copy(Path from, Path to, CopyOption... options) throws IOException {
        // Unless REPLACE_EXISTING is among the options, an existing target makes Files.copy throw
        // FileAlreadyExistsException.
        return Files.copy(from, to, options);
    }
}
