/*
 * Hands out loggers for the module and holds a shared list of event codes that describe individual
 * log events. Each getLogger overload first calls initJDO or initJDOWithProcess. Those gather the
 * host name, process id, process name, default time zone and product id and pass them to
 * CommonLogManager.initializeJDO, keyed by the logger name. The overload then fetches that logger
 * and stamps the product id on it. Class loading runs in field order: the singleton instance, the
 * empty list, then each event code, which adds itself to the list, and last the static block that
 * creates the two static loggers.
 */
package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.CommonLogManager;
import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Never instantiated from outside, since the only constructor is private. The single instance
 * exists only to act as the enclosing object that the inner AsmEventCode class needs.
 */
public class AsmLogger {
    /**
     * Assigned only at the end of class initialization, by the static block, so it is still null
     * while the event code fields are being built.
     */
    static Logger log;
    
    /**
     * A compile-time constant, so it can be read at any point during class initialization. It is
     * set as the product type on every logger returned here and passed to every initializeJDO
     * call.
     */
    private final static String productId = "com.jaltatia.asm";
    private static UID jdoUid;
    
    /**
     * Must stay above every event code field. Each one is built with this object as its enclosing
     * instance, and a null instance makes the creation expression throw NullPointerException
     * during class loading.
     */
    static AsmLogger logger = new AsmLogger();
    /**
     * The category name for the audit logger that the static block creates through
     * getLogger(String).
     */
    public static final String ADMINAUDITCATEGORY = "com.jaltatia.asm.adminaudit";
    /**
     * Filled by the static block with the logger for ADMINAUDITCATEGORY, after all event codes
     * exist.
     */
    static Logger adminauditlog;
    
    /**
     * Must be declared and initialized before the event code fields. The AsmEventCode constructor
     * adds to it, and at that point a null list would fail class loading. It holds codes in
     * creation order and keeps duplicates.
     */
    private static List<EventCode>events= new ArrayList<EventCode>();

    /**
     * Private, so the logger field holds the only instance.
     */
    private AsmLogger() {
    }
    /**
     * Returns a logger named after the given class.
     */
    public static Logger getLogger(Class<?> clazz) {
    
        // Uses the fully qualified class name, for example "com.jaltatia.asm.core.AsmLogger". initJDO
        // runs on every call and always before the logger is fetched. The local variable below
        // shadows the static AsmLogger field of the same name.
        String logName = clazz.getName();
        initJDO(logName);
        Logger logger = CommonLogManager.getLogger(logName);
        // Stamps the product id on the fetched logger. This runs on each call, so a logger
        // obtained again under the same name gets the same value set again.
        logger.setLogProductType(productId);
        return logger;
    }
    
    /**
     * Same as getLogger(Class) except that the process name comes from the caller instead of the
     * asm.process.name system property. A null or empty value falls back to "SipEngine" in
     * initJDOWithProcess. The value is also set on the logger itself.
     */
    public static Logger getLogger(Class<?> clazz, String processName) { 
        String logName = clazz.getName();
        // The caller's process name goes into the JDO setup for this logger name. It is not read
        // from the system property, so two loggers in the same JVM can carry different process
        // names.
        initJDOWithProcess(logName, processName);
        Logger logger = CommonLogManager.getLogger(logName);
        logger.setLogProductType(productId);
        // Passes the raw argument, not the "SipEngine" fallback that initJDOWithProcess applies,
        // so a null or empty value reaches the logger unchanged.
        logger.setProcessName(processName);
        return logger;
    }

    /**
     * Uses the given string both as the JDO key and as the logger name. The static block calls it
     * with ADMINAUDITCATEGORY, for example, which is not a class name.
     */
    public static Logger getLogger(String category) {
        
        initJDO(category);
        Logger logger = CommonLogManager.getLogger(category);
        logger.setLogProductType(productId);
        return logger;
    }

    public static UID getJdoUid(){
        return jdoUid;
    }
    
    /** Event code that registers itself in the list returned by getEventCodes(). */
    class AsmEventCode extends EventCode {
        /**
         * The code registers itself in its constructor, so the list holds every instance, in field
         * declaration order. The package name passed on is this class's package,
         * "com.jaltatia.asm.core", for every code, whatever the event id prefix.
         */
        AsmEventCode(String eventId, LogLevel level) {
            super(eventId, AsmLogger.class.getPackage().getName(), level);
            // Runs only after the superclass constructor returns, so a code whose construction
            // throws is never added to the list.
            events.add(this);
           }
    }
    
    /**
     * Returns the same ArrayList object that the constructor adds to, not a copy, so changes made
     * by a caller show in every later call.
     */
    public static final List< EventCode > getEventCodes(){
        return events;
    }

        /**
         * Shares its id with J_TEST00001 below. Both objects are created and both are added, so
         * the list holds two entries with the id JU_TEST10001. The same applies to the next two
         * fields and their J_TEST counterparts.
         */
        public static EventCode TESTMGMTEVENTERR = (logger).new AsmEventCode("JU_TEST10001", LogLevel.ERROR);
        public static EventCode TESTMGMTEVENTWARN = (logger).new AsmEventCode("JU_TEST10002", LogLevel.WARN);
        public static EventCode TESTMGMTEVENTINFO = (logger).new AsmEventCode("JU_TEST10003", LogLevel.INFO);
        
        /**
         * A second, separate EventCode object with the same id and level as TESTMGMTEVENTERR. The
         * two are distinct references.
         */
        public static EventCode J_TEST00001 = (logger).new AsmEventCode("JU_TEST10001", LogLevel.ERROR);
        public static EventCode J_TEST00002 = (logger).new AsmEventCode("JU_TEST10002", LogLevel.WARN);
        public static EventCode J_TEST00003 = (logger).new AsmEventCode("JU_TEST10003", LogLevel.INFO);
        
        //TalkMail

