package com.jaltatia.zephyr.platform.dm;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.BLDMEnumType;
import com.jaltatia.asm.datamgr.BusinessLogicDM;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AppSetPatternDAO;
import com.jaltatia.asm.datamgr.dao.AusCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.CsDomainDAO;
import com.jaltatia.asm.datamgr.objectapi.AppSetPattern;
import com.jaltatia.asm.datamgr.objectapi.AusCommProfile;
import com.jaltatia.asm.datamgr.objectapi.UserDomainAOR;
import com.jaltatia.collaboration.businessdata.api.AccessControlException;
import com.jaltatia.collaboration.businessdata.api.ClusterNotFoundException;
import com.jaltatia.collaboration.businessdata.api.InvalidAddressTypeException;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.collaboration.businessdata.api.NoServiceProfileFoundException;
import com.jaltatia.collaboration.businessdata.api.NoUserFoundException;
import com.jaltatia.collaboration.businessdata.api.ServiceNotFoundException;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.client.objects.UserStoreException;
import com.jaltatia.zephyr.encrypt.EncryptDecrypt;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusAttribute;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusClusterService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusTemplate;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusTemplateService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ChannelSversion;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ClusterDefaultAttribute;
import com.jaltatia.zephyr.platform.dal.api.objectapi.DefaultAttribute;
import com.jaltatia.zephyr.platform.dal.api.objectapi.DigitMapRow;
import com.jaltatia.zephyr.platform.dal.api.objectapi.NamedService;
import com.jaltatia.zephyr.platform.dao.AusAttributeDAO;
import com.jaltatia.zephyr.platform.dao.AusDigitMapRouterDAO;
import com.jaltatia.zephyr.platform.dao.AusExtJDBCDataSourceDAO;
import com.jaltatia.zephyr.platform.dao.AusExtJDBCProviderDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceActivityDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceLevelTLSVersionDAO;
import com.jaltatia.zephyr.platform.dao.AusServicePortsDataDAO;
import com.jaltatia.zephyr.platform.dao.AusServiceSdkDao;
import com.jaltatia.zephyr.platform.dao.AusTemplateDAO;
import com.jaltatia.zephyr.platform.dao.AusZangActivityDAO;
import com.jaltatia.zephyr.platform.dao.ChannelDAO;
import com.jaltatia.zephyr.platform.dao.ClusterAttributeDAO;
import com.jaltatia.zephyr.platform.dao.TMConfDataDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * AusPlatformServiceDM is the DM that creates DAOs of the Zephyr Services subsystem and resolves
 * service templates and attributes for users.
 */
public class AusPlatformServiceDM extends BusinessLogicDM {

    private final Logger log = AsmLogger.getLogger(AusPlatformServiceDM.class);

    public static final String USTORE_SOURCE = "ustore";

    private final static Long GLOBAL_SERVICE_ID = 1L;


    private static DMFactory factory;

    public static DMFactory getFactory() {
        // The factory is cached after the first call.
        if (factory == null) {
            factory = DMFactory.getInstance();
        }
        return factory;
    }

    public enum AusDM implements BLDMEnumType {

        CLUSTER_ATTRIBUTE_DAO(ClusterAttributeDAO.class),
        AUS_SERVICE_DAO(AusServiceDAO.class),
        AUS_COMMPROFILE_DAO(AusCommProfileDAO.class),
        AUS_ATTRIBUTE_DAO(AusAttributeDAO.class),
        AUS_TEMPLATE_DAO(AusTemplateDAO.class),
        CS_DOMAIN_DAO(CsDomainDAO.class),
        APP_SET_PATTERN_DAO(AppSetPatternDAO.class),
        CHANNEL_DAO(ChannelDAO.class),
        AUS_SERVICE_ACTIVITY(AusServiceActivityDAO.class),
        AUS_ZANG_ACTIVITY(AusZangActivityDAO.class),
        AUS_DIGITMAP_ROUTER_DAO(AusDigitMapRouterDAO.class),
        AUS_SERVICE_PORTS(AusServicePortsDataDAO.class),
        AUS_JDBC_PROVIDER(AusExtJDBCProviderDAO.class),
        AUS_JDBC_DATASOURCE(AusExtJDBCDataSourceDAO.class),
        TMCONFDATA_DAO(TMConfDataDAO.class),
        AUS_SERVICE_LVL_TLSVERSION(AusServiceLevelTLSVersionDAO.class);

        private final Class<? extends DataMgr> subDM;

        private AusDM(Class<? extends DataMgr> dm) {
            subDM = dm;
        }

        /**
         * The DataMgr is looked up through the factory on each call, not held by the enum
         * constant.
         */
        public DataMgr get() {
            return (DataMgr) getFactory().getDataMgr(subDM);
        }
    }

    ;

    @Override
    public EnumSet<? extends BLDMEnumType> getDMUsages() {
        return EnumSet.allOf(AusDM.class);
    }

    @Override
    public void init() {

        // General Status for Module is OKAY until un-okay resource is found
        Status status = Status.OKAY;

        // On the management server no DAO is checked and the status is left untouched.
        if (ZephyrDM.isMgmtServer()) {
            log.info("Skipping preload of DAOs on management server.");
            return;
        }

        // For Each DAO in enumerator : call okay() method.
        for (AusDM dm : AusDM.values()) {
            if (!dm.get().okay())
            {
                // One failed resource means there is a failure in DM initialization
                status = Status.FAIL;
                log.error("Failed to init: " + dm);
            }
        }
        setStatus(status);
    }

