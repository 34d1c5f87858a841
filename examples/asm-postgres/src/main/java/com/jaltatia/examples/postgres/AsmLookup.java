package com.jaltatia.examples.postgres;

import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.SIPDomainDAO;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.asm.datamgr.objectapi.SIPEntity;

/**
 * Loads data managers from the local PostgreSQL (DatabaseConfig's asm.db.* settings, see pom.xml)
 * and looks up the SIP entities at an address.
 * Usage: AsmLookup [address]   (default 192.0.2.11, the trunk in sample.sql)
 */
public class AsmLookup {

    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "192.0.2.11";
        DMFactory.setTryJndi(false); // no application server to bind a shared factory
        DMFactory factory = DMFactory.getInstance();
        SIPDomainDAO domains = factory.getDataMgr(SIPDomainDAO.class);
        SIPEntityDAO entities = factory.getDataMgr(SIPEntityDAO.class);

        System.out.println("asm: " + DatabaseConfig.getInstance().getUrl("asm") + ", asmlocal: "
            + DatabaseConfig.getInstance().getUrl("asmlocal"));
        System.out.println("SIP domains: " + domains.getListSIPDomains());
        for (SIPEntity entity : entities.getSIPEntityByAddress(address)) {
            System.out.println(address + " -> SIP entity " + entity.getId() + " '" + entity.getName() + "'");
        }
        // asmlocalparm through LocalParamDAO, or the AsmConstants default
        System.out.println("DATABASE_TIMEOUT = " + LocalSettings.getDatabaseTimeout() + " ms");
        System.exit(0);
    }
}