        public static EventCode OP_TALM00100 = (logger).new AsmEventCode("OP_TALM00100", LogLevel.INFO);
        /**
         * Built the same way as the codes around it: the id string, this class's package name and
         * the level go to the EventCode constructor.
         */
        public static EventCode OP_TALM00101 = (logger).new AsmEventCode("OP_TALM00101", LogLevel.INFO);
        
        //ASM- SIP Entity CertificateManagement
        public static final EventCode OP_CDAO50001 =  (logger).new AsmEventCode("OP_CDAO50001", LogLevel.ERROR);
        
        //ASM-DB-INFO
        public static final EventCode OP_CDAO50002 =  (logger).new AsmEventCode("OP_CDAO50002", LogLevel.ERROR);
        
        //ASM-EntityMgmt-ERROR LOGS STARTS FROM 50003
        public static final EventCode OP_CDAO50003 =  (logger).new AsmEventCode("OP_CDAO50003", LogLevel.ERROR);
        /**
         * In this block the levels vary from code to code and do not follow the id order, so the
         * level must be read from each line rather than from its position.
         */
        public static final EventCode OP_CDAO50004 =  (logger).new AsmEventCode("OP_CDAO50004", LogLevel.WARN);
        public static final EventCode OP_CDAO50005 =  (logger).new AsmEventCode("OP_CDAO50005", LogLevel.INFO);
        public static final EventCode OP_CDAO50006 =  (logger).new AsmEventCode("OP_CDAO50006", LogLevel.WARN);
        public static final EventCode OP_CDAO50007 =  (logger).new AsmEventCode("OP_CDAO50007", LogLevel.INFO);
        public static final EventCode OP_CDAO50008 =  (logger).new AsmEventCode("OP_CDAO50008", LogLevel.INFO);
        public static final EventCode OP_CDAO50009 =  (logger).new AsmEventCode("OP_CDAO50009", LogLevel.ERROR);
        public static final EventCode OP_CDAO50010 =  (logger).new AsmEventCode("OP_CDAO50010", LogLevel.INFO);
        /**
         * One of the few codes created at FATAL. Others are OP_CDAO50028 and DEMO_CERTS.
         */
        public static final EventCode OP_CDAO50011 =  (logger).new AsmEventCode("OP_CDAO50011", LogLevel.FATAL);
        public static final EventCode OP_CDAO50012 =  (logger).new AsmEventCode("OP_CDAO50012", LogLevel.ERROR);
        public static final EventCode OP_CDAO50013 =  (logger).new AsmEventCode("OP_CDAO50013", LogLevel.WARN);
        public static final EventCode OP_CDAO50014 =  (logger).new AsmEventCode("OP_CDAO50014",  LogLevel.WARN);
        
        //Session audit and Connection audit
        public static final EventCode OP_CDAO50015 =  (logger).new AsmEventCode("OP_CDAO50015", LogLevel.INFO);
        /**
         * INFO level, the same as OP_CDAO50015 just above.
         */
        public static final EventCode OP_CDAO50016 =  (logger).new AsmEventCode("OP_CDAO50016", LogLevel.INFO);
        
        // Domain Auditing
        public static final EventCode OP_CDAO50017 =  (logger).new AsmEventCode("OP_CDAO50017", LogLevel.INFO);
        /**
         * The levels in these audit groups are INFO and ERROR, except OP_CDAO50022, which is WARN.
         */
        public static final EventCode OP_CDAO50018 =  (logger).new AsmEventCode("OP_CDAO50018", LogLevel.ERROR);
        
        //Domain Network Mapping Auditing
        public static final EventCode OP_CDAO50019 =  (logger).new AsmEventCode("OP_CDAO50019", LogLevel.INFO);
        public static final EventCode OP_CDAO50020 =  (logger).new AsmEventCode("OP_CDAO50020", LogLevel.ERROR);
        public static final EventCode OP_CDAO50021 =  (logger).new AsmEventCode("OP_CDAO50021", LogLevel.ERROR);

        //SIP Entity Link Auditing
        public static final EventCode OP_CDAO50022 =  (logger).new AsmEventCode("OP_CDAO50022", LogLevel.WARN);
        
        //SIP Entity Auditing
        public static final EventCode OP_CDAO50023 =  (logger).new AsmEventCode("OP_CDAO50023", LogLevel.INFO);
        public static final EventCode OP_CDAO50024 =  (logger).new AsmEventCode("OP_CDAO50024", LogLevel.ERROR);

        /**
         * Registered directly after OP_CDAO50024, so the list order matches the id order here.
         */
        public static final EventCode OP_CDAO50025 =  (logger).new AsmEventCode("OP_CDAO50025", LogLevel.INFO);
        public static final EventCode OP_CDAO50026 =  (logger).new AsmEventCode("OP_CDAO50026", LogLevel.ERROR);
        
        public static final EventCode OP_CDAO50027 =  (logger).new AsmEventCode("OP_CDAO50027", LogLevel.INFO);
        public static final EventCode OP_CDAO50028 =  (logger).new AsmEventCode("OP_CDAO50028", LogLevel.FATAL);
        public static final EventCode OP_CDAO50029 =  (logger).new AsmEventCode("OP_CDAO50029", LogLevel.ERROR);
        public static final EventCode OP_CDAO50030 =  (logger).new AsmEventCode("OP_CDAO50030", LogLevel.INFO);
        public static final EventCode OP_CDAO50031 =  (logger).new AsmEventCode("OP_CDAO50031", LogLevel.ERROR);
        public static final EventCode OP_CDAO50032 =  (logger).new AsmEventCode("OP_CDAO50032", LogLevel.INFO);
        
        /********************************************************** Server Resource **********************************************************/

        // CSRE52001 indicate server resource mapping start.
        public static final EventCode OP_CSRE52001 =  (logger).new AsmEventCode("OP_CSRE52001", LogLevel.INFO); //starting to map the server resources
        
        // CSRE52002 indicate server resource mapping end.
        public static final EventCode OP_CSRE52002 =  (logger).new AsmEventCode("OP_CSRE52002", LogLevel.INFO); //end of mapping the server resources
        