    public final AusServiceDAO getAusServiceDAO() {
        return getDataMgr(AusServiceDAO.class);
    }
    protected AusServiceSdkDao getAusServiceSdkDao() {
        return getDataMgr(AusServiceSdkDao.class);
    }

    protected ChannelDAO getChannelDAO() {
        return getDataMgr(ChannelDAO.class);
    }

    protected AusCommProfileDAO getAusCommProfileDAO() {
        return getDataMgr(AusCommProfileDAO.class);
    }

    protected AusTemplateDAO getAusTemplateDAO() {
        return getDataMgr(AusTemplateDAO.class);
    }

    protected AusAttributeDAO getAusAttributeDAO() {
        return getDataMgr(AusAttributeDAO.class);
    }

    protected CsDomainDAO getCsDomainDAO() {
        return getDataMgr(CsDomainDAO.class);
    }

    protected AppSetPatternDAO getAppSetPatternDAO() {
        return getDataMgr(AppSetPatternDAO.class);
    }

    protected PlatformServiceDM getPlatformServiceDM() {
        return getDataMgr(PlatformServiceDM.class);
    }

    public AusServiceActivityDAO getAusServiceActivityDAO() {
        return getDataMgr(AusServiceActivityDAO.class);
    }

    public AusZangActivityDAO getAusZangActivityDAO() {
        return getDataMgr(AusZangActivityDAO.class);
    }

    public AusServicePortsDataDAO getAusServicePortsDataDAO() {
        return getDataMgr(AusServicePortsDataDAO.class);
    }

    public AusDigitMapRouterDAO getAusDigitMapRouterDAO() {
        return getDataMgr(AusDigitMapRouterDAO.class);
    }

    public AusExtJDBCProviderDAO getAusExtJDBCProviderDAO() {
        return getDataMgr(AusExtJDBCProviderDAO.class);
    }

    public AusExtJDBCDataSourceDAO getAusExtJDBCDataSourceDAO() {
        return getDataMgr(AusExtJDBCDataSourceDAO.class);
    }

    public TMConfDataDAO getTMConfDataDAO() {
        return getDataMgr(TMConfDataDAO.class);
    }

    public AusServiceLevelTLSVersionDAO getAusServiceLevelTLSVersionDAO() {
        return getDataMgr(AusServiceLevelTLSVersionDAO.class);
    }

    protected ClusterAttributeDAO getClusterAttributeDao() {
        return getDataMgr(ClusterAttributeDAO.class);
    }

    /**
     * Retrieves the Attribute ONLY from the DRS based on the given parameters.
     *
     * @param uri
     * @param ausServiceId
     * @param attrKey
     * @return
     */
    public AusAttribute getDRSOnlyAttribute(final String uri, final Long ausServiceId, final String attrKey) {
        try {
            // Passing false selects DRS-only mode. A DRS or default lookup failure is logged and
            // turned into null.
            return getUStoreDRSAttribute(new UserDomainAOR(uri), ausServiceId, attrKey, false);
        } catch (UserStoreException e) {
            log.error("Caught unexpected exception for uri=" + uri + " ausServiceId=" + ausServiceId
                    + " attrKey=" + attrKey, e);
        }
        return null;
    }

    /**
     * Retrieves the Attribute ONLY from the DRS based on the given parameters.
     *
     * @param user
     * @param domain
     * @param ausServiceId
     * @param attrKey
     * @return
     */
    public AusAttribute getDRSOnlyAttribute(final String user, final String domain, final Long ausServiceId,
            final String attrKey) {
        try {
            // Passing false selects DRS-only mode. A DRS or default lookup failure is logged and
            // turned into null.
            return getUStoreDRSAttribute(new UserDomainAOR(user, domain), ausServiceId, attrKey, false);
        } catch (UserStoreException e) {
            log.error("Caught unexpected exception for user=" + user + " domain=" + domain + " ausServiceId="
                    + ausServiceId + " attrKey=" + attrKey, e);
        }
        return null;
    }

    /**
     * Retrieves the Attribute from the UStore or the DRS based
     * on the given parameters, in the above mentioned order.
     *
     * @param uri
     * @param ausServiceId
     * @param attrKey
     * @return
     * @throws UserStoreException
     */
    public AusAttribute getUStoreDRSAttribute(final String uri, final Long ausServiceId, final String attrKey)
            throws UserStoreException {
        // Passing null selects mixed mode. UStore failures fall through to the DRS, but DRS and
        // default failures are thrown.
        return getUStoreDRSAttribute(new UserDomainAOR(uri), ausServiceId, attrKey, null);
    }

    /**
     * Retrieves the Attribute from the UStore or the DRS based
     * on the given parameters, in the above mentioned order.
     *
     * @param user
     * @param domain
     * @param ausServiceId
     * @param attrKey
     * @return
     * @throws UserStoreException
     */
    @SMConsole(description = "Get the TemplateService-based Attribute based on the UStore first," +
            " then by the DRS if nothing was found.", parameterNames = { "user", "domain", "ausServiceId",
            "attrKey" })
    public AusAttribute getUStoreDRSAttribute(final String user, final String domain, final Long ausServiceId,
            final String attrKey)
            throws UserStoreException {
        // Passing null selects mixed mode. UStore failures fall through to the DRS, but DRS and
        // default failures are thrown.
        return getUStoreDRSAttribute(new UserDomainAOR(user, domain), ausServiceId, attrKey, null);
    }

