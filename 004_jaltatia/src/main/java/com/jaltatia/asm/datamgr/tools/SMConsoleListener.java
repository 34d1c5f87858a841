/*
 * Exposes public methods of DataMgr classes that carry the SMConsole annotation as console
 * commands, and runs them when console requests arrive over the data distribution layer.
 * loadAllMethods scans each class and turns method names into command names with formatCommand. It
 * records the methods in methodHash (by command) and dmMethodHash (by class), and returns the
 * command list; these maps are rebuilt on each load and read by handleMessage. handleMessage loads
 * on demand, picks a method by DataMgr short name or by argument count, converts the string
 * arguments, invokes the method and returns a temp file with the printed result, or text on error.
 */
package com.jaltatia.asm.datamgr.tools;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.DebugDM;
import com.jaltatia.asm.datamgr.DebugDMAppBase;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.OnDemandDAO;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerData;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerFactory;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMember;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;
import com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf;
import com.jaltatia.asm.datamgr.dynamic.DynamicDataMgr;
import com.jaltatia.asm.datamgr.objectapi.NameableDBObject;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The SMConsoleListener loads the SMConsole annotations of all the DataMgrs
 * (loadAllMethods) and creates methodHash entries and a cmdList for all the
 * commands on the Service Management Console. It also listens for DDL
 * messages, receives them, and performs the given action.
 */

public class SMConsoleListener implements DataDistLayerListener {

	/**
	 * Marks a request whose first argument names no known DataMgr short name; handleMessage then
	 * picks the method by argument count across all classes.
	 */
	public static final String NON_DM = "NON_DM";

	/**
	 * Short name that getShortNameClass looks up when the input is empty after the DAO suffix is
	 * stripped, for example for the input dao.
	 */
	public static final String ALL_DMS = "ALL";

	/**
	 * Appended to short names when REINIT commands are marked as duplicates, and stripped from
	 * input by getShortNameClass.
	 */
	public static final String DAO_SUFFIX = "DAO";

	/**
	 * Prefix and suffix of the temp file that holds each command's printed result.
	 */
	public static final String TEMP_FILE_PREFIX = "smcon-";

	public static final String TEMP_FILE_SUFFIX = ".out";

	/**
	 * Remembers a console method by its DataMgr class, name and parameter types rather than
	 * holding the Method itself. The class is held weakly, so once it is unloaded getMethod
	 * returns null and callers skip the pair.
	 */
	protected class MethodClassPair {
		@Override
		public String toString() {
			// Arrays.toString adds its own brackets, so a method getCount(int) of class Foo prints
			// as Foo.getCount [[int]].
			return getClassStr() + "." + method + " [" + Arrays.toString(params) + "]";
		}
		
		public MethodClassPair(Method method, Class<? extends DataMgr> clazz) {
			this.clazz = new WeakReference<Class<? extends DataMgr>>(clazz);
			this.method = method.getName();
			this.params = method.getParameterTypes();
		}
		
		/**
		 * Returns null when the weakly held class is gone, so every caller must check the result
		 * before invoking it.
		 */
		public Method getMethod()
			throws Exception {
			Class<? extends DataMgr> dmClazz = clazz.get();
			if (dmClazz == null) {
				return null;
			}
			else {
				// Looks up the Method again on every call. Only public methods can be found this
				// way, which matches the dmClass.getMethods() scan in loadMethods.
				return dmClazz.getMethod(method, params);
			}
		}
		
		public Class<? extends DataMgr> getClazz() {
			return clazz.get();
		}
		
		/**
		 * Used as the sort key for STATUS output; a collected class sorts under the name
		 * nullClass.
		 */
		public String getClassStr() {
			Class<? extends DataMgr> tmpClazz = clazz.get();
			return (tmpClazz == null ? "nullClass" : tmpClazz.getSimpleName());
		}
		
		private final WeakReference<Class<? extends DataMgr>> clazz;
		private final String method;
		private final Class<?>[] params;
		
		private SMConsoleListener getOuterType() {
			return SMConsoleListener.this;
		}
		
		/**
		 * Combines the outer listener, the reference object and the method name; the parameter
		 * types are left out, matching equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((this.clazz == null) ? 0 : this.clazz.hashCode());
			result = prime * result + ((this.method == null) ? 0 : this.method.hashCode());
			return result;
		}

		/**
		 * WeakReference keeps Object's identity equals, so two pairs are equal only when they
		 * share the same reference object, not merely the same class; parameter types are not
		 * compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			MethodClassPair other = (MethodClassPair)obj;
			if (!this.getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (this.clazz == null) {
				if (other.clazz != null) {
					return false;
				}
			}
			else if (!this.clazz.equals(other.clazz)) {
				return false;
			}
			if (this.method == null) {
				if (other.method != null) {
					return false;
				}
			}
			else if (!this.method.equals(other.method)) {
				return false;
			}
			return true;
		}
	}

	private final Logger log = AsmLogger.getLogger(SMConsoleListener.class);
	
	/**
	 * Short name of each loaded class in load order, rebuilt by loadAllMethods; it holds null for
	 * a class with no registered short name.
	 */
	private List<String> allDMList;