        /**
         * Registered directly after OP_CSRE52002. The next registered code is OP_CSRE52005.
         */
        public static final EventCode OP_CSRE52003 =  (logger).new AsmEventCode("OP_CSRE52003", LogLevel.INFO); //message sending functionality
        
        /**
         * Created at ERROR, while every other code in this block is INFO.
         */
        public static final EventCode OP_CSRE52005 =  (logger).new AsmEventCode("OP_CSRE52005", LogLevel.ERROR); // for any error occurr while process ESS/ASA policy
        public static final EventCode OP_CSRE52006 =  (logger).new AsmEventCode("OP_CSRE52006", LogLevel.INFO);
        public static final EventCode OP_CSRE52007 =  (logger).new AsmEventCode("OP_CSRE52007", LogLevel.INFO);
                
        /********************************************************** Connection Administration  **********************************************************/
        
        // This code is used add connection failures.
        public static final EventCode OP_CCAC54000 =  (logger).new AsmEventCode("OP_CCAC54000", LogLevel.ERROR);
        
        // This code is used for all the general logs.
        public static final EventCode OP_CCAC54001 =  (logger).new AsmEventCode("OP_CCAC54001", LogLevel.WARN);
        
        // This eventId will get trigger while doing a connect on port. 
        public static final EventCode OP_CCAC54002 =  (logger).new AsmEventCode("OP_CCAC54002", LogLevel.INFO);
        
        // This code is used for any sort of errors while connecting to internal port/pinging the port/status of the port is "UP". 
        public static final EventCode OP_CCAC54003 =  (logger).new AsmEventCode("OP_CCAC54003", LogLevel.ERROR);
        
        // This code is used for UI related logs.
        public static final EventCode OP_CCAC54004 =  (logger).new AsmEventCode("OP_CCAC54004", LogLevel.INFO);        
        
        //CCAC54500 indicate connection administration start.
        public static final EventCode OP_CCAC54500 =  (logger).new AsmEventCode("OP_CCAC54500", LogLevel.INFO);
        
        //CCAC54501 indicate connection administration end.
        public static final EventCode OP_CCAC54501 =  (logger).new AsmEventCode("OP_CCAC54501", LogLevel.INFO);
        
        /********************************************************** Communication Manager Devices **********************************************************/
		
        //OP_CMON55000 indicate cardSpareAssignJobJbean started/stoped is invoked for CMMonitoring.
        public static final EventCode OP_CMON55000 =  (logger).new AsmEventCode("OP_CMON55000", LogLevel.INFO);
        
        //OP_CMON55001 indicate some info or information message(eg., couldn't find ongoing job in cardSpareAssignJobbean and job started again or change the status to failed job).
        public static final EventCode OP_CMON55001 =  (logger).new AsmEventCode("OP_CMON55001", LogLevel.WARN);
        
        //OP_CMON55002 indicate RemoteAccessException, ElementException, BadEntityException handled where exception is raised and logged.
        public static final EventCode OP_CMON55002 =  (logger).new AsmEventCode("OP_CMON55002", LogLevel.ERROR);
        
        //OP_CMON55003 indicate CgrsEntryPreProcessor:process - Unable to display Circuit Packs when called from a PSA list
          public static final EventCode OP_CMON55003 =  (logger).new AsmEventCode("OP_CMON55003", LogLevel.ERROR);
          /**
           * The last CMON code. The three codes after it have field names that differ from their
           * ids.
           */
          public static final EventCode OP_CMON55004 =  (logger).new AsmEventCode("OP_CMON55004", LogLevel.INFO);
          
          //WebSphere memory clear
          public static final EventCode WAS_GC_MEM_CLEAR =  (logger).new AsmEventCode("OP_WMEM55050", LogLevel.INFO);  
          
          //WebSphere minor memory alarm
          public static final EventCode WAS_GC_MEM_MINOR =  (logger).new AsmEventCode("OP_WMEM55051", LogLevel.ERROR); 

          //WebSphere major memory alarm
          public static final EventCode WAS_GC_MEM_MAJOR =  (logger).new AsmEventCode("OP_WMEM55052", LogLevel.ERROR); 
          
          
              /* EMS User Resource events */
        public static final EventCode OP_CURE56000 = logger.new AsmEventCode("OP_CURE56000", LogLevel.INFO);
        /**
         * From here through the CURE56 block, each field name matches its id exactly.
         */
        public static final EventCode OP_CURE56001 = logger.new AsmEventCode("OP_CURE56001", LogLevel.WARN);
        public static final EventCode OP_CURE56009 = logger.new AsmEventCode("OP_CURE56009", LogLevel.INFO);
        public static final EventCode OP_CURE56010 = logger.new AsmEventCode("OP_CURE56010", LogLevel.WARN);
        public static final EventCode OP_CURE56017 = logger.new AsmEventCode("OP_CURE56017", LogLevel.INFO);
        public static final EventCode OP_CURE56018 = logger.new AsmEventCode("OP_CURE56018", LogLevel.WARN);
        public static final EventCode OP_CURE56020 = logger.new AsmEventCode("OP_CURE56020", LogLevel.INFO);
        public static final EventCode OP_CURE56021 = logger.new AsmEventCode("OP_CURE56021", LogLevel.WARN);
        public static final EventCode OP_CURE56024 = logger.new AsmEventCode("OP_CURE56024", LogLevel.INFO);
        public static final EventCode OP_CURE56025 = logger.new AsmEventCode("OP_CURE56025", LogLevel.INFO);
        public static final EventCode OP_CURE56026 = logger.new AsmEventCode("OP_CURE56026", LogLevel.INFO);
        /**
         * One of two ERROR codes in this block. The other is OP_CURE56029. The rest are INFO or
         * WARN.
         */
        public static final EventCode OP_CURE56027 = logger.new AsmEventCode("OP_CURE56027", LogLevel.ERROR);
        public static final EventCode OP_CURE56028 = logger.new AsmEventCode("OP_CURE56028", LogLevel.INFO);
        public static final EventCode OP_CURE56029 = logger.new AsmEventCode("OP_CURE56029", LogLevel.ERROR);

