package com.jaltatia.asm.datamgr;

/**
 * Connection settings of the PostgreSQL databases (<code>asm</code>, <code>asmlocal</code>).
 * Each value comes from a system property, else an environment variable, else the default
 * (user/password asm/asm on 127.0.0.1, as the set-aside DMConstants name them):
 * <ul>
 * <li><code>asm.db.url.&lt;db&gt;</code> / <code>ASM_DB_URL_&lt;DB&gt;</code>: full JDBC URL of one database,
 * default <code>jdbc:postgresql://&lt;host&gt;/&lt;db&gt;</code></li>
 * <li><code>asm.db.host</code> / <code>ASM_DB_HOST</code>: host[:port], default 127.0.0.1</li>
 * <li><code>asm.db.user</code>, <code>asm.db.password</code>, <code>asm.db.retries</code> (2),
 * <code>asm.db.timeout</code> (10000 ms), <code>asm.db.poolsize</code> (5),
 * <code>asm.db.driver</code> (org.postgresql.Driver), env names likewise (ASM_DB_USER, ...)</li>
 * </ul>
 */
public class DatabaseConfig {

    private static final DatabaseConfig instance = new DatabaseConfig();

    public static DatabaseConfig getInstance() {
        return instance;
    }

    private static String setting(String name, String dflt) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name.toUpperCase().replace('.', '_'));
        }
        return value == null ? dflt : value;
    }

    public String getUrl(String database) {
        return setting("asm.db.url." + database,
            "jdbc:postgresql://" + setting("asm.db.host", "127.0.0.1") + "/" + database);
    }

    public String getUser() {
        return setting("asm.db.user", "asm");
    }

    public String getPassword() {
        return setting("asm.db.password", "asm");
    }

    public int getRetries() {
        return Integer.parseInt(setting("asm.db.retries", "2"));
    }

    public int getTimeout() {
        return Integer.parseInt(setting("asm.db.timeout", "10000"));
    }

    public int getPoolsize() {
        return Integer.parseInt(setting("asm.db.poolsize", "5"));
    }

    public String getDriver() {
        return setting("asm.db.driver", "org.postgresql.Driver");
    }
}