	/**
	 * Commands returned to the console, rebuilt on every load; loadMethods also compares new
	 * commands against it to merge duplicates.
	 */
	protected List<SMConsoleCommand> cmdList;

	/**
	 * Methods to invoke, by command name
	 */
	protected Map<String, Set<MethodClassPair>> methodHash;

	/**
	 * Per-class view of registered pairs, keyed weakly so an unloaded class drops out. Each entry
	 * receives the whole method set of every command the class contributes, which can include
	 * other classes' pairs.
	 */
	protected Map<Class<? extends DataMgr>, Set<MethodClassPair>> dmMethodHash;

	/**
	 * When false, methods whose annotation sets test are left out at the next load; a testmode
	 * message toggles it.
	 */
	protected boolean testMode = false;

	/**
	 * map the class to a shortname. Used to map the command that a DataMgr
	 * should listen to
	 */
	private WeakHashMap<Class<? extends DataMgr>, String> classShortNames = new WeakHashMap<Class<? extends DataMgr>, String>();

	/**
	 * The first short name registered for a class wins. Registering the same name again is
	 * silently ignored, and a different name is logged and dropped.
	 */
	public void addClassShortNames(Map<Class<? extends DataMgr>, String> classShortNames) {
		for (Map.Entry<Class<? extends DataMgr>, String> item : classShortNames.entrySet()) {
			Class<? extends DataMgr> clazz = item.getKey();
			String shortName = item.getValue();
			String curShortName = this.classShortNames.get(clazz);
			if (null != curShortName) {
				if (!shortName.equals(curShortName)) {
					log.warn("Attempt to redefine a DataMgr class short name detected; short names must be unique. Class="
							+ clazz.getSimpleName() + " Orig Short Name=" + curShortName + " New Short Name="
							+ shortName);
				}
			}
			else {
				this.classShortNames.put(clazz, shortName);
			}
		}
	}

	/**
	 * Creates the single instance on first use; construction also makes the factory create the
	 * DebugDM.
	 */
	public static synchronized SMConsoleListener getInstance() {
		if (myInstance == null) {
			synchronized (SMConsoleListener.class) {
				if (myInstance == null) {
					myInstance = new SMConsoleListener();
				}
			}
		}

		return myInstance;
	}

	protected SMConsoleListener() {
		log.info("Initializing SMConsoleListener for debugging");
		// make sure the DebugDM is created
		getFactory().getDataMgr(DebugDM.class);
	}

	/**
	 * Every factory access in this class goes through here, so a subclass can supply another
	 * factory.
	 */
	protected DMFactory getFactory() {
		return DMFactory.getInstance();
	}

	protected static volatile SMConsoleListener myInstance;

	/**
	 * Renders a command result as text. Null and empty maps or lists give a fixed message, and
	 * strings pass through unchanged. A DataMgr prints itself only when okay; in none of the three
	 * checked states nothing is printed and the result is empty. NameableDBObject values are
	 * prefixed with their name, e.g. key 7 with an object named north prints 7=north: followed by
	 * the object.
	 */
	public static String PrettyPrintObj(Object obj) {
		if (obj == null) {
			return "Query came back empty (null).";
		}
		if (obj instanceof String) {
			return (String)obj;
		}

		ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
		// Autoflush is on, so each println reaches byteBuff before it is read at the end.
		PrintWriter output = new PrintWriter(byteBuff, true);
		if (obj instanceof DataMgr) {
			DataMgr dataMgr = (DataMgr)obj;
			if (dataMgr.uninitialized()) {
				output.println("item NOT FOUND");
			}
			else if (dataMgr.failed()) {
				output.println("item state is FAIL");
			}
			else if (dataMgr.okay()) {
				output.println(obj);
			}
		}
		else if (obj instanceof Map<?, ?>) {
			Map<Object, Object> result = (Map<Object, Object>)obj;
			if (result.size() == 0) {
				output.println("Query came back empty.");
			}
			for (Object o : result.keySet()) {
				Object val = result.get(o);
				String valStr = "null";
				if (val != null) {
					valStr = val.toString();
				}
				if (val instanceof NameableDBObject) {
					valStr = getObjectName((NameableDBObject)val) + ": " + valStr;
				}
				output.println(o + "=" + valStr);
			}
		}
		else if (obj instanceof java.util.List<?>) {
			java.util.List<Object> result = (List<Object>)obj;
			if (result.size() == 0) {
				output.println("Query came back empty.");
			}
			for (Object o : result) {
				String valStr = String.valueOf(o);
				if (o instanceof NameableDBObject) {
					valStr = getObjectName((NameableDBObject)o) + ": " + valStr;
				}
				output.println(valStr);
			}
		}
		else {
			output.println(obj);

		}
		return byteBuff.toString();
	}