        /* Ems add user resource messages */
        public static final EventCode OP_CURE56030 = logger.new AsmEventCode("OP_CURE56030", LogLevel.INFO);
        public static final EventCode OP_CURE56031 = logger.new AsmEventCode("OP_CURE56031", LogLevel.WARN);
        public static final EventCode OP_CURE56032 = logger.new AsmEventCode("OP_CURE56032", LogLevel.INFO);
        
        /* EMS User Auth events codes from 57000 */
        public static final EventCode OP_CURE57000 = logger.new AsmEventCode("OP_CURE57000", LogLevel.INFO);
        /**
         * Every code from OP_CURE57000 to OP_CURE57015 is INFO. OP_CURE57016 is the only ERROR in
         * that run.
         */
        public static final EventCode OP_CURE57001 = logger.new AsmEventCode("OP_CURE57001", LogLevel.INFO);
        public static final EventCode OP_CURE57002 = logger.new AsmEventCode("OP_CURE57002", LogLevel.INFO);
        public static final EventCode OP_CURE57003 = logger.new AsmEventCode("OP_CURE57003", LogLevel.INFO);
        public static final EventCode OP_CURE57004 = logger.new AsmEventCode("OP_CURE57004", LogLevel.INFO);
        public static final EventCode OP_CURE57005 = logger.new AsmEventCode("OP_CURE57005", LogLevel.INFO);
        public static final EventCode OP_CURE57006 = logger.new AsmEventCode("OP_CURE57006", LogLevel.INFO);     
        public static final EventCode OP_CURE57007 = logger.new AsmEventCode("OP_CURE57007", LogLevel.INFO);
        public static final EventCode OP_CURE57008 = logger.new AsmEventCode("OP_CURE57008", LogLevel.INFO);
        public static final EventCode OP_CURE57009 = logger.new AsmEventCode("OP_CURE57009", LogLevel.INFO);
        public static final EventCode OP_CURE57010 = logger.new AsmEventCode("OP_CURE57010", LogLevel.INFO);
        public static final EventCode OP_CURE57011 = logger.new AsmEventCode("OP_CURE57011", LogLevel.INFO);
        public static final EventCode OP_CURE57012 = logger.new AsmEventCode("OP_CURE57012", LogLevel.INFO);
        public static final EventCode OP_CURE57013 = logger.new AsmEventCode("OP_CURE57013", LogLevel.INFO);
        public static final EventCode OP_CURE57014 = logger.new AsmEventCode("OP_CURE57014", LogLevel.INFO);
        public static final EventCode OP_CURE57015 = logger.new AsmEventCode("OP_CURE57015", LogLevel.INFO);
        public static final EventCode OP_CURE57016 = logger.new AsmEventCode("OP_CURE57016", LogLevel.ERROR);
        
        /*DFAT auth code logs */
        public static final EventCode OP_CURE57017 = logger.new AsmEventCode("OP_CURE57017", LogLevel.INFO);
        public static final EventCode OP_CURE57018 = logger.new AsmEventCode("OP_CURE57018", LogLevel.INFO);
        public static final EventCode OP_CURE57019 = logger.new AsmEventCode("OP_CURE57019", LogLevel.INFO);
        public static final EventCode OP_CURE57020 = logger.new AsmEventCode("OP_CURE57020", LogLevel.INFO);
        /**
         * Within this block only OP_CURE57021 and OP_CURE57025 are ERROR.
         */
        public static final EventCode OP_CURE57021 = logger.new AsmEventCode("OP_CURE57021", LogLevel.ERROR);
        public static final EventCode OP_CURE57022 = logger.new AsmEventCode("OP_CURE57022", LogLevel.INFO);
        public static final EventCode OP_CURE57023 = logger.new AsmEventCode("OP_CURE57023", LogLevel.INFO);
        public static final EventCode OP_CURE57024 = logger.new AsmEventCode("OP_CURE57024", LogLevel.INFO);
        public static final EventCode OP_CURE57025 = logger.new AsmEventCode("OP_CURE57025", LogLevel.ERROR);
        
        /*Service Host logs 58000 to 58999 */

        public static EventCode SERVICEHOSTINITSUCCESS =  logger.new AsmEventCode("OP_CSVH58000", LogLevel.INFO);
        
        /**
         * The field name differs from its id, OP_CSVH58001. Along with SERVICEHOSTINITSUCCESS, it
         * is declared non-final, unlike the CURE and CDAO codes.
         */
        public static EventCode SERVICEHOSTINITFAILED =  logger.new AsmEventCode("OP_CSVH58001", LogLevel.ERROR);
        
        /**
         * From OP_CSVH58002 to OP_CSVH58009 the levels alternate INFO and ERROR, even ids INFO and
         * odd ids ERROR.
         */
        public static EventCode OP_CSVH58002 =  logger.new AsmEventCode("OP_CSVH58002", LogLevel.INFO);
        
        public static EventCode OP_CSVH58003 =  logger.new AsmEventCode("OP_CSVH58003", LogLevel.ERROR);
        public static EventCode OP_CSVH58004 =  logger.new AsmEventCode("OP_CSVH58004", LogLevel.INFO);
        public static EventCode OP_CSVH58005 =  logger.new AsmEventCode("OP_CSVH58005", LogLevel.ERROR);
        public static EventCode OP_CSVH58006 =  logger.new AsmEventCode("OP_CSVH58006", LogLevel.INFO);
        public static EventCode OP_CSVH58007 =  logger.new AsmEventCode("OP_CSVH58007", LogLevel.ERROR);
        public static EventCode OP_CSVH58008 =  logger.new AsmEventCode("OP_CSVH58008", LogLevel.INFO);
        public static EventCode OP_CSVH58009 =  logger.new AsmEventCode("OP_CSVH58009", LogLevel.ERROR);
        
        /*
         * CMLPP LOG 
         * event code range 59000 - 59999
         *      */

