/*
 * Maps data access object classes to the GUI pages that show their data, so a DAO instance can be
 * turned into a readable page list. Each constant pairs one DAO class with one or more pages. get
 * finds the constant for an object by its exact runtime class, and getGuiPages joins that
 * constant's pages with commas. UNKNOWN, which has no DAO class, is returned when nothing matches.
 */
package com.jaltatia.asm.datamgr;

import com.jaltatia.asm.core.GUIPages;
import com.jaltatia.asm.datamgr.dao.AppSetDAO;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.DigitMapRouterDAO;
import com.jaltatia.asm.datamgr.dao.EntityLinkTableDAO;
import com.jaltatia.asm.datamgr.dao.EventDAO;
import com.jaltatia.asm.datamgr.dao.HostNameDAO;
import com.jaltatia.asm.datamgr.dao.LocationDAO;
import com.jaltatia.asm.datamgr.dao.RoutePolicyDAO;
import com.jaltatia.asm.datamgr.dao.SIPDomainDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.dao.TimeDAO;
import com.jaltatia.asm.datamgr.dao.UserCommunityDAO;

public enum DAOClassToGUIPageEnum {
    APP_SET(AppSetDAO.class, GUIPages.USER_MGMT, GUIPages.APPLICATION_SET),
    ASM_INSTANCE(AsmInstanceDAO.class, GUIPages.ASM_INSTANCES, GUIPages.SIP_ENTITIES),
    DIGITMAP_ROUTER(DigitMapRouterDAO.class, GUIPages.DIAL_PATTERNS),
    ENTITY_LINK(EntityLinkTableDAO.class, GUIPages.ENTITY_LINKS),
    EVENT(EventDAO.class, GUIPages.EVENTING),
    HOST_NAME(HostNameDAO.class, GUIPages.HOST_NAMES),
    LOCATION(LocationDAO.class, GUIPages.LOCATIONS),
    ROUTE_POLICY(RoutePolicyDAO.class, GUIPages.ROUTING_POLICIES),
    SIP_DOMAIN(SIPDomainDAO.class, GUIPages.SIP_DOMAINS),
    SIP_ENTITY(SIPEntityDAO.class, GUIPages.SIP_ENTITIES),
    TIME(TimeDAO.class, GUIPages.TIME_RANGES),
    USER_COMM(UserCommunityDAO.class, GUIPages.USER_MGMT, GUIPages.USER_COMMUNITY),
    /**
     * A single null binds to daoClass, so this constant gets an empty varargs page array.
     */
    UNKNOWN(null);

    private Class<?> daoClass;
    private GUIPages [] guiPages;

    private DAOClassToGUIPageEnum(Class<? extends DataAccessObject> daoClass, GUIPages...guiPages) {
        this.daoClass = daoClass;
        this.guiPages = guiPages;
        // Only an explicit null array reaches this branch, which puts a single UNKNOWN_PAGE entry
        // in its place.
        if(this.guiPages == null) {
            this.guiPages = new GUIPages[] { GUIPages.UNKNOWN_PAGE };
        }
    }

    public String getGuiPages() {
        StringBuilder retStr = new StringBuilder();
        int count = 0;
        for(GUIPages gp : this.guiPages) {
            // count is tested before it is incremented, so the separator goes before every page
            // but the first: pages A and B give "A, B".
            if (count++ != 0) {
                retStr.append(", ");
            }
            retStr.append(gp.toString());
        }
        return retStr.toString();
    }


    public static DAOClassToGUIPageEnum get(Object obj) {
        if (obj != null) {
            Class<?> clazz = obj.getClass();
            for(DAOClassToGUIPageEnum classToGUI : values()) {
                // The match is on the exact class, so a subclass of a listed DAO falls through to
                // UNKNOWN; the first match in declaration order wins.
                if (clazz.equals(classToGUI.daoClass)) {
                    return classToGUI;
                }
            }
        }
        return UNKNOWN;
    }
}