	/**
	 * Calls loadAllMethods with the DataMgrs known to the factory
	 * 
	 */
	public List<SMConsoleCommand> loadAllMethods() {
		// Returns null when there is no factory; otherwise every class the factory knows is
		// loaded.
		if (getFactory() != null) {
			return loadAllMethods(getFactory().getAllDataMgrs().keySet());
		}
		return null;
	}

	/**
	 * Load the SMConsole commands of all the given DataMgr classes.
	 */
    public synchronized List<SMConsoleCommand> loadAllMethods(Set<Class<? extends DataMgr>> dmClassSet) {
        // All four collections are replaced, not cleared, so a reload discards earlier
        // registrations; the method is synchronized, so two loads cannot interleave.
        cmdList = new ArrayList<SMConsoleCommand>();
        dmMethodHash = new WeakHashMap<Class<? extends DataMgr>, Set<MethodClassPair>>();
        methodHash = new HashMap<String, Set<MethodClassPair>>();
        allDMList = new ArrayList<String>();

        ArrayList<Class<? extends DataMgr>> commonDebugDMList = new ArrayList<Class<? extends DataMgr>>();
        ArrayList<Class<? extends DataMgr>> appDebugDMList = new ArrayList<Class<? extends DataMgr>>();
        ArrayList<Class<? extends DataMgr>> nonDebugDMList = new ArrayList<Class<? extends DataMgr>>();
        log.finest("Loading all the commands for the SMConsole.");
        if (getFactory() != null) {
            for (Class<? extends DataMgr> dataMgrClass : dmClassSet) {
                // DebugDM is tested first, so a class that matches both debug bases goes to the
                // common list.
                if (DebugDM.class.isAssignableFrom(dataMgrClass)) {
                    commonDebugDMList.add(dataMgrClass);
                } else if (DebugDMAppBase.class.isAssignableFrom(dataMgrClass)) {
                    appDebugDMList.add(dataMgrClass);
                } else if (DataMgr.class.isAssignableFrom(dataMgrClass)) {
                    nonDebugDMList.add(dataMgrClass);
                } else {
                    log.fine("ERROR: Unrecognized class");
                }
            }
            // debug DMs are loaded first, so their commands are registered
            // before those of the other DataMgrs
            addCmdsFromDMList(appDebugDMList);
            // Order matters: when commands share a name, the first class loaded owns the command
            // entry, and later equal commands only add their methods to its set.
            addCmdsFromDMList(commonDebugDMList);
            addCmdsFromDMList(nonDebugDMList);
        }

        log.finest("Done loading all the commands for the SMConsole.");

        return cmdList;
    }

	/**
	 * Catches Error only, such as a linkage error while reflecting on a class, so one broken class
	 * does not stop the others; an Exception inside loadMethods is already caught there.
	 */
	private void addCmdsFromDMList(ArrayList<Class<? extends DataMgr>> dmList) {
        for (Class<? extends DataMgr> dmClass : dmList) {
            try {
                if (log.isFinestEnabled()) {
                    log.finest("Loading " + dmClass.getSimpleName());
                }

                allDMList.add(classShortNames.get(dmClass));

                cmdList.addAll(loadMethods(dmClass));
            } catch (Error e) {
                log.error("addCmdsFromDMList: Unable to process class: " + dmClass, e);
            }
        }
	}

	private static String getObjectName(NameableDBObject val) {
		return OnDemandDAO.getName(val);
	}

	/**
	 * Check whether a return type can be sent back to the console
	 */

	private boolean isAcceptedReturnType(Class<?> c) {
		// Accepts a type when it, its superclass chain or any of its interfaces passes the base
		// test below: Serializable or one of its supertypes, Collection, Map, or a primitive. The
		// superclass is walked before the interfaces.
		Class<?> superClass = c.getSuperclass();
		if (superClass != null && isAcceptedReturnType(superClass)) {
			return true;
		}

		if (c.getInterfaces() != null) {
			for (Class<?> cc : c.getInterfaces()) {
				if (isAcceptedReturnType(cc)) {
					return true;
				}
			}
		}
		if (c.isAssignableFrom(Serializable.class) || c.equals(Serializable.class) || c.equals(Collection.class)
				|| c.equals(Map.class) || c.isPrimitive()) {
			return true;
		}

		return false;
	}

	/**
	 * Parameter types the console can fill from text: direct Number subclasses such as Integer
	 * (superclass Number), primitives, String or Boolean and their supertypes, and any array.
	 */
	private boolean isAcceptedType(Class<?> c) {
		if (c.getSuperclass() != null && !c.getSuperclass().equals(Object.class) && // not 1st level class
				c.getSuperclass().isAssignableFrom(Number.class)) { // are we based on number
			return true;
		}
		if (c.isPrimitive() || c.isAssignableFrom(String.class) || c.isAssignableFrom(Boolean.class) || c.isArray()) {
			return true;
		}
		return false;
	}