        //OP_CMLPP59000 indicate Cmlpp Managerwebserviceimpl Started
        public static final EventCode OP_CMLPP59000 =  (logger).new AsmEventCode("OP_CMLPP59000", LogLevel.INFO);
        
        //OP_CMLPP59001 indicate Cmlpp Managerwebserviceimpl Ended
        public static final EventCode OP_CMLPP59001 =  (logger).new AsmEventCode("OP_CMLPP59001", LogLevel.INFO);
        
        //OP_CMLPP59002 indicate cmlpp assign a  domain Started
        public static final EventCode OP_CMLPP59002 =  (logger).new AsmEventCode("OP_CMLPP59002", LogLevel.INFO);
        
        //OP_CMLPP59003 indicate cmlpp assign a  domain ended
        public static final EventCode OP_CMLPP59003 =  (logger).new AsmEventCode("OP_CMLPP59003", LogLevel.INFO);
        
        /**
         * The ids in this block carry a five-letter prefix after "OP_", one letter more than most
         * other codes.
         */
        public static final EventCode OP_CMLPP59004 =  (logger).new AsmEventCode("OP_CMLPP59004", LogLevel.INFO);
        
        

        /*CipherText logs Staring range from 60000 */

       
        public static final EventCode OP_CCR60000 =  (logger).new AsmEventCode("OP_CCR60000", LogLevel.INFO);       
        /**
         * The ids in this block use a three-letter prefix and a five-digit number.
         */
        public static final EventCode OP_CCR60001 =  (logger).new AsmEventCode("OP_CCR60001", LogLevel.INFO);
      
       
       
        /*MMTCLOG EVENT CODES MUST START WITH OP_MMTC20011 */ 
        public static EventCode POSTGRESSANITYALARM = (logger).new AsmEventCode("OP_MMTC20011",LogLevel.ERROR);       
        public static EventCode POSTGRESSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20012",LogLevel.INFO);       

        public static EventCode SERVICEHOSTSANITYALARM = (logger).new AsmEventCode("OP_MMTC20013",LogLevel.ERROR);       
        public static EventCode SERVICEHOSTSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20014",LogLevel.INFO);       
        
        public static EventCode SERVICEDIRECTORSANITYALARM = (logger).new AsmEventCode("OP_MMTC20015",LogLevel.ERROR);       
        public static EventCode SERVICEDIRECTORSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20016",LogLevel.INFO);       

        public static EventCode MANAGEMENTSERVERSANITYALARM = (logger).new AsmEventCode("OP_MMTC20017",LogLevel.ERROR);       
        public static EventCode MANAGEMENTSERVERSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20018",LogLevel.INFO);       

        public static EventCode SPIRITSANITYALARM = (logger).new AsmEventCode("OP_MMTC20019",LogLevel.ERROR);
        public static EventCode SPIRITSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20020",LogLevel.INFO);
        
        public static EventCode SCRUSHSANITYALARM = (logger).new AsmEventCode("OP_MMTC20021",LogLevel.ERROR);
        public static EventCode SCRUSHSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20022",LogLevel.INFO);
        
        public static EventCode REPLICATIONSANITYALARM = (logger).new AsmEventCode("OP_MMTC20023",LogLevel.ERROR);
        public static EventCode REPLICATIONSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20024",LogLevel.INFO);
        
        public static EventCode ASSETSANITYALARM = (logger).new AsmEventCode("OP_MMTC20025",LogLevel.ERROR);
        public static EventCode ASSETSANITYRESOLVE = (logger).new AsmEventCode("OP_MMTC20026",LogLevel.INFO);
        
        public static EventCode SYSMGRREPTSTALARM = (logger).new AsmEventCode("OP_MMTC20027",LogLevel.ERROR);
        public static EventCode SYSMGRREPTSTRESOLVE = (logger).new AsmEventCode("OP_MMTC20028",LogLevel.INFO);
        
        public static EventCode SARDEPLOYEDALARM = (logger).new AsmEventCode("OP_MMTC20029",LogLevel.ERROR);
        public static EventCode SARDEPLOYEDRESOLVE = (logger).new AsmEventCode("OP_MMTC20030",LogLevel.INFO);
        
        public static EventCode DDLALARM = (logger).new AsmEventCode("OP_MMTC20031",LogLevel.ERROR);
        public static EventCode DDLRESOLVE = (logger).new AsmEventCode("OP_MMTC20032",LogLevel.INFO);
        
        public static EventCode SCRUSHINSTANCEALARM = (logger).new AsmEventCode("OP_MMTC20033",LogLevel.ERROR);
        public static EventCode SCRUSHINSTANCERESOLVE = (logger).new AsmEventCode("OP_MMTC20034",LogLevel.INFO);

        /**
         * These four JBOSSWATCHD codes are all INFO, and their ids step by two, from 20036 to
         * 20042.
         */
        public static EventCode JBOSSWATCHDHIGHMEMORY = (logger).new AsmEventCode("OP_MMTC20036",LogLevel.INFO);
        public static EventCode JBOSSWATCHDOUTOFMEMORY = (logger).new AsmEventCode("OP_MMTC20038",LogLevel.INFO);
        public static EventCode JBOSSWATCHDCPUUSAGE = (logger).new AsmEventCode("OP_MMTC20040",LogLevel.INFO);
        public static EventCode JBOSSWATCHDTHREADLOCK = (logger).new AsmEventCode("OP_MMTC20042",LogLevel.INFO);

        public static EventCode BSMINSTANCEALARM = (logger).new AsmEventCode("OP_MMTC20043",LogLevel.ERROR);
        public static EventCode BSMINSTANCERESOLVE = (logger).new AsmEventCode("OP_MMTC20044",LogLevel.INFO);
        
        public static EventCode SMDNSRESOLUTIONALARM = (logger).new AsmEventCode("OP_MMTC20045",LogLevel.ERROR);
        public static EventCode SMDNSRESOLUTIONRESOLVE = (logger).new AsmEventCode("OP_MMTC20046",LogLevel.INFO);
        