    /**
     * Attempts to get the value of the attribute via User store and/or the DRS,
     * falling back to the default value of the attribute when the DRS has none.<br>
     *
     * @param aor
     * @param ausServiceId
     * @param attrKey
     * @param ustoreOnly   if true: only do UStore query or come back null. if false: don't do UStore, only use the DRS for attribute
     * checking. if null: mix'n'match UStore and then DRS
     *                     if possible.
     * @return the correctly retrieved AusAttribute; may be from ustore or the DRS based on values passed and the results of this method's call.
     * @throws UserStoreException
     */
    protected AusAttribute getUStoreDRSAttribute(final UserDomainAOR aor, final Long ausServiceId,
            final String attrKey, final Boolean ustoreOnly) throws UserStoreException {
        AusAttribute attribute = null;
        // Null comes back without any lookup when the user has no explicit or implicit template,
        // or when ausServiceId is null.
        final Long templateId = getTemplateIdByUser(aor.getUser(), aor.getDomain());
        if (templateId != null && ausServiceId != null) {
            final AusTemplateService ts = this.getAusServiceDAO().getTemplateServiceByIds(templateId, ausServiceId);
            if (ts == null) {
                //No template service with that service id and template id.
                return attribute;
            }
            String attrStr = null;

            if (ustoreOnly == null || ustoreOnly.equals(Boolean.TRUE)) {
                try {
                    attrStr = getPlatformServiceDM().getUserStoreData(aor, attrKey);
                    if (attrStr != null) {
                        // A UStore value has no DRS row, so it is wrapped with id 0 plus the
                        // template service's template and service version ids.
                        attribute =
                                new AusAttribute(Long.valueOf(0), attrKey, attrStr, ts.getTemplateId(),
                                        ts.getServiceId(), null, null);
                    }
                } catch (UserStoreException e) {
                    log.warn("getUStoreDRSAttribute: Unable to get UStore based attribute."
                            + (ustoreOnly == null ? " Trying DRS." : " Rethrowing back to laying exception to "
                            + "calling code."));
                    // This block only runs when ustoreOnly is null or TRUE, so non-null here means
                    // UStore-only mode and the failure is rethrown. In mixed mode it is swallowed
                    // so the DRS can still answer.
                    if (ustoreOnly != null) {
                        throw e;
                    }
                }
            }
            // A UStore hit stops the search. In UStore-only mode a miss ends here with null.
            if (attribute == null && (ustoreOnly == null || ustoreOnly.equals(Boolean.FALSE))) {
                final Long serviceId;
                try {
                    // The template service holds a service version id, but DRS attributes and
                    // defaults are keyed by the service id it maps to, so this conversion must run
                    // before either lookup. A failure here always surfaces as a
                    // UserStoreException.
                    serviceId = this.getAusServiceDAO().getServiceIdFromServiceVersionId(ts.getServiceId());
                } catch (Exception e) {
                    if (log.isFineEnabled()) {
                        log.fine("no service ID found for service:" + ts.getServiceId());

                    }
                    throw new UserStoreException(e.getMessage(), e);
                }
                attribute = this.getAusAttributeDAO().getAusAttribute(ts.getTemplateId(), serviceId, attrKey);
                if (attribute == null) {
                    try {
                        // See if we can fall back to the default value in the system
                        final String defaultValue = getDefaultAttributeValue(attrKey, serviceId);
                        // The fallback default is wrapped with the template service's version id
                        // as its id. No DRS row exists for it.
                        return new AusAttribute(ts.getServiceId(), attrKey, defaultValue, ts.getTemplateId(),
                                ts.getServiceId(), null, null);
                    } catch (Exception e) {
                        // no default attribute either, wrap the failure in a UserStoreException
                        throw new UserStoreException(e.getMessage(), e);
                    }
                }
            }
            if (log.isFinerEnabled()) {
                log.finer("getUStoreDRSAttribute: Using aorUri=" + aor.getUri() + ", svcId=" + ausServiceId
                        + ", attrKey=" + attrKey + " src=" + ustoreOnly + ", found: " + attribute);
            }
        }
        return attribute;
    }

    /**
     * Retrieves AusCommProfile which has fields such as channel , user identifier and template Id
     *
     * @return
     */
    public AusCommProfile getUserTemplate(String user, String domain) {
        Long setId = getPlatformServiceDM().getCommProfileSetId(user, domain);
        return getAusCommProfileDAO().getAusCommProfileBySetId(setId);
    }

    /**
     * Retrieves AusCommProfile which has fields such as channel , user identifier and template Id
     *
     * @return
     */
    public AusCommProfile getUserTemplate(String user, String domain, AddressType addressType) {
        Long setId = getPlatformServiceDM().getCommProfileSetId(user, domain, addressType);
        return getAusCommProfileDAO().getAusCommProfileBySetId(setId);
    }

