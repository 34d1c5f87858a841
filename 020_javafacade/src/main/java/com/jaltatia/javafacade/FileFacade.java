/*
 * Declares file operations that callers obtain through FacadeFactory.getFileFacade(): creating
 * File objects and streams, checking existence, reading whole contents and copying paths.
 */
package com.jaltatia.javafacade;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.CopyOption;
import java.nio.file.Path;

public interface FileFacade {
    public File createFile(String path);
    public BufferedOutputStream createFileBasedBufferedOutputStream(String fileName) throws FileNotFoundException;
    public boolean fileExists(String filePath);
    public String readContentsFromFile(String filePath) throws IOException;
    public InputStream createFileInputStream(String filePath) throws IOException;
    public OutputStream createFileOutputStream(File file) throws IOException;
    /**
     * The options are varargs, so a call may pass none; a checked IOException is left to the
     * caller.
     */
    public Path copy(Path from, Path to, CopyOption... options) throws IOException;
}
