/*
 * Runs the main method of ten DAO classes with standard output captured, then has the asm database
 * prepare each printed line so the server checks every statement against its schema, and counts
 * them. Each main must print one name=statement pair per line. The capture has to be complete and
 * System.out restored before the lines are read, because the text is parsed only after all mains
 * have run.
 */
package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.AsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.LocalAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.LocalCommProfileSetDAO;
import com.jaltatia.asm.datamgr.dao.LocalUserDAO;
import com.jaltatia.asm.datamgr.dao.PsCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.TenantDAO;
import com.jaltatia.asm.datamgr.dao.UserSetDAO;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import org.junit.jupiter.api.Test;

/** Each DAO main prints its SQL as name=statement, and every statement is valid on asm. */
class DaoMainsTest {

    @Test
    void mainsPrintTheirSql() throws Exception {
        // Each class needs a public static main(String[]); without one, getMethod throws
        // NoSuchMethodException and the test fails.
        Class<?>[] daos = {CsHandleDAO.class, PsCommProfileDAO.class, CmCommProfileDAO.class, LocalCommProfileSetDAO.class,
            UserSetDAO.class, CsCommProfileDAO.class, AsmCommProfileDAO.class, TenantDAO.class,
            LocalAsmCommProfileDAO.class, LocalUserDAO.class};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush is on, so every println is in the buffer before it is split below.
        System.setOut(new PrintStream(out, true));
        try {
            for (Class<?> dao : daos) {
                // The cast to Object passes the empty array as the single argument instead of
                // letting invoke treat it as its own varargs array; null is the receiver because
                // main is static.
                dao.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            }
        } finally {
            // Restoring in finally puts the console back even when a main throws.
            System.setOut(stdout);
        }
        DatabaseConfig config = DatabaseConfig.getInstance();
        int statements = 0;
        try (Connection c = DriverManager.getConnection(config.getUrl("asm"), config.getUser(), config.getPassword())) {
            for (String line : out.toString().split("\\R")) {
                // The statement is the text after the first '=', so SQL that itself contains '='
                // stays whole; a line with no '=' gives indexOf -1, plus 1 is 0, and the whole
                // line is prepared.
                try (PreparedStatement ps = c.prepareStatement(line.substring(line.indexOf('=') + 1))) {
                    ps.getParameterMetaData(); // the server parses it against the schema
                }
                statements++;
            }
        }
        // 47 is the total number of statements the ten mains print, so adding or removing one in
        // any of these DAOs changes this count.
        assertEquals(47, statements);
    }
}
