package com.jaltatia.stubs.cassandra;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

/**
 * Stands in for `cqlsh -u user -p password -f file` (cqlsh is not in cassandra-all): runs the
 * ';'-terminated statements of a CQL file against host:port, retrying the login until the server
 * accepts it (the default superuser is created shortly after start).
 * Usage: CqlFile host port user password file
 */
public class CqlFile
{
    public static void main(String[] args) throws Exception
    {
        Cluster cluster = Cluster.builder().addContactPoint(args[0]).withPort(Integer.parseInt(args[1]))
                .withCredentials(args[2], args[3]).withoutMetrics().withoutJMXReporting().build();
        try {
            run(cluster, args[4]);
        } finally {
            cluster.close();
        }
    }

    private static void run(Cluster cluster, String file) throws Exception
    {
        Session session = null;
        for (int i = 0; session == null; i++) {
            try {
                session = cluster.connect();
            } catch (RuntimeException e) {
                if (i == 60)
                    throw e;
                Thread.sleep(1000);
            }
        }
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file)))
            if (!line.trim().startsWith("--"))
                text.append(line).append('\n');
        for (String statement : text.toString().split(";"))
            if (!statement.trim().isEmpty())
                session.execute(statement);
    }
}