        public static EventCode DEFAULTAUTHFILEALARM = (logger).new AsmEventCode("OP_MMTC20047",LogLevel.WARN);
        /**
         * All three EXPIRING_ID_CERT codes are WARN. Their shared resolve code,
         * EXPIRING_ID_CERT_RESOLVE, is registered further down, after the CAS codes.
         */
        public static EventCode EXPIRING_ID_CERT_WRN_ALARM = (logger).new AsmEventCode("OP_MMTC20048",LogLevel.WARN);
        public static EventCode EXPIRING_ID_CERT_MAJ_ALARM = (logger).new AsmEventCode("OP_MMTC20049",LogLevel.WARN);
        public static EventCode EXPIRING_ID_CERT_CRIT_ALARM = (logger).new AsmEventCode("OP_MMTC20050",LogLevel.WARN);        
        
        public static EventCode CASALARM = (logger).new AsmEventCode("OP_MMTC20051",LogLevel.ERROR);
        public static EventCode CASRESOLVE = (logger).new AsmEventCode("OP_MMTC20052",LogLevel.INFO);
        public static EventCode CASCOMPALARM = (logger).new AsmEventCode("OP_MMTC20053",LogLevel.ERROR);
        public static EventCode CASCOMPRESOLVE = (logger).new AsmEventCode("OP_MMTC20054",LogLevel.INFO);
        /**
         * WARN level, unlike CASALARM and CASCOMPALARM, which are ERROR.
         */
        public static EventCode CASBACKUPALARM = (logger).new AsmEventCode("OP_MMTC20055",LogLevel.WARN);
        public static EventCode CASBACKUPRESOLVE = (logger).new AsmEventCode("OP_MMTC20056",LogLevel.INFO);
        
        /**
         * The resolve code for DEFAULTAUTHFILEALARM sits apart from it in both list position and
         * id, 20057 against 20047.
         */
        public static EventCode DEFAULTAUTHFILERESOLVE = (logger).new AsmEventCode("OP_MMTC20057",LogLevel.INFO);
        public static EventCode EXPIRING_ID_CERT_RESOLVE = (logger).new AsmEventCode("OP_MMTC20058",LogLevel.INFO);        
        
        public static EventCode CASREPAIRALARM = (logger).new AsmEventCode("OP_MMTC20059",LogLevel.WARN);
        public static EventCode CASREPAIRRESOLVE = (logger).new AsmEventCode("OP_MMTC20060",LogLevel.INFO);

        public static EventCode PUSHPROVIDERALARM = (logger).new AsmEventCode("OP_MMTC20061",LogLevel.WARN);
        /**
         * The field name drops an H compared with PUSHPROVIDERALARM. Code that refers to the field
         * must use this exact name.
         */
        public static EventCode PUSPROVIDERRESOLVE = (logger).new AsmEventCode("OP_MMTC20062",LogLevel.INFO);
        
        public static EventCode LOADFACTORRALARM = (logger).new AsmEventCode("OP_MMTC20063",LogLevel.WARN);
        public static EventCode LOADFACTORRESOLVE = (logger).new AsmEventCode("OP_MMTC20064",LogLevel.INFO);

        /*MASALOG event code must starts with OP_MAMA20100 to  OP_MAMA20500 */
        public static EventCode SIPASCONNECTIONALARM = (logger).new AsmEventCode("OP_MAMA20100",LogLevel.ERROR);
        /**
         * Id pairs in this block follow the same pattern: ERROR for the ALARM code, INFO for the
         * RESOLVE code with the next id.
         */
        public static EventCode SIPASCONNECTIONRESOLVE = (logger).new AsmEventCode("OP_MAMA20101",LogLevel.INFO);
        
        public static EventCode ASSETCOMMUNICATIONALARM = (logger).new AsmEventCode("OP_MAMA20102",LogLevel.ERROR);
        public static EventCode ASSETCOMMUNICATIONRESOLVE = (logger).new AsmEventCode("OP_MAMA20103",LogLevel.INFO);

   /*MLOG event code must starts with OP_MWD20200 */
        public static EventCode WATCHDOGSERVICESTARTED = (logger).new AsmEventCode("OP_MWD20200",LogLevel.INFO);
        /**
         * INFO level, while WATCHDOGSERVICEFAILED below is ERROR.
         */
        public static EventCode WATCHDOGSERVICEDEAD = (logger).new AsmEventCode("OP_MWD20201",LogLevel.INFO);
        public static EventCode WATCHDOGSERVICEFAILED = (logger).new AsmEventCode("OP_MWD20202",LogLevel.ERROR);
        public static EventCode WATCHDOGSERVICEFAILED_AGAIN = (logger).new AsmEventCode("OP_MWD20203",LogLevel.INFO);
        public static EventCode WATCHDOG_WEBSPHERE_MONITOR_FAILED = (logger).new AsmEventCode("OP_MWD20204",LogLevel.ERROR); 
         
        /**
         * Registered after WATCHDOG_WEBSPHERE_MONITOR_FAILED, although its id is one higher.
         */
        public static EventCode WATCHDOG_WEBSPHERE_MONITOR_STARTED = (logger).new AsmEventCode("OP_MWD20205",LogLevel.INFO);
         
        /*PERFORMANCE LOG EVENTS MUST START WITH OP_MPER20226 */ 
        
        public static EventCode PERFMGMTDISKWARN = (logger).new AsmEventCode("OP_MPER20226",LogLevel.WARN);       
        public static EventCode PERFMGMTDISKFULL = (logger).new AsmEventCode("OP_MPER20227",LogLevel.ERROR);
        /**
         * Created at ERROR, as is PERFMGMT_NFS_MINOR. The level comes from the constructor
         * argument, whatever the field name says.
         */
        public static EventCode PERFMGMT_NFS_WARN = (logger).new AsmEventCode("OP_MPER20228",LogLevel.ERROR);
        public static EventCode PERFMGMT_NFS_MINOR = (logger).new AsmEventCode("OP_MPER20229",LogLevel.ERROR);
        