	/**
	 * Parse the methodName to produce the SMConsole command
	 */
	private String formatCommand(Class<? extends DataMgr> dmClass, String methodName) {
		// Apart from the special names, the lower-case prefix up to the first capital is
		// upper-cased and followed by a space. For example, getUserCount gives GET UserCount,
		// removeUser gives RM User, reinitCache gives REINITCache, and the all-lower-case refresh
		// gives REFRESH.
		if (methodName.equals("getStatus")) {
			return methodName.replaceFirst("getStatus", "STATUS allDMs");
		}
		else if (methodName.startsWith("remove")) {
			return methodName.replaceFirst("remove", "RM ");
		}
		else if (methodName.equals("reinitAppDAOs") || methodName.equals("reinitAllDAOs")) {
			return "REINIT";
		}
		else if (methodName.startsWith("reinit")) {
			return methodName.replaceFirst("reinit", "REINIT");
		}
		else {
			// Starts at index 1, so a leading capital never produces an empty prefix.
			for (int i = 1; i < methodName.length(); i++) {
				if (Character.isUpperCase(methodName.charAt(i))) {
					return methodName.replaceFirst(methodName.substring(0, i), methodName.substring(0, i).toUpperCase()
							+ " ");
				}
			}
		}
		return methodName.toUpperCase();
	}

	/**
	 * Return true if the DataMgr is not one of the DAOs
	 */
	protected boolean isBusinessLogicDM(Class<? extends DataMgr> dmClass) {
		// Only the direct superclass is compared, so a class that extends DataAccessObject or
		// DynamicDataMgr through an intermediate class counts as business logic.
		return dmClass.getSuperclass() != DataAccessObject.class && dmClass.getSuperclass() != DynamicDataMgr.class;
	}

	/**
	 * Returns true only for the four listed names, compared case-insensitively. loadMethods passes
	 * the Java method name here, and a true result marks an equal command as shared by two
	 * DataMgrs.
	 */
	private boolean canDuplicate(String cmdName) {
		if (cmdName.equalsIgnoreCase("status alldms")) {
			return false;
		}

		if (cmdName.equalsIgnoreCase("reinit") || cmdName.equalsIgnoreCase("reinitappdaos")
				|| cmdName.equalsIgnoreCase("reinitalldaos") || cmdName.equalsIgnoreCase("setapplication")) {
			return true;
		}
		return false;
	}