    /**
     * Retrieve AusTemplate for given user and channel.
     *
     * @return
     */
    @SMConsole(description = "Get the AusTemplate for given user and channel ", parameterNames = { "user",
            "domain" })
    public AusTemplate getTemplateForUser(String user, String domain) {
        Long setId = getPlatformServiceDM().getCommProfileSetId(user, domain);
        final AusCommProfile ausCommProfile = getAusCommProfileDAO().getAusCommProfileBySetId(setId);
        // This returns null both when the user has no comm profile and when the profile carries no
        // template.
        if ((ausCommProfile != null) && (ausCommProfile.getTemplateId() != null)) {
            return getAusTemplateDAO().getTemplate(ausCommProfile.getTemplateId());
        }
        return null;
    }

    /**
     * Retrieves templateID either explicitly assigned to user, or be implicitly assigned based on configured regex pattern.
     *
     * @return templateId influent explicit or implicit assignment. null if there is no explicit assignment or user does not
     * match any pattern;
     */
    public Long getTemplateIdByUser(String user, String domain) {
        final AusCommProfile ausCommProfile = getUserTemplate(user, domain);
        Long templateId = null;
        if (ausCommProfile == null) {
            // Implicit assignment here matches only the user part against the digit map. The
            // domain plays no part.
            final DigitMapRow digitMapRow = getAusDigitMapRouterDAO().findTemplateForMatchedPattern(user);
            if (digitMapRow != null) {
                templateId = digitMapRow.getTemplateId();
                if (log.isFinestEnabled()) {
                    log.finest("getTemplateIdByUser: Implicit user " + user + " has templated id:" + templateId);
                }
            } else {
                // No pattern match, set to null
                if (log.isFinestEnabled()) {
                    log.finest("getTemplateIdByUser: Implicit user " + user + " does not match any implicit "
                            + "pattern");
                }
            }
        } else {
            templateId = ausCommProfile.getTemplateId();
            if (log.isFinerEnabled()) {
                log.finer("getTemplateIdByUser: Explicit template ID for (" + user + "," + domain + ")="
                        + templateId);
            }
        }

        return templateId;
    }

    /**
     * Retrieves templateID either explicitly assigned to user, or be implicitly assigned based on configured regex pattern.
     *
     * @return templateId influent explicit or implicit assignment. null if there is no explicit assignment or user does not
     * match any pattern;
     */
    public Long getTemplateIdByUser(String user, String domain, AddressType addressType) {
        AusCommProfile ausCommProfile = null;
        Long templateId = null;

        ausCommProfile = getUserTemplate(user, domain, addressType);
        if (ausCommProfile == null) {
            // Implicit assignment for a typed address goes through the user's domain and its app
            // set patterns. There is no digit map fallback, and an unknown domain yields null.
            final Long csDomainId = getCsDomainDAO().getCsDomainId(domain);
            if (csDomainId != null) {
                final AppSetPattern pattern = getAppSetPatternDAO().getAppSetPattern(csDomainId, user);
                if (pattern != null) {
                    templateId = pattern.getTemplateId();
                    if (log.isFinerEnabled()) {
                        log.finer("getTemplateIdByUser: Implicit template ID for (" + user + "," + domain + ")="
                                + templateId);
                    }
                } else {
                    // No pattern match, set to null
                    if (log.isFineEnabled()) {
                        log.fine("getTemplateIdByUser: No match found for user=" + user + " domain=" + domain);
                    }
                }
            }
        } else {
            templateId = ausCommProfile.getTemplateId();
            if (log.isFinerEnabled()) {
                log.finer("getTemplateIdByUser: Explicit template ID for (" + user + "," + domain + ")="
                        + templateId);
            }
        }

        return templateId;
    }

    /**
     * Retrieves templateID either explicitly assigned to user, or be implicitly assigned based on configured regex pattern.
     * If no explicit or implicit assignment found, try the digit map patterns
     *
     * @return templateId influent explicit or implicit assignment. null if there is no explicit assignment or user does not
     * match any pattern;
     */
    @SMConsole(description = "Get either explicit or implicit service template for user. If domain is not present," +
            " default SIP domain from cluster attribute will be used ", parameterNames = "user")
    public Long getTemplateIdByUser(String user) {
        // This tries up to three lookups. An input with "@" is split into user and domain. A bare
        // user takes the domain from the SIPDefaultDomain cluster attribute, so user 1000 with
        // that attribute set to d.example looks up (1000, d.example). A blank or missing attribute
        // skips this step.
        Long templateId = null;
        // First check the string with the @ which means it has a domain
        if (user.contains("@")) {
            final UserDomainAOR aor = new UserDomainAOR(user);
            templateId = getTemplateIdByUser(aor.getUser(), aor.getDomain());
        } else {
            // No domain specified, use configurable default SIP domain from cluster attribute to fill in data
            try {
                final String defaultDomain =
                        getClusterAttributeDao().getClusterAttribute("SIPDefaultDomain");
                if (StringUtils.isNotBlank(defaultDomain)) {
                    templateId = getTemplateIdByUser(user, defaultDomain);
                }
            } catch (NoAttributeFoundException e) {
                log.fine("getTemplateIdByUser() No cluster attribute found for SIPDefaultDomain ", e);
            }
        }
        // The two-argument lookup already tries the digit map with the user part only. This last
        // attempt matches the whole input string, including any "@domain".
        if (templateId == null) {
            final DigitMapRow digitMapRow = getAusDigitMapRouterDAO().findTemplateForMatchedPattern(user);
            if (digitMapRow != null) {
                templateId = digitMapRow.getTemplateId();
            }
        }
        return templateId;
    }

