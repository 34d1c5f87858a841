package com.jaltatia.examples.backend;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DebugDM;
import com.jaltatia.asm.datamgr.dao.LocalParamDAO;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLIntraClusterMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.bootstrap.util.BootstrapUtilities;

/**
 * The application server's part of the back end's start (that server is not in the project):
 * bootstraps the asm library as this SM's leader process or as another member of its intra
 * cluster (register with DMFactory, join with the replication and SMConsole listeners), loads
 * data managers (settings from PostgreSQL, the console's DebugDM), answers a lookup, then keeps
 * running and prints the members whenever they change.
 * Usage: BackendStart leader|member
 */
public class BackendStart {

    /** DMFactory holds data managers weakly: the host keeps the ones it loads. */
    static LocalParamDAO localParams;
    static DebugDM console;

    public static void main(String[] args) throws Exception {
        boolean leader = args.length > 0 && "leader".equals(args[0]);
        String memberType = leader ? DDLConstants.MemberTypes.SERVICEHOST : DDLConstants.MemberTypes.AUS_PLATFORM;
        BootstrapUtilities.runCommonBootStrap(new BackendStart(), leader, memberType, null);

        localParams = DMFactory.getInstance().getDataMgr(LocalParamDAO.class);
        console = DMFactory.getInstance().getDataMgr(DebugDM.class); // the SMConsole's general commands
        System.out.println("MIN_SM_VERSION = " + localParams.getParameter("MIN_SM_VERSION"));

        String last = null;
        while (true) {
            DDLIntraClusterMember member = DataDistLayerFactory.getInstance().getIntraClusterMember();
            String now = member == null ? "joining" : member.getMembers() + " leader " + member.getLeaderAddr();
            if (!now.equals(last)) {
                System.out.println(memberType + " in " + DataDistLayerFactory.getInstance().getIntraClusterName() + ": " + now);
                last = now;
            }
            Thread.sleep(1000);
        }
    }
}