	/**
	 * Load the commands of all methods of the given DataMgr class that carry
	 * the SMConsole annotation, and register them in methodHash and
	 * dmMethodHash.
	 */
	@SuppressWarnings("unchecked")
	protected List<SMConsoleCommand> loadMethods(Class<? extends DataMgr> dmClass) {
		// getMethods returns public methods including inherited ones, so a command declared in a
		// base class is found in every subclass scanned.
		Method[] methods = dmClass.getMethods();
		List<SMConsoleCommand> curCmdList = new ArrayList<SMConsoleCommand>();
		try {
			for (Method m : methods) {
				if (m.isAnnotationPresent(SMConsole.class)) {
					SMConsole smConsole = m.getAnnotation(SMConsole.class);
					String[] paramNames = smConsole.parameterNames();
					if (testMode == false && smConsole.test()) {
						// no need for test methods on console unless in test
						// mode
						continue;
					}
					String cmdName = formatCommand(dmClass, m.getName());
					if (cmdName == null) {
						continue; // next method
					}
					Set<MethodClassPair> methList = null;
					boolean validCommand = true;
					List<SMConsoleParam> params = new ArrayList<SMConsoleParam>();
					// An unsupported parameter type does not stop the loop; the remaining
					// parameters are still collected, but the whole command is dropped.
					if (m.getParameterTypes().length != 0) {
						for (int i = 0; i < m.getParameterTypes().length; i++) {
							Class<?> cc = m.getParameterTypes()[i];
							if (isAcceptedType(cc)) {
								// Annotation names are matched by position; parameters beyond the
								// named ones get a null name.
								String name = (i < paramNames.length ? paramNames[i] : null);
								SMConsoleParam param = new SMConsoleParam(cc, name);
								if (m.isVarArgs() && i == m.getParameterTypes().length - 1) {
									param.setIsRequired(false); // vararg
																// indicate array
								}
								params.add(param);
							}
							else {
								validCommand = false;
							}
						}
					}
					// void methods are accepted without any return-type check.
					if (!m.getReturnType().getName().equals("void")) {
						if (!isAcceptedReturnType(m.getReturnType())) {
							validCommand = false;
						} // check the return type
						else {
							// check the type arguments of a generic return type
							Type returnType = m.getGenericReturnType();
							if (returnType instanceof ParameterizedType) {								
								ParameterizedType type = (ParameterizedType)returnType;
								Type[] typeArguments = type.getActualTypeArguments();
								for (Type typeArgument : typeArguments) {
									if (typeArgument instanceof Class) { // only plain class arguments are checked
										Class<?> typeArgClass = (Class<?>)typeArgument;										
										if (!isAcceptedReturnType(typeArgClass)) {
											validCommand = false;
										}										
									}
								}
							}
						}
					}
					if (validCommand) {
						// check and see if method with same name is registered,
						// need to differentiate for DataMgr class too
						methList = methodHash.get(cmdName);
						// SMConsoleCommand equality decides below whether this method is merged
						// into an existing command.
						SMConsoleCommand newCmd = new SMConsoleCommand(cmdName, params);
						newCmd.setDescription(smConsole.description());
						// if the command has already been added, check whether
						// this method is another overload of it
						if (methList != null) {
							// Only the first class in the set is taken, and the set's iteration
							// order decides which one that is; it only feeds the duplicate short
							// names.
							Class<? extends DataMgr> otherDataMgrClass = null;
							for (Iterator<MethodClassPair> iterator = methList.iterator(); iterator.hasNext();) {
								// Discover another class, just to compare the
								// base class of the two, not for which methods.
								MethodClassPair mcp = iterator.next();
								otherDataMgrClass = mcp.getClazz();
								break; // only the first one is needed
							}
							// Compares against commands from earlier classes and against those
							// already found in this class.
							List<SMConsoleCommand> tmpList = new ArrayList<SMConsoleCommand>(cmdList);
							tmpList.addAll(curCmdList);
							boolean sameExists = false;
							boolean otherCount = false;
							for (SMConsoleCommand curCmd : tmpList) {
								if (curCmd.getCmdName().equals(newCmd.getCmdName())) {
									if (curCmd.equals(newCmd)) {
										// not adding another command if same
										// type already exists, only the method
										methList.add(new MethodClassPair(m, dmClass));
										// For REINIT commands the names are rebuilt: a DebugDM
										// side becomes DAO, and a DebugDMAppBase with short name
										// FOO becomes FOODAO.
										if (canDuplicate(m.getName())) {
											String otherName = classShortNames.get(otherDataMgrClass);
											String curName = classShortNames.get(dmClass);
											// these commands change depending on
											// DebugDM or DebugDMAppBase
											if (curCmd.getCmdName().startsWith(("REINIT"))) {
												if (DebugDM.class
														.isAssignableFrom(otherDataMgrClass)) {
													otherName = DAO_SUFFIX;
												}
												if (DebugDM.class.isAssignableFrom(dmClass)) {
													curName = DAO_SUFFIX;
												}
												if (DebugDMAppBase.class
														.isAssignableFrom(otherDataMgrClass)) {
													otherName += DAO_SUFFIX;
												}
												if (DebugDMAppBase.class
														.isAssignableFrom(dmClass)) {
													curName += DAO_SUFFIX;
												}
											}
											// A class without a registered short name leaves its
											// name null; that case is logged instead of marking
											// the duplicate.
											if (curName == null || otherName == null) {
												log.warn("Missing short name for class " + dmClass);
											}
											else {
												curCmd.makeAsDuplicateCommand(otherName, curName);
											}
										}
										sameExists = true;
										continue; // the same command is not
													// added again
									}
									else if (curCmd.getParamCount() != newCmd.getParamCount()) {
										// overloads with a different parameter
										// count are added as well
										otherCount = true;
									}
								}
							}
							// A new overload is listed only when some same-name command differs in
							// parameter count and none is equal. A same-name command with the same
							// count that is not equal matches neither branch, so neither it nor
							// its method is registered.
							if (otherCount && !sameExists) {
								curCmdList.add(newCmd);
								methList.add(new MethodClassPair(m, dmClass));
							}
						}
						else { // methList was null
							// A new command name gets a fresh set that methodHash owns from here
							// on.
							methList = new WeakHashSet<MethodClassPair>();
							curCmdList.add(newCmd);
							methList.add(new MethodClassPair(m, dmClass));
						}
						// Re-stores the same set object when the name already existed; for a new
						// name this is where the set is first stored.
						methodHash.put(cmdName, methList); // For all possible
															// overloaded methods
															// for the given
															// command, put them
															// in a set

						Set<MethodClassPair> dmMethods = dmMethodHash.get(dmClass);
						if (null == dmMethods) {
							dmMethods = new HashSet<MethodClassPair>();
							dmMethodHash.put(dmClass, dmMethods); // Store for
																	// quick access
						}
						// Adds the whole set for this command, so pairs of other classes that
						// share the command name land here too.
						dmMethods.addAll(methList);
					}
				}
			}
		}
		catch (Exception e) {
			// An exception ends the scan of this class; commands found before it are still
			// returned.
			log.error("Exception loading SMConsole methods", e);
		}
		return curCmdList;
	}

	/**
	 * Only logs the destruction
	 */
	@Override
	public synchronized void destroy() {
		log.finer("Destroying SMConsoleListener");
	}

	/**
	 * Return the AppID for this listener
	 */
	@Override
	public DataDistLayerMessage.TargetAppId getListenerAppId() {
		return DataDistLayerMessage.TargetAppId.SMCONSOLE;
	}

	/**
	 * Membership and data events from the layer are ignored; only messages are acted on.
	 */
	@Override
	public void hostLeftTheGroup(DataDistLayerMemberAddr hostId, GroupCommIntf.DDLGroupType groupType) {
	}