    /**
     * Find the first NamedService whose handle pattern matches this user, in the order the NamedServices
     * are returned by the DAO.
     *
     * @param targetUser
     * @param targetDomain
     * @return null if there are no matching NamedServices for this user.
     */
    @SMConsole(description = "Find the first NamedService for this user by rank.", parameterNames = { "targetUser",
            "targetDomain" })
    public NamedService getNamedServiceByRank(String targetUser, String targetDomain) {

        // Handle patterns are matched against "user@domain", so they must allow for the domain
        // part.
        String userHandle  = targetUser + "@" + targetDomain;

        final List<NamedService> namedServiceList = getAusServiceDAO().getAllNamedServices();
        return getNamedServiceBasedOnRegexMatch(namedServiceList, userHandle);
    }

    /**
     *
     * Get NamedService based on regex pattern
     * @param namedServiceList
     * @param userHandle
     * @return namedService
     */
    private NamedService getNamedServiceBasedOnRegexMatch(List<NamedService> namedServiceList, String userHandle) {

        // The list order from the DAO is the rank. The first match wins and later matches are
        // never tested.
        for (NamedService namedService: namedServiceList) {
            if (regexMatch(namedService, userHandle) ) {
                return namedService;
            }
        }
        return null;
    }

    /**
     * Find Regex match of sipString with patterns associated with this NamedService
     *
     * @param namedService
     * @param userHandle
     * @return
     */
    private boolean regexMatch(NamedService namedService, String userHandle) {

        String regex = namedService.getHandlePattern();
        try {
            // The pattern is compiled again on every call for every NamedService checked.
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(userHandle);
            if (log.isFineEnabled()) {
                log.fine("regexMatch sipString " + userHandle);
                log.fine("regexMatch pattern " + pattern);
                log.fine("regexMatch matcher " + matcher);
            }
            // find() accepts a match anywhere in the handle. A pattern without anchors matches any
            // handle that contains it.
            if (matcher.find()) {
                return true;
            }
        } catch (PatternSyntaxException e) {
            log.error("regexMatch error=" + e, e);
            return false;
        }
        return false;
    }


    /**
     * Retrieve the service Id for the service name given
     *
     * @param serviceName
     * @return serviceid
     */
    public Long getServiceIdByServiceName(final String serviceName) {
        // A null name never reaches the DAO.
        if (serviceName == null) {
            log.fine("ServiceName is null");
            return null;
        } else {
            return getAusServiceDAO().getServiceIDByServiceName(serviceName);
        }
    }

    /**
     * get value of an attribute for the given user based on the following hierarchy
     * 1. template level configured value
     * 2. cluster override
     * 3. default value of the service
     * throw NoAttributeFoundException if no value is found
     *
     * @return value of the given attribute
     */
    @SMConsole(description = "Gets the value of the attribute for the given user. Args:(userHandle, serviceName, "
            + "attributeName)")
    public String getServiceAttribute(String userHandle, String serviceName, String attrName)
            throws NoUserFoundException, ServiceNotFoundException, NoServiceProfileFoundException,
            NoAttributeFoundException {

        // The service is resolved before the null-user check, so an unknown service is reported
        // even when userHandle is null.
        final Long serviceID = this.getServiceIdByServiceName(serviceName);
        if (serviceID == null) {
            throw new ServiceNotFoundException("New service ID found for service:" + serviceName);
        }
        if (userHandle == null) {
            throw new NoUserFoundException("user handle is null");
        }
        final UserDomainAOR aor = new UserDomainAOR(userHandle);
        Long templateId = null;

        // The template comes from the explicit comm profile, or failing that from the digit map on
        // the user part.
        templateId = this.getTemplateIdByUser(aor.getUser(), aor.getDomain());
        if (templateId == null) {
            throw new NoServiceProfileFoundException("Can't find service profile for user:" + userHandle
                    + " please make sure the user is assigned with a valid template");

        }
        if (log.isFinerEnabled()) {
            log.finer("TemplateId:" + templateId + " serviceID:" + serviceID + " attrName:" + attrName);
        }
        // A value configured on the template wins. Otherwise the default chain applies, which
        // throws NoAttributeFoundException when nothing is defined. An encrypted attribute throws
        // UnsupportedOperationException instead.
        final AusAttribute attr = this.getAusAttributeDAO().getAusAttribute(templateId, serviceID, attrName);
        if (attr == null) {
            // get default value
            if (log.isFinerEnabled()) {
                log.finer("not found, try default.");
            }
            return (getDefaultAttributeValue(attrName, serviceID));

        } else {
            if (log.isFineEnabled()) {
                log.fine("getServiceAttribute: Found attribute:" + attr);
            }
            return attr.getValue();
        }
    }