        /**
         * The four resolve codes are INFO, and their ids follow the four alarm codes in the same
         * order: 20230 for 20226, up to 20233 for 20229.
         */
        public static EventCode PERFMGMTDISKWARNRESOLVE = (logger).new AsmEventCode("OP_MPER20230",LogLevel.INFO);
        public static EventCode PERFMGMTDISKFULLRESOLVE = (logger).new AsmEventCode("OP_MPER20231",LogLevel.INFO);
        public static EventCode PERFMGMT_NFS_WARN_RESOLVE = (logger).new AsmEventCode("OP_MPER20232",LogLevel.INFO);
        public static EventCode PERFMGMT_NFS_MINOR_RESOLVE = (logger).new AsmEventCode("OP_MPER20233",LogLevel.INFO);

        /*LICENSING LOG EVENTS MUST START WITH OP_LIC20251 */       
        public static EventCode SIPASSESSIONALARM = (logger).new AsmEventCode("OP_LIC20251",LogLevel.WARN);       
        public static EventCode SIPASSESSIONALARMRESOLVE = (logger).new AsmEventCode("OP_LIC20252",LogLevel.INFO);
        public static EventCode SMLICENSEERROR = (logger).new AsmEventCode("OP_LIC20253", LogLevel.ERROR);
        public static EventCode SMLICENSEERRORRESOLVE = (logger).new AsmEventCode("OP_LIC20254", LogLevel.INFO);       
        public static EventCode SMLICENSERESTRICTED = (logger).new AsmEventCode("OP_LIC20255", LogLevel.ERROR);       
        public static EventCode SMLICENSERESTRICTEDRESOLVE = (logger).new AsmEventCode("OP_LIC20256", LogLevel.INFO);
        
        /*Security log events .Events must start with 20500*/
        public static EventCode CERT_REPLACED = (logger).new AsmEventCode("OP_TMAG20500",LogLevel.WARN);    
        public static EventCode CERT_REPLACED_RESOLVE = (logger).new AsmEventCode("OP_TMAG20501",LogLevel.INFO);      
        /**
         * Created at FATAL. Its resolve code on the next line is INFO.
         */
        public static EventCode DEMO_CERTS = (logger).new AsmEventCode("OP_TMAG20502",LogLevel.FATAL);
        public static EventCode DEMO_CERTS_RESOLVE = (logger).new AsmEventCode("OP_TMAG20503",LogLevel.INFO);
        
        //Disk space alarms and clear events
        public static EventCode DISK_SPACE_WARNING = (logger).new AsmEventCode("OP_MRES20551",LogLevel.WARN);
        /**
         * The warning and critical codes of each resource group below are both WARN, and only the
         * resolve code is INFO.
         */
        public static EventCode DISK_SPACE_CRITICAL = (logger).new AsmEventCode("OP_MRES20552",LogLevel.WARN);
        public static EventCode DISK_SPACE_RESOLVE = (logger).new AsmEventCode("OP_MRES20553",LogLevel.INFO);
        
        //CPU utilization alarms and clear events
        public static EventCode CPU_WARNING = (logger).new AsmEventCode("OP_MRES20554",LogLevel.WARN);
        public static EventCode CPU_CRITICAL = (logger).new AsmEventCode("OP_MRES20555",LogLevel.WARN);
        public static EventCode CPU_RESOLVE = (logger).new AsmEventCode("OP_MRES20556",LogLevel.INFO);
        
        //Memory utilization alarms and clear events
        public static EventCode MEMORY_WARNING = (logger).new AsmEventCode("OP_MRES20557",LogLevel.WARN);
        public static EventCode MEMORY_CRITICAL = (logger).new AsmEventCode("OP_MRES20558",LogLevel.WARN);
        public static EventCode MEMORY_RESOLVE = (logger).new AsmEventCode("OP_MRES20559",LogLevel.INFO);
        
        //Disk I/O utilization alarms and clear events
        public static EventCode IO_WARNING = (logger).new AsmEventCode("OP_MRES20564",LogLevel.WARN);
        public static EventCode IO_CRITICAL = (logger).new AsmEventCode("OP_MRES20565",LogLevel.WARN);
        public static EventCode IO_RESOLVE = (logger).new AsmEventCode("OP_MRES20566",LogLevel.INFO);
        
        //ESS log events , must start from 20571
        public static EventCode REMOTE_KEY_SERVER_ALARM = (logger).new AsmEventCode("OP_LINX20571",LogLevel.WARN);
        /**
         * Each ALARM here is WARN and its RESOLVE is INFO, with the RESOLVE id one higher.
         */
        public static EventCode REMOTE_KEY_SERVER_RESOLVE = (logger).new AsmEventCode("OP_LINX20572",LogLevel.INFO);
        
        public static EventCode ALL_KEY_SERVERS_DOWN_ALARM = (logger).new AsmEventCode("OP_LINX20573",LogLevel.WARN);
        public static EventCode ALL_KEY_SERVERS_DOWN_RESOLVE = (logger).new AsmEventCode("OP_LINX20574",LogLevel.INFO);
        
        //Audit Logs for SEM Users
        public static EventCode SEM_AUDIT_DATA_UPDATE = (logger).new AsmEventCode("AU_MSEM20304", LogLevel.INFO);
        public static EventCode SEM_AUDIT_DATA_INSERT = (logger).new AsmEventCode("AU_MSEM20306", LogLevel.INFO);
        public static EventCode SEM_AUDIT_DATA_DELETE = (logger).new AsmEventCode("AU_MSEM20308", LogLevel.INFO);
        public static EventCode SEM_AUDIT_AGENT_ACTION = (logger).new AsmEventCode("AU_MSEM20310", LogLevel.INFO);
        public static EventCode SEM_AUDIT_AGENT_ACTION_LOCAL = (logger).new AsmEventCode("AU_MSEM20312", LogLevel.INFO);