	/**
	 * Answers discovery probes and toggles test mode; any other payload is only logged.
	 */
	@Override
	public void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
		Object payload = message.getPayload();
		log.finer("processMessage(senderId=" + senderId + ", message=" + payload + ")");

		// The reply goes straight back to the sender through the intra-cluster member, with
		// payload SMConsoleListener; a send failure is logged, not rethrown.
		if (payload instanceof String && payload.equals("FIND SMConsoleListener")) {
			DataDistLayerMember member = DataDistLayerFactory.getInstance().getIntraClusterMember();
			try {
				DataDistLayerMessage response = new DataDistLayerMessage(DataDistLayerMessage.TargetAppId.SMCONSOLE,
						10, "SMConsoleListener");
				member.sendMessage(senderId, response);
			}
			 catch (Exception e) {
                log.error("processMessage caught exception " + e);
            }
		}
		// Any testmode= payload containing true anywhere, e.g. testmode=true, enables test mode;
		// every other value disables it. The change only takes effect at the next loadAllMethods.
		if (payload instanceof String && payload.toString().startsWith("testmode=")) {
			if (payload.toString().contains("true")) {
				log.info("Test Mode enabled");
				testMode = true;
			}
			else {
				log.info("Test Mode disabled");
				testMode = false;
			}
		}
	}

	@Override
	public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
		// Loads on demand when a request arrives before any load has run.
		if (methodHash == null) {
			loadAllMethods();
		}
		// The payload must be an SMConsoleCommand; any other type throws ClassCastException here,
		// outside the try.
		SMConsoleCommand consoleMsg = (SMConsoleCommand)message.getPayload();