    /**
     * get value of an attribute of the given service for the given user and address type.  If it cannot get
     * the attribute, throw NoAttributeFoundException
     *
     * @return value of the given attribute
     */
    @SMConsole(description = "Gets the value of the attribute for the given user and addressType. Args:"
            + "(userHandle, addressType, serviceName, attributeName)")
    public String getServiceAttribute(final String userHandle, final AddressType addressType,
                                      final String serviceName, final String attrName)
            throws NoUserFoundException, ServiceNotFoundException, NoServiceProfileFoundException,
            NoAttributeFoundException, InvalidAddressTypeException {

        final Long serviceID = this.getServiceIdByServiceName(serviceName);
        if (serviceID == null) {
            throw new ServiceNotFoundException("New service ID found for service:" + serviceName);
        }
        if (userHandle == null) {
            throw new NoUserFoundException("user handle is null");
        }
        if (addressType == null) {
            throw new InvalidAddressTypeException("addres type is null");
        }
        final UserDomainAOR aor = new UserDomainAOR(userHandle);
        Long templateId = null;
        // The typed lookup resolves implicit templates through app set patterns, not the digit
        // map.
        templateId = this.getTemplateIdByUser(aor.getUser(), aor.getDomain(), addressType);
        if (templateId == null) {
            throw new NoServiceProfileFoundException("Can't find service profile for user:" + userHandle
                    + " please make sure the user is assigned with a valid template");

        }
        if (log.isFinerEnabled()) {
            log.finer("TemplateId:" + templateId + " serviceID:" + serviceID + " attrName:" + attrName);
        }
        final AusAttribute attr = this.getAusAttributeDAO().getAusAttribute(templateId, serviceID, attrName);
        if (attr == null) {
            // get default value
            if (log.isFinerEnabled()) {
                log.finer("not found, try default.");
            }
            return (getDefaultAttributeValue(attrName, serviceID));

        } else {
            if (log.isFineEnabled()) {
                log.fine("getServiceAttribute: Found attribute:" + attr);
            }
            return attr.getValue();
        }
    }

    /**
     * Precedence is cluster override, then enterprise default, then factory default. A cluster
     * override row is returned as stored, even a null value, without falling back to the defaults.
     * Encrypted attributes are refused with an unchecked exception, which only some callers catch.
     */
    private String getDefaultAttributeValue(String attrName, Long serviceID) throws NoAttributeFoundException {
        if (this.getAusServiceDAO().isEncryptedAttribute(serviceID, attrName)) {
            throw new UnsupportedOperationException(
                    this.getClass() + ":Attribute name:" + attrName + " for service:" + serviceID
                            + " is Encrypted. Please call different method for retrieving encrypted attributes");
        } else {
            final ClusterDefaultAttribute clusterDefaultAttr =
                    getAusServiceDAO().getClusterDefaultAttribute(serviceID, attrName);
            if (clusterDefaultAttr == null) {
                final DefaultAttribute defaultAttr =
                        getAusServiceDAO().getDefaultAttribute(serviceID, attrName);

                if (defaultAttr == null) {
                    throw new NoAttributeFoundException("No AusAttribute returned;  serviceId=" + serviceID
                            + " attributeName=" + attrName);
                }
                if (defaultAttr.getDefaultEnterpriseValue() != null) {
                    return defaultAttr.getDefaultEnterpriseValue();
                }
                return defaultAttr.getDefaultFactoryValue();
            } else {
                return clusterDefaultAttr.getClusterOverrideValue();
            }
        }
    }

    /**
     * This uses the same precedence as getDefaultAttributeValue but reads the encrypted attribute
     * tables. The value is returned without decrypting it here.
     */
    private String getDefaultEncryptedAttributeValue(String attrName, Long serviceID)
            throws NoAttributeFoundException {
        final ClusterDefaultAttribute clusterDefaultAttr =
                getAusServiceDAO().getClusterDefaultEncryptedAttribute(serviceID, attrName);
        if (clusterDefaultAttr == null) {
            final DefaultAttribute defaultAttr =
                    getAusServiceDAO().getDefaultEncryptedAttribute(serviceID, attrName);
            if (defaultAttr == null) {
                throw new NoAttributeFoundException("No AusAttribute returned;  serviceId=" + serviceID
                        + " attributeName=" + attrName);
            }
            if (defaultAttr.getDefaultEnterpriseValue() != null) {
                return defaultAttr.getDefaultEnterpriseValue();
            }
            return defaultAttr.getDefaultFactoryValue();
        } else {
            return clusterDefaultAttr.getClusterOverrideValue();
        }
    }

    /*
     * get the list of attributes of a service
     */
    public List<String> getServiceAttributeList(String serviceName) throws ServiceNotFoundException {
        final Long serviceID = this.getServiceIdByServiceName(serviceName);
        if (serviceID == null) {
            throw new ServiceNotFoundException("No Service ID found for service name:" + serviceName);
        } else {
            return this.getAusServiceDAO().getServiceAttributeList(serviceID);
        }
    }

    /*
     * get the value of a global attribute
     */
    public String getGlobalAttribute(String attrName) {
        String value = null;
        // This is consulted first. The defaults are read under the global service id 1.
        final AusAttribute attr = this.getAusAttributeDAO().getAusGlobalAttributeValue(attrName);
        if (attr == null) {
            // not configured, read from default
            if (log.isFineEnabled()) {
                log.fine("No configured global attribute found for:" + attrName);

            }
            try {
                value = getDefaultAttributeValue(attrName, GLOBAL_SERVICE_ID);
            } catch (final Exception e) {
                if (log.isFineEnabled()) {
                    log.fine("Global attribute:" + attrName + "not defined.");
                }
            }
        } else {
            value = attr.getValue();
        }
        if (log.isFineEnabled()) {
            log.fine("found global attribute:" + attrName + "value:" + value);

        }
        return value;
    }

