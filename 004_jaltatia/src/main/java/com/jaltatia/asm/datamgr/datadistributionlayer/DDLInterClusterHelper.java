package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.GlobalDAO;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.common.logging.client.Logger;

import java.util.Vector;

/**
 * Helper class to provide access to the data that
 * DDLInterClusterMember needs to set itself up.
 */
public class DDLInterClusterHelper
implements DDLInterClusterMemberHelperIntfc, DDLInterClusterSecureIntfc, DMListener
{
    private final static Logger log = AsmLogger.getLogger(DDLInterClusterHelper.class);

	public enum KeystoreType {
		WAS,
		JBOSS
	}

	private GlobalDAO globalDAO = null;
	private AsmInstanceDAO instanceDAO = null;

	/**
	 * Returns the DMFactory to use for this JVM.
	 *
	 * @return DMFactory
	 */
	protected static DMFactory getDMFactory() {
		return DMFactory.getInstance();
	}
	
	protected static DataDistLayerFactory getDDLFactory() {
		return DataDistLayerFactory.getInstance();
	}
	
	/**
	 * Each call asks the factory again and overwrites the field, so the field only holds the
	 * latest lookup.
	 */
	protected GlobalDAO getGlobalDAO() {
		globalDAO = getDMFactory().getDataMgr(GlobalDAO.class);
		return globalDAO;
	}
	
	/**
	 * This registers the helper as a listener on every call. That registration is what routes
	 * AsmInstance changes to objectChanged.
	 */
	protected AsmInstanceDAO getAsmInstanceDAO() {
		instanceDAO = getDMFactory().getDataMgr(AsmInstanceDAO.class);
		instanceDAO.registerListener(this);
		return instanceDAO;
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.asm.datamgr.datadistributionlayer.DDLInterClusterSecureIntfc#getKeyPassword()
	 */
	public String getKeyPassword() {
		// An unset parameter becomes "", whereas getStorePassword returns null in the same case.
		String ret = (String) (getGlobalDAO().getGlobalParameter("jgrppw")) ;
		return ret == null ? "" : ret;
	}

	/**
	 * Returns the password to use to access the DDL's JCEKS keystore file.
	 * This value is generally the same as returned by getKeyPassword.
	 *
	 * @return String
	 */
	public String getStorePassword() {
	      // This can return null when the parameter is unset; nothing here substitutes a default.
	      return (String) (getGlobalDAO().getGlobalParameter("jgrppw")) ;
	}

	/**
	 * Returns the md5 hash of the jgroups keystore.
	 *
	 * @return An md5 hash of the jgroups keystore
	 */
	public String getMD5HashJGroupsKeyStore() {
		return getGlobalDAO().getMD5HashJGroupsKeyStore();
	}

	/**
	 * Returns the md5 hash of the jgroups keystore file for the given keystore type.
	 *
	 * @return An md5 hash of the jgroups keystore file
	 */
	public String getMD5HashJGroupsKeyStore(KeystoreType keystore) {
		return getGlobalDAO().getMD5HashJGroupsKeyStore(keystore);
	}

	/* (non-Javadoc)
   * @see com.jaltatia.asm.datamgr.datadistributionlayer.DDLInterClusterMemberHelperIntfc#getInterClusterMemberIPs()
   */
	public Vector<String> getInterClusterMemberIPs()
	{
		return getAsmInstanceDAO().getInterClusterMemberIPs();
	}

	/**
	 * Returns this Member's own IP address.
	 *
	 * @return String
	 */
	public String getMyIp() {
		return  getAsmInstanceDAO().getMyIp();
	}
	

    @Override
    public void objectChanged(Object oldAsmInstance, Object newAsmInstance)
    {
        // Either argument may be null, such as when only an old or only a new instance is present.
        // The check passes if at least one is an AsmInstance. The casts below assume any non-null
        // argument is one too.
        if(oldAsmInstance instanceof AsmInstance || newAsmInstance instanceof AsmInstance)
        {
            DDLInterClusterMember member = DataDistLayerFactory.getInstance().getInterClusterMember();

            // Before an inter-cluster member exists, the change is ignored.
            if(member != null)
            {
                String oldIp = null;
                String newIp = null;

                if(oldAsmInstance != null)
                {   
                    oldIp = ((AsmInstance) oldAsmInstance).getManagementAccessPointHostName();
                }

                if(newAsmInstance != null)
                {   
                    newIp = ((AsmInstance) newAsmInstance).getManagementAccessPointHostName();
                }

                // A null old or new host is passed through unchanged, e.g. (null, host) when only
                // the new instance is present.
                member.updateForHost(oldIp, newIp);
            }            
        }
        else
        {
            // This logs the simple class name of whichever argument is non-null, or "null" if both
            // are.
            log.error("Unexpected type: " + 
                    (oldAsmInstance != null ? oldAsmInstance.getClass().getSimpleName() : 
                        newAsmInstance != null ? newAsmInstance.getClass().getSimpleName() : null));
        }
    }
}
