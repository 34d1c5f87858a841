/*
 * Immutable holder for the settings of one LDAP data source connection: host, port, SSL flag, bind
 * principal and password, base DN, search filter, the user schema attribute, and whether deletions
 * are allowed. The constructor sets every field once and the class has no setters, so a changed
 * setting needs a new instance. toString prints all settings except the password.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class LdapConfig {
    private final String datasourceName;

    private final String ldapUserSchemaAttribute;

    private final String host;

    private final boolean allowDeletions;

    private final String baseDN;

    private final String searchFilter;

    private final String password;

    private final int port;

    private final String principal;

    private final boolean useSSL;

    /**
     * The parameter order differs from the field order: port comes after searchFilter, and
     * password is last. Callers must follow this signature. Several String parameters sit side by
     * side, such as datasourceName, ldapUserSchemaAttribute and host, or baseDN and searchFilter,
     * so swapping two of them still compiles.
     */
    public LdapConfig(final String datasourceName, final String ldapUserSchemaAttribute, final String host,
            final boolean allowDeletions, final String baseDN, final String searchFilter, final int port,
            final String principal, final boolean useSSL, final String password) {

        this.datasourceName = datasourceName;
        this.ldapUserSchemaAttribute = ldapUserSchemaAttribute;
        this.host = host;
        this.allowDeletions = allowDeletions;
        this.baseDN = baseDN;
        this.searchFilter = searchFilter;
        this.port = port;
        this.principal = principal;
        this.useSSL = useSSL;
        this.password = password;
    }

    public final String getDatasourceName() {
        return datasourceName;
    }

    public final String getLdapUserSchemaAttribute() {
        return ldapUserSchemaAttribute;
    }

    public final String getHost() {
        return host;
    }

    public final boolean isAllowDeletions() {
        return allowDeletions;
    }

    public final String getBaseDN() {
        return baseDN;
    }

    public final String getSearchFilter() {
        return searchFilter;
    }

    public final String getPassword() {
        return password;
    }

    public final int getPort() {
        return port;
    }

    public final String getPrincipal() {
        return principal;
    }

    public final boolean isUseSSL() {
        return useSSL;
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // The password is replaced by a fixed mask, so this text can be logged without exposing
        // the password value. Every other field prints as stored, including nulls.
        builder.append("LdapConfig [datasourceName=").append(datasourceName).append(", ldapUserSchemaAttribute=")
                .append(ldapUserSchemaAttribute).append(", host=").append(host).append(", allowDeletions=")
                .append(allowDeletions).append(", baseDN=").append(baseDN).append(", searchFilter=")
                .append(searchFilter).append(", password=******").append(", port=").append(port)
                .append(", principal=").append(principal).append(", useSSL=").append(useSSL).append("]");
        return builder.toString();
    }

}