        /*PPM LOGS*/
        public static EventCode PPM_SMGR_CONNECTION_ALARM = (logger).new AsmEventCode("OP_PCFF40002",LogLevel.ERROR);       
        /**
         * This block registers 40002, 40003, 40006 and 40007. The 40004 and 40005 codes come after
         * the EASG pair, so the list order does not follow the numbers.
         */
        public static EventCode PPM_SMGR_CONNECTION_CLEAR = (logger).new AsmEventCode("OP_PCFF40003",LogLevel.INFO);   
        public static EventCode PPM_CASSANDRA_SCHEMA_ALARM = (logger).new AsmEventCode("OP_PCFF40006",LogLevel.ERROR);
        public static EventCode PPM_CASSANDRA_SCHEMA_CLEAR = (logger).new AsmEventCode("OP_PCFF40007",LogLevel.INFO);   
        
        /**
         * Placed between the PPM codes, so in the list it falls after PPM_CASSANDRA_SCHEMA_CLEAR
         * and before PPM_CASSANDRA_CONNECTION_ALARM.
         */
        public static EventCode EASG_CERTIFICATE_EXPIRE = (logger).new AsmEventCode("OP_EASG00100",LogLevel.ERROR); 
        public static EventCode EASG_CERTIFICATE_EXPIRE_CLEAR = (logger).new AsmEventCode("OP_EASG00101",LogLevel.INFO);
        
        /*PPM Cassandra connection logs 40004 to 40005 */
        public static EventCode PPM_CASSANDRA_CONNECTION_ALARM = (logger).new AsmEventCode("OP_PCFF40004",LogLevel.ERROR);
        /**
         * INFO clearing code paired with the ERROR code just above.
         */
        public static EventCode PPM_CASSANDRA_CONNECTION_CLEAR = (logger).new AsmEventCode("OP_PCFF40005",LogLevel.INFO);  
        
        /*JGROUPS error log codes for Postgres/Tcpping connection*/
        public static EventCode OP_JGRP6001 = (logger).new AsmEventCode("OP_JGRP6001",LogLevel.ERROR);
        /**
         * The JGRP ids use four digits. The ERROR and INFO codes alternate, and these are the last
         * codes added to the list.
         */
        public static EventCode OP_JGRP6002 = (logger).new AsmEventCode("OP_JGRP6002",LogLevel.INFO);
        
        /*JGROUPS error log codes for cassandra connection*/
        public static EventCode OP_JGRP6003 = (logger).new AsmEventCode("OP_JGRP6003",LogLevel.ERROR);
        public static EventCode OP_JGRP6004 = (logger).new AsmEventCode("OP_JGRP6004",LogLevel.INFO);    
    
    static {
        // Runs after every event code field, because static initializers run in source order.
        // Creating this logger runs initJDO with "com.jaltatia.asm.core.AsmLogger".
        log = getLogger(AsmLogger.class);
        // Goes through getLogger(String), so the JDO setup and the logger are keyed by the
        // category string, not by a class name.
        adminauditlog = getLogger(ADMINAUDITCATEGORY);
    }


    /**
     * Collects the identity fields for one logger name and hands them to
     * CommonLogManager.initializeJDO. Host name, process id and process name are computed again on
     * each call. The getLogger overloads call it before fetching the logger.
     */
    public static void initJDO(String loggerName) {
        InetAddress localhost = null;

        try {
            // May throw UnknownHostException when the local name cannot be resolved. The catch
            // leaves localhost null, and the branch below uses that.
            localhost = InetAddress.getLocalHost();

        } catch (UnknownHostException e) {
            // fall through with no local host address
        }

        String hostname = null;
        if (localhost != null) {
            // getCanonicalHostName returns the fully qualified name. If the reverse lookup fails,
            // it returns the address as text instead.
            hostname = localhost.getCanonicalHostName();
        } else {
        	//If hostname cannot be obtained default to local host
        	hostname = "127.0.0.1";
        }
        // Stays empty only when the runtime name has no tokens, for example an empty name.
        String processId = "";
        // the runtime name has the form pid@host
        StringTokenizer tokens = new StringTokenizer(ManagementFactory.getRuntimeMXBean().getName(), "@");
        // For a runtime name of "4321@node1" this finds two tokens and takes "4321". A name
        // without "@" is one token, taken whole.
        if (tokens.countTokens() != 0) {
            processId = tokens.nextToken();
        }
        String processName;
        // A null or empty property value leads to the default on the next lines. Any other value,
        // even blank spaces, is used as given.
        processName = System.getProperty("asm.process.name");
        if(processName == null || processName.isEmpty()) {
        	processName = "SipEngine";
        }

        // The default time zone is read on each call, so a change to the JVM default affects
        // loggers set up after it.
        CommonLogManager.initializeJDO(loggerName, hostname, processId, processName, TimeZone.getDefault(),productId);
    }
    
    /**
     * Same steps as initJDO, except that the process name comes from givenProcess instead of the
     * asm.process.name system property.
     */
    public static void initJDOWithProcess(String loggerName, String givenProcess) {
        InetAddress localhost = null;

        try {
            localhost = InetAddress.getLocalHost();

        } catch (UnknownHostException e) {
            // fall through with no local host address
        }

        String hostname = null;
        if (localhost != null) {
            hostname = localhost.getCanonicalHostName();
        } else {
        	//If hostname cannot be obtained default to local host
        	hostname = "127.0.0.1";
        }
        String processId = "";
        // the runtime name has the form pid@host
        StringTokenizer tokens = new StringTokenizer(ManagementFactory.getRuntimeMXBean().getName(), "@");
        if (tokens.countTokens() != 0) {
            processId = tokens.nextToken();
        }
        // The property is not consulted here. Only a null or empty argument falls back to
        // "SipEngine".
        String processName = givenProcess;
        
        if(processName == null || processName.isEmpty()) {
            processName = "SipEngine";
        }

        // Same call shape as in initJDO, so the two methods differ only in where processName comes
        // from.
        CommonLogManager.initializeJDO(loggerName, hostname, processId, processName, TimeZone.getDefault(),productId);
    }

}