		List<SMConsoleParam> args = consoleMsg.getParams();
		String dmType = NON_DM;
		log.finer("handleMessage(): cmd=" + consoleMsg.getCmdType() + ", args=" + args);
		// The first argument selects a DataMgr only when it resolves to a registered short name,
		// e.g. FOODAO resolves like FOO; otherwise the request stays NON_DM.
		if (args != null && args.size() > 0 && args.get(0) != null) {
			dmType = args.get(0).getValue();
			if (getShortNameClass(dmType) == null) {
				dmType = NON_DM;
			}
			log.finer("Parameter is for DataMgr: " + dmType);
		}
		try {
			switch (consoleMsg.getCmdType()) {
			case METHODS:
				// METHODS always reloads, so the console sees the current test mode and the
				// current short names.
				List<SMConsoleCommand> commandList = loadAllMethods();
				if (commandList != null) {
					log.finer("handleMessage(): Returning " + commandList.size() + " methods");
				}
				else {
					log.finer("handleMessage(): commandList is null");
				}
				return commandList;
			case DEFINE:
				return printAll();
			case STATUS:
				// STATUS invokes every method registered under the command name, sorted by class
				// simple name, and splits DataMgrs by whether the result is OKAY. The text reads
				// Okay DMs:, a blank line, then Failed DMs:, with No failing DMs when none failed.
				StringBuffer okayDMs = new StringBuffer("Okay DMs:");
				StringBuffer failedDMs = new StringBuffer("Failed DMs:");
				// Comparing against the header length later shows whether any failure was
				// appended.
				int initialSize = failedDMs.length();

				List<MethodClassPair> sortedList = new ArrayList<MethodClassPair>(
						methodHash.get(consoleMsg.getCmdName()));
				Collections.sort(sortedList, new Comparator<MethodClassPair>() {
					@Override
					public int compare(MethodClassPair o1, MethodClassPair o2) {
						String name1 = o1.getClassStr();
						String name2 = o2.getClassStr();
						return name1.compareTo(name2);
					}
				});

				for (MethodClassPair pair : sortedList) {
					DataMgr curDM = getFactory().getDataMgr(pair.getClazz());
					Method method = pair.getMethod();
					if (method == null) {
						continue;
					}
					// The status method is invoked with no arguments.
					DataMgr.Status state = (DataMgr.Status)method.invoke(curDM);
					if (state == DataMgr.Status.OKAY) {
						okayDMs.append("\n  " + curDM.getClass().getSimpleName() + " " + state);
					}
					else {
						failedDMs.append("\n  " + curDM.getClass().getSimpleName() + " " + state);
					}
				}
				if (initialSize == failedDMs.length()) {
					failedDMs.append("\n  No failing DMs");
				}
				okayDMs.append("\n\n");
				okayDMs.append(failedDMs);

				return okayDMs.toString();
			default:
				DataMgr selectedDM;
				log.finest("received Method Command for debugger.");
				Method curMethod = null;
				// Without an explicit DataMgr, and always for GET DAOMemory, the first pair whose
				// parameter count equals the argument count is taken; set iteration order decides
				// among equal counts. When nothing matches, the switch is left and null is
				// returned.
				if ((dmType.equals(NON_DM)) || consoleMsg.getCmdName().equals("GET DAOMemory")) {
					// overloaded method
					Set<MethodClassPair> mpList = methodHash.get(consoleMsg.getCmdName());
					MethodClassPair pair = null;
					// search through list of methods for most appropriate
					// method to call. (base on # of parameters)
					if (mpList != null) {
						for (Iterator<MethodClassPair> iterator = mpList.iterator(); iterator.hasNext();) {
							MethodClassPair tmpPair = iterator.next();
							Method tmpMethod = tmpPair.getMethod();
							if (tmpMethod == null) {
								continue;
							}
							if (tmpMethod.getParameterTypes().length == args.size()) {
								pair = tmpPair;
								break;
							}
						}
					}
					if (pair == null) {
						break;
					}
					curMethod = pair.getMethod();
					Class<?> mainDataMgrClass = pair.getClazz();
					selectedDM = (DataMgr) getFactory().getDataMgr((Class)mainDataMgrClass);
				} // end non specified type
				else {
					// convert short name to the DataMgr
					selectedDM = getFactory().getDataMgr(getShortNameClass(dmType));
					if (log.isFinerEnabled()) {
						log.finer("TYPE: " + dmType + ", selected: " + selectedDM.getClass().getSimpleName());
					}
					// With an explicit DataMgr, the pair of that class is used; when several pairs
					// match, the last one iterated wins.
					for (MethodClassPair mcp : methodHash.get(consoleMsg.getCmdName())) {
						if (mcp.getClazz().equals(getShortNameClass(dmType))) {
							curMethod = mcp.getMethod();
						}
					}
				} // end of select specific dm
				if (curMethod != null) {
					log.finest("Found Method: " + curMethod.getName());
					// Sized by typed parameters only; untyped ones are skipped, and i advances
					// only for typed ones.
					Object[] curArgs = new Object[consoleMsg.getTypedParamCount()];
					int i = 0; // counter for curArgs
					for (SMConsoleParam param : consoleMsg.getParams()) {
						if (param == null) {
							continue;
						}
						if (param.isTypedParam() == false) {
							continue;
						} // only typed params are passed on
						Class<?> curType = param.getParamType();
						String paramObj = param.getValue();
						if (paramObj == null) {
							curArgs[i] = paramObj;
						}
						else if (curType.isPrimitive()) {
							// Only int, long, boolean, double, float and short primitives are parsed;
							// other primitive types leave null in curArgs. A malformed number throws
							// NumberFormatException, which the outer catch returns as text.
							if (param.getParamTypeStr().equalsIgnoreCase("int")) {
								curArgs[i] = Integer.parseInt(paramObj);
							}
							else if (param.getParamTypeStr().equalsIgnoreCase("long")) {
								curArgs[i] = Long.parseLong(paramObj);
							}
							else if (param.getParamTypeStr().equalsIgnoreCase("boolean")) {
								curArgs[i] = Boolean.parseBoolean(paramObj);
							}
							else if (param.getParamTypeStr().equalsIgnoreCase("double")) {
								curArgs[i] = Double.parseDouble(paramObj);
							}
							else if (param.getParamTypeStr().equalsIgnoreCase("float")) {
								curArgs[i] = Float.parseFloat(paramObj);
							}
							else if (param.getParamTypeStr().equalsIgnoreCase("short")) {
								curArgs[i] = Short.parseShort(paramObj);
							}
						}
						else { // not primitive, but still could be an array.
							// An array value arrives as one string joined by #. For example, 1#2#3
							// for an Integer[] parameter becomes three Integer.valueOf calls and
							// an Integer[] of length 3.
							List argList = new ArrayList<String>();
							boolean isArray = curType.isArray();
							if (isArray) {
								for (String s : paramObj.split("#")) {
									argList.add(s);
								}
								curType = curType.getComponentType();
							}
							else {
								argList.add(paramObj);
							}
							List<Object> tmpCurArgs = new ArrayList<Object>();
							for (Object curParam : argList) { // parse the array
								try {
									// Each value is converted through the type's static
									// valueOf(String). A type without one is built through its
									// String constructor, and a type with neither is treated as
									// String from then on.
									Method m = curType.getMethod("valueOf", String.class);
									Object[] params = { curParam };
									tmpCurArgs.add(m.invoke(null, params));
								}
								catch (NoSuchMethodException e) {
									try {
										tmpCurArgs.add(curType.getConstructor(String.class).newInstance(curParam));
									}
									catch (NoSuchMethodException e2) {
										curType = String.class; // no valueOf method or String
																// constructor, turn into string
										tmpCurArgs.add(curParam);
									}
								}
							}
							// The element type is curType after conversion, which is String once
							// the fallback has been taken.
							if (isArray) {
								log.finer("Array of " + curType.getSimpleName());
								curArgs[i] = Array.newInstance(curType, tmpCurArgs.size());
								int j = 0;
								for (Object o : tmpCurArgs) {
									Array.set(curArgs[i], j++, o);
								}
							}
							else {
								// String parameters, and parameters typed as a supertype of
								// String, receive the raw text; other types take the single
								// converted value.
								if (curType.isAssignableFrom(String.class)) {
									log.finer("String type");
									curArgs[i] = curType.cast(paramObj);
								}
								else {
									curArgs[i] = tmpCurArgs.get(0);
									log.finer("Number type " + curArgs[i].getClass());
								}
							}
						}
						i++;
					}
					if (log.isFinestEnabled()) {
						log.finest("Attempting to invoke on " + selectedDM.getClass().getSimpleName() + " for method "
								+ curMethod.getName() + "()");
					}
					if (selectedDM == null) {
						log.error("MainDM is null, cannot execute method call");
						break;
					}
					Object retVal = null;
					if (curArgs == null || curArgs.length == 0) {
						retVal = curMethod.invoke(selectedDM);
					}
					else {
						retVal = curMethod.invoke(selectedDM, curArgs);
					}
					// setApplication of a debug DM returns its result directly
					if ((DebugDMAppBase.class.isAssignableFrom(selectedDM.getClass()) ||
							DebugDM.class.isAssignableFrom(selectedDM.getClass())) &&
							curMethod.getName().equals("setApplication")) {
						return retVal;
					}
					// Arrays are rendered as "[a, b]". The trailing ", " is trimmed only
					// when the array is non-empty, so an empty array gives "[]".
					if (retVal != null && retVal.getClass().isArray()) {
						String tmpVal = new String("[");
						for (int k = 0; k < Array.getLength(retVal); k++) {
							// A null element throws NullPointerException here, which the outer
							// catch returns as text.
							tmpVal += Array.get(retVal, k).toString() + ", ";
						}
						if (Array.getLength(retVal) > 0) {
							tmpVal = tmpVal.substring(0, tmpVal.length() - 2);
						}
						tmpVal += "]";
						retVal = tmpVal;
					}
					// The text is written to a new UTF-8 temp file, and the File is returned in
					// place of the text; adjustEOL is applied first.
					String retValStr = adjustEOL(PrettyPrintObj(retVal));

					File tempFile = createTempFile();
					try (OutputStreamWriter writerToFile = createFileWriter(tempFile)) {
						writerToFile.write(retValStr);
					}
					return tempFile;
				}
				log.info("No such method for debugger: " + consoleMsg.getCmdName());
				break;
			}
		}
		catch (Exception e) {
			// Any failure, whether bad argument text, a missing method, or an exception thrown by
			// the invoked method, is returned to the console as text with its stack trace instead
			// of propagating.
			log.error("Exception handling message.  Exception passed on to the console.");
			return "Unable to successfully process request due to exception:\n" + e.getClass().getName() + ": "
					+ e.getMessage() + ": " + DMUtilities.getStackTrace(e);
		}
		// Reached when no method matched or no DataMgr was available.
		log.finer("handleMessage(): returning null");
		return null;
	}

	/**
	 * Lists each registered short name with its class, in WeakHashMap iteration order.
	 */
	protected String printAll() {
		StringBuilder retStr = new StringBuilder("DMs:");
		for (Map.Entry<Class<? extends DataMgr>, String> dm : classShortNames.entrySet()) {
			retStr.append("\n  " + dm.getValue() + " = " + dm.getKey());
		}
		return retStr.toString();
	}

	/**
	 * Resolves a short name case-insensitively after removing one trailing DAO, so fooDAO and FOO
	 * both find the class registered as foo, and a bare DAO becomes ALL. Returns null for null
	 * input or when nothing matches.
	 */
	public Class<? extends DataMgr> getShortNameClass(String shortName) {
		if (shortName == null)
			return null;

		shortName = shortName.toUpperCase().replaceFirst("DAO$", "");
		if (shortName.equals("")) {
			shortName = ALL_DMS;
		}
		for (Map.Entry<Class<? extends DataMgr>, String> entry : classShortNames.entrySet()) {
			if (shortName.equalsIgnoreCase(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public void otherMemberJoined(DataDistLayerMemberAddr otherMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
	}

	@Override
	public void thisMemberJoinedTheGroup(DataDistLayerMemberAddr thisMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
	}

	@Override
	public void dataStored(DataDistLayerMemberAddr senderId, DataDistLayerData data) {
	}

	@Override
	public void dataUpdated(DataDistLayerMemberAddr senderId, DataDistLayerData priorData,
			DataDistLayerData updatedData) {
	}

	@Override
	public void dataRemoved(DataDistLayerMemberAddr senderId, DataDistLayerData removedData) {
	}

	@Override
	public void bulkStoreReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
	}

	@Override
	public void bulkRemoveReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
	}

	/**
	 * Creates the output file in the default temp directory; subclasses can override it together
	 * with createFileWriter and adjustEOL.
	 */
	protected File createTempFile() throws IOException {
		return File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
	}

	protected OutputStreamWriter createFileWriter(File file) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
	}

	/**
	 * Returns the text unchanged; a subclass can convert line endings here.
	 */
	protected String adjustEOL(String str) {
		return str;
	}
}
