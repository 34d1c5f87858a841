package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;

/**
 * Creates the contact and smgr_contact_ref column families from two CQL files. The parsed files
 * are cached once for all instances and keyspaces.
 */
public class ContactKeyspaceBuilder extends UserStoreKeyspaceBuilder {
    //use a static and cache the list of commands.
    // Therefore need synchronized when reading the related cql file below.
    private static volatile List<String> contactCommands = null;
    /**
     * Same caching rule as contactCommands, under the same class lock.
     */
    private static volatile List<String> smgrContactRefCommands = null;
    private final Logger log = AsmLogger.getLogger(ContactKeyspaceBuilder.class); 

    public ContactKeyspaceBuilder(UserStoreKeyspace keyspace) {
        super(keyspace);
    }

    @Override
    public boolean createColumnFamilies(SessionDAO dao) throws DMException
    {
        // Unlocked check first. The lock is taken only while a cache is still null, and each list
        // is re-checked inside it so a file is read once.
        if (contactCommands == null || smgrContactRefCommands == null)
        {
            //synchronize so only reading each cql file once
            synchronized(ContactKeyspaceBuilder.class)
            {   
                CQLFileHandler cqlFileHandler = CQLFileHandler.getInstance();
                if (contactCommands == null)
                {
                    contactCommands = cqlFileHandler.readSchema("Contact.cql3");
                    log.info("ContactKeyspaceBuilder: Read CONTACT CF schema file.");
                }
                
                if (smgrContactRefCommands == null)
                {
                    smgrContactRefCommands = cqlFileHandler.readSchema("smgr_contact_ref.cql3");
                    log.info("ContactKeyspaceBuilder: Read SMGR_CONTACT_REF CF schema file.");
                }
            }
        }
        // Throws DMException if reading left a cache null, rather than running with no commands.
        if (contactCommands == null)
        {
            log.error("ContactKeyspaceBuilder: cached contact commands unexpectedly null");
            throw new DMException("ContactKeyspaceBuilder: cached contact commands unexpectedly null");
        }
        if (smgrContactRefCommands == null)
        {
            log.error("ContactKeyspaceBuilder: cached smgr contact commands unexpectedly null");
            throw new DMException("ContactKeyspaceBuilder: cached smgr contact commands unexpectedly null");
        }
        // Contact commands run before the smgr_contact_ref ones. The first failing command throws
        // out of this method; commands already run stay applied and later ones never run.
        List<String> ksContactCommands = getContactCommands();
        //note executes them in order, so if fail, fails on the current one.
        //but it doesn't give index where it failed
        for (String command  : ksContactCommands){
            dao.executeQuery(command);
        }
        
        List<String> ksSmgrContactRefCommands = getSmgrContactRefCommands();
        for (String command  : ksSmgrContactRefCommands){
            dao.executeQuery(command);
        }
        
        //Note not trying to handle result here; executeQuery already throws DMException and runtime exceptions.
        return true;
    }   
    
    /**
     * Reads the static cache that createColumnFamilies fills. Before that has run, it passes null.
     */
    public List<String> getContactCommands() throws DMException
    {
        return insertKeyspaceIntoCommand(contactCommands);
    }
    
    public List<String> getSmgrContactRefCommands() throws DMException
    {
        return insertKeyspaceIntoCommand(smgrContactRefCommands);
    }
}
