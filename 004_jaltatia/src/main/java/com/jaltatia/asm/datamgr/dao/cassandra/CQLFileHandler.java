/*
 * Singleton that loads a CQL file from the schema directory and splits it into statements.
 * readSchema reads every line as UTF-8, drops blank and comment lines, joins the rest with single
 * spaces and ends a statement at each line that ends in a semicolon.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.UStoreCommonConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CQL schema files under UStoreCommonConstants.SCHEMA_PATH.
 */
public class CQLFileHandler {

    private static final Logger log = AsmLogger.getLogger(CQLFileHandler.class);
    private static final CQLFileHandler instance = new CQLFileHandler();

    private CQLFileHandler() {
    }

    public static CQLFileHandler getInstance() {
        return instance;
    }

    /**
     * Returns the statements of the file, one per element, in file order. Statements end with ';';
     * lines starting with "--" or "//" are comments. __KEYSPACE__ markers are left in place.
     */
    public List<String> readSchema(String fileName) throws DMException {
        // Plain string concatenation, so SCHEMA_PATH must end with a separator for fileName to
        // land inside it.
        String path = UStoreCommonConstants.SCHEMA_PATH + fileName;
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            String msg = "readSchema: cannot read schema file " + path;
            log.error(msg, e);
            // A read failure is logged and rethrown wrapped in DMException, so no partial list is
            // ever returned.
            throw new DMException(msg, e);
        }
        List<String> commands = new ArrayList<String>();
        StringBuilder command = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("//")) {
                continue;
            }
            command.append(command.length() > 0 ? " " : "").append(trimmed);
            // A semicolon only ends a statement at the end of a trimmed line, and one in mid-line
            // stays inside the statement. For example, the lines "CREATE TABLE t (" and "a int);"
            // give "CREATE TABLE t ( a int);".
            if (trimmed.endsWith(";")) {
                commands.add(command.toString());
                command.setLength(0);
            }
        }
        // Text after the last semicolon is kept as a final statement, not dropped.
        if (command.length() > 0) {
            commands.add(command.toString());
        }
        return commands;
    }
}
