package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * UserAuthorizationDetails represents requisite information pertaining to an
 * authenticated user.
 */
public final class UserAuthorizationDetails {

    /**
     * The class is final, but these fields can change through the setters, so one shared instance
     * can be altered by any holder.
     */
    private String loginName;
    private String dn;
    private String dataSource;

    /**
     * The values are stored as passed, and nulls are accepted.
     */
    public UserAuthorizationDetails(final String loginName, final String dn, final String dataSource) {
        this.loginName = loginName;
        this.dn = dn;
        this.dataSource = dataSource;
    }

    /**
     * @return the loginName
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @param loginName
     *            the loginName to set
     */
    public void setLoginName(final String loginName) {
        this.loginName = loginName;
    }

    /**
     * @return the dn
     */
    public String getDn() {
        return dn;
    }

    /**
     * @param dn
     *            the dn to set
     */
    public void setDn(final String dn) {
        this.dn = dn;
    }

    /**
     * @return the dataSource
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * @param dataSource
     *            the dataSource to set
     */
    public void setDataSource(final String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        // All three values are printed, and a null value appears as the text "null".
        return "UserAuthorizationDetails: [ Login Name: " + loginName + ", " + "DN: " + dn + "Datasource: "
                + dataSource + " ]";
    }

}