    /**
     * @return All the attributes that are global and configured by Admin
     */
    public List<String> getGlobalAttributeList() {
        return getAusServiceDAO().getGlobalAttributeList();
    }

    /**
     * get default value of an attribute of the given service
     *
     * @return value of the given attribute
     */
    @SMConsole(description = "Get the default value of the attribute. Args:(serviceName, attributeName)")
    public String getServiceAttribute(String serviceName, String attrName) throws NoAttributeFoundException {
        // An unknown service gives null here rather than an exception. A known service with no
        // value still throws NoAttributeFoundException.
        final Long serviceID = this.getServiceIdByServiceName(serviceName);
        if (serviceID == null) {
            if (log.isFineEnabled()) {
                log.fine("Service ID not found:" + serviceName);
            }
            return (null);
        } else {
            return (getDefaultAttributeValue(attrName, serviceID));
        }
    }

    /**
     * get Trust Status for a given service
     *
     * @param serviceName
     * @param serviceVersion
     * @return
     */
    @SMConsole(description = "Get Trust Status of a service.")
    public Boolean getServiceTrustStatus(String serviceName, String serviceVersion) throws ServiceNotFoundException {

        Boolean trustStatus = null;
        try {

            AusService serviceFromCache = null;
            final List<AusService> serviceVersionList = getAusServiceDAO().getServicesByServiceName(serviceName);

            for (AusService ausService : serviceVersionList) {
                // The version is compared ignoring case, and the first matching version wins.
                if (ausService.getVersion().equalsIgnoreCase(serviceVersion)) {
                    serviceFromCache = ausService;
                    break;
                }
            }

            if (serviceFromCache == null) {
                throw new ServiceNotFoundException(
                        "No Service found with name = " + serviceName + " , version = " + serviceVersion);
            } else {

                trustStatus = serviceFromCache.getTrustStatus();
            }


        } catch (Exception e) {
            if (log.isFineEnabled()) {
                log.fine("Service not found:" + serviceName);
            }
        }
        // A service that is found but has a null trust status is reported as not found as well.
        if (trustStatus == null) {
            throw new ServiceNotFoundException(
                    "No Service found with name = " + serviceName + " , version = " + serviceVersion);
        }

        return trustStatus;
    }

    /**
     * get default value of an encrypted attribute of the given service
     *
     * @return value of the given attribute
     */
    public String getEncryptedServiceAttribute(String serviceName, String attrName)
            throws NoAttributeFoundException {
        // An unknown service gives null. Otherwise the encrypted default chain applies.
        final Long serviceID = this.getServiceIdByServiceName(serviceName);
        if (serviceID == null) {
            if (log.isFineEnabled()) {
                log.fine("Service ID not found:" + serviceName);
            }
            return (null);
        } else {
            return (getDefaultEncryptedAttributeValue(attrName, serviceID));
        }
    }

    /**
     * get preferred service for channel
     *
     * @param channel
     * @return
     */
    @SMConsole(description = "Get Id of preferred service for channel ", parameterNames = "channel")
    public Long getIdOfPrefServiceForChannel(String channel) {
        ChannelSversion channelSversion = getChannelDAO().getPrefSversionForChannel(channel);
        // Null means no preferred service version is configured for the channel.
        return channelSversion != null ? channelSversion.getServiceId() : null;
    }

    /**
     * Retrieve ChannelSversion for given user and channel.
     *
     * @param user
     * @param channel
     * @return
     */
    @SMConsole(description = "Get the ChannelSversion for given user and channel ", parameterNames =
    { "user", "channel" })
    public ChannelSversion getChannelForUser(String user, String channel) {
        ChannelSversion rtChannelSversion = null;
        Map<Long, ChannelSversion> sversionsForChannel = getChannelDAO().getAllServicesPerChannel(channel);

        if ((sversionsForChannel != null) && !sversionsForChannel.isEmpty()) {
            Iterator<ChannelSversion> it = sversionsForChannel.values().iterator();
            rtChannelSversion = it.next();
            // With one service version on the channel, it is returned without consulting the
            // user's template at all.
            if (sversionsForChannel.size() == 1) { // only one service configured for channel
                return rtChannelSversion;
            }
            // This uses the single-argument lookup, so a user without "@" gets the default SIP
            // domain and the digit map fallbacks.
            Long templateId = getTemplateIdByUser(user);
            if (templateId == null) { // No template found
                return null;
            }
            List<AusService> servicesPerSP = getAusServiceDAO().getAllServices(templateId);
            // This keeps only the channel's service versions that the user's template also
            // contains, matched by service id. For example, if the channel has 3 versions and the
            // template holds 2 of them, the preferred one decides below.
            List<ChannelSversion> sversionInTempalteAndChannel = new ArrayList<>();
            for (AusService service : servicesPerSP) {
                if (sversionsForChannel.containsKey(service.getId())) {
                    sversionInTempalteAndChannel.add(sversionsForChannel.get(service.getId()));
                }
            }

            // Zero overlaps give null. One overlap wins outright. Several overlaps are settled by
            // the channel's preferred service, and if that is not among them the result is null.
            switch (sversionInTempalteAndChannel.size()) {
            case 0:
                return null;
            case 1:
                return sversionInTempalteAndChannel.get(0);
            default:
                Long prefServiceId = getIdOfPrefServiceForChannel(channel);
                for (ChannelSversion channelSversion : sversionInTempalteAndChannel) {
                    if (channelSversion.getServiceId().equals(prefServiceId)) {
                        return channelSversion;
                    }
                }
                return null;
            }
        } else {
            log.info("No service version found for channel:" + channel);
        }
        return null;
    }

    /**
     * get preferred service version of channel
     *
     * @param channel
     * @return
     */
    public ChannelSversion getPrefSversionForChannel(String channel) {
        return getChannelDAO().getPrefSversionForChannel(channel);
    }


    /**
     * Find all AusService versions that might match this service and can be statically determined with the information
     * provided.
     *
     * @param serviceName
     * @return A List of AusService entries.
     */
    public List<AusService> getAllServicesByServiceName(String serviceName) {
        return getAusServiceDAO().getAllServicesByServiceName(serviceName);
    }


    /**
     * get SDK version of application name
     *
     * @param applicationName
     * @return
     */
    public String getSdkVersionByApplicationName(String applicationName) {
        return getAusServiceSdkDao().getSdkVersionByApplicationName(applicationName);
    }


    /**
     * Get All Service
     *
     * @return
     */
    public Collection<AusService> getAllServices() {
        return getAusServiceDAO().getAllAusServicesMap().values();
    }

    /**
     * Given a cluster name, service name and attribute name, searches for the cluster overridden value of
     * the attribute on the given cluster.<br>
     * If the attribute is not cluster overridden on the given cluster, the global value for the attribute is returned.
     *
     * @param clusterName
     * @param serviceName
     * @param attributeName
     * @throws AccessControlException
     */
    @SMConsole(description = "Given a cluster name, service name and attribute name, find cluster overridden value of"
            + " attribute ", parameterNames = { "clusterName", "serviceName", "attributeName" })
    public String getServiceAttributeOnCluster(String clusterName, String serviceName, String attributeName)
            throws ClusterNotFoundException, ServiceNotFoundException, NoAttributeFoundException,
            AccessControlException {
        String attributeValue = null;

        final Long clusterId = getClusterAttributeDao().getClusterIDByClusterName(clusterName);
        if (clusterId == null) {
            throw new ClusterNotFoundException(clusterName);
        } else {
            final Long serviceId = getServiceIdByServiceName(serviceName);
            if (serviceId == null) {
                throw new ServiceNotFoundException(serviceName);
            }
            // The cluster and service are validated before the attribute name, so their exceptions
            // take priority.
            if (attributeName == null) {
                throw new NoAttributeFoundException("Attribute name should not be null");
            }

            // Get cluster overridden value of attribute for given service on given cluster
            attributeValue =
                    getAusServiceDAO().getClusterOverrideValueOfAttribute(clusterName, serviceName, attributeName);
            // If attribute is not found then return global scope if exists
            if (attributeValue == null) {
                if (!isServiceInstalledonCluster(serviceId, clusterId)) {
                    throw new ServiceNotFoundException(serviceName);
                }
                // The global scope value skips cluster overrides and reads the enterprise default,
                // then the factory default.
                attributeValue = getGlobalScopeValueOfAttribute(serviceId, attributeName);
            }
            // Decrypting the encrypted value
            if (getAusServiceDAO().isEncryptedAttribute(serviceId, attributeName)) {
                attributeValue = EncryptDecrypt.decrypt(attributeValue, serviceName);
            }
        }

        return attributeValue;
    }


    /**
     * Given a service name and attribute name gets global value configured for that
     * attribute
     *
     * @param serviceID
     * @param attrName
     * @throws NoAttributeFoundException
     */
    private String getGlobalScopeValueOfAttribute(final Long serviceID, final String attrName)
            throws NoAttributeFoundException {
        String attributeValue = null;


        final DefaultAttribute defaultAttr = getAusServiceDAO().getDefaultAttribute(serviceID, attrName);
        if (defaultAttr == null) {
            throw new NoAttributeFoundException("No AusAttribute returned;  serviceId=" + serviceID
                    + " attributeName=" + attrName);
        }
        if (defaultAttr.getDefaultEnterpriseValue() != null) {
            attributeValue = defaultAttr.getDefaultEnterpriseValue();
        } else {
            attributeValue = defaultAttr.getDefaultFactoryValue();
        }

        return attributeValue;
    }


    /**
     * Given the service id and cluster id checks, whether a service is installed on the cluster
     *
     * @param serviceId
     * @param clusterId
     * @return true/false
     */
    private boolean isServiceInstalledonCluster(final Long serviceId, final Long clusterId) {
        // If the service is not installed on cluster then return value does not exist
        final boolean isServiceInstalled = false;

        // Get the map of services installed on given cluster from AusServiceDAO
        final Map<String, AusClusterService> installedServicesMap =
                getAusServiceDAO().getClusterIdToServiceMap().get(clusterId);

        // Iterating over the map to check whether given service is installed or not
        for (final Map.Entry<String, AusClusterService> appName : installedServicesMap.entrySet()) {
            final Long serviceIdFromMap = appName.getValue().getServiceId();
            if (serviceIdFromMap.equals(serviceId)) {
                // The service is installed on the cluster
                return true;
            }
        }

        return isServiceInstalled;
    }

}
