/*
 * Keeps an in-memory cache of applications, their name/value attributes, application-set
 * assignments and application-to-routing-policy links read from four tables, and derives for each
 * set a member list ordered by execution order. init reads all four tables into temporary maps
 * without holding the lock and merges attributes into applications. It then takes the write lock,
 * swaps the maps in, copies route-policy lists onto applications, and rebuilds assignIdMap and
 * setMap. updateDAO applies one row change for one of the four tables, rebuilds every set it
 * touched, and passes paired old/new objects to listeners; on a DMException it drops its collected
 * pairs and reinitializes. Readers take the read lock, and several return shallow copies of the
 * maps.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AppSetAssign;
import com.jaltatia.asm.datamgr.objectapi.AppSetMember;
import com.jaltatia.asm.datamgr.objectapi.AsmApplication;
import com.jaltatia.asm.datamgr.objectapi.MediaAttributes;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppSetDAO extends DataAccessObject {

	private final Logger log = AsmLogger.getLogger(AppSetDAO.class);

	/** Map: key= corresponding ID value */
	protected Map<Long, AsmApplication> applicationMap = new HashMap<Long, AsmApplication>();
	/** Map: key= corresponding ID value */
	protected Map<Long, Attribute> attributeMap = new HashMap<Long, Attribute>();
	/** Map: key=Application Set ID */
	protected Map<Long, List<AppSetAssign>> assignSetMap = new HashMap<Long, List<AppSetAssign>>();
	/** Map: key=Application Assignment ID */
	protected Map<Long, Long> assignIdMap = new HashMap<Long, Long>();
	/** Map: key=Application Set ID */
	protected Map<Long, List<AppSetMember>> setMap = new HashMap<Long, List<AppSetMember>>();

	/**
	 * Orders assignments by ascending execution order with nulls last; populateSetMapEntry uses it
	 * to sort each set's assignment list in place.
	 */
	protected final AppSorter sorter = new AppSorter();
	
	/*
	 * Map: key=Asm Application ID and 
	 * Value= list of Route Policy IDs 
	 */
	protected Map<Long, List<Long>> routePolicyIDListMap = new HashMap<Long, List<Long>>();
	
	/**
	 * Map: key=Asm Application to Route Policy row ID and
	 * value= Object of ApplicationRoutingPolicyPair  (i.e., Asm Application ID - Route Policy ID pair) 
	 */
	protected Map<Long,ApplicationRoutingPolicyPair> asmApplicationToRoutePolicyPairMap
						= new ConcurrentHashMap<Long,ApplicationRoutingPolicyPair>();
	
	/**
	 * One row of asmapplicationattribute, stored in attributeMap under its row id;
	 * attributesMapper turns an empty name or value into null.
	 */
	protected static class Attribute {
		public final Long appId;
		public final String name;
		public final String value;

		public Attribute(Long appId, String name, String value) {
			this.appId = appId;
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * One row of asmapplication_to_routingpolicy, stored in asmApplicationToRoutePolicyPairMap
	 * under its row id; its two fields are final, so a pair never changes after it is built.
	 */
	public static class ApplicationRoutingPolicyPair {
		private final long asmApplicationId;
		private final long routePolicyId;		
		
		public ApplicationRoutingPolicyPair(long asmApplicationId, long routePolicyId) {		
			this.asmApplicationId = asmApplicationId;
			this.routePolicyId = routePolicyId;
		}
				
		public long getAsmApplicationId() {
			return asmApplicationId;
		}
		
		public long getRoutePolicyId() {
			return routePolicyId;
		}
		
		public String toString() {
			return "ApplicationRoutingPolicyPair[" +
				"asmApplicationId=" + asmApplicationId +
				", routePolicyId=" + routePolicyId +
				"]";
		}
	}	
	
	//****************************** QUERIES *********************************//
	protected static final String getApplications;
	protected static final String getApplicationById;
	protected static final String getAttributes;
	protected static final String getAttributeById;
	protected static final String getAppSetAssignments;
	protected static final String getAppSetAssignmentById;
	protected static final String getApplicationRoutePolicy;
	protected static final String getApplicationRoutePolicyById;
	static {
		// The column names must match those read by applicationsMapper and applicationMapper; the
		// accepts, match_type and if_no_sdp columns are parsed with Enum.valueOf, so a value that
		// is not a constant name throws IllegalArgumentException.
		getApplications = "SELECT id, sipentity_id, do_media_filtering, accepts_audio, accepts_video, accepts_text"
		        + ", match_type, if_no_sdp"
				+ " FROM asmapplication";

		getApplicationById = "SELECT id, sipentity_id, do_media_filtering, accepts_audio, accepts_video, accepts_text"
		        + ", match_type, if_no_sdp"
				+ " FROM asmapplication WHERE id = ?";


		getAttributes = "SELECT id, asmapplication_id, attributename, attributevalue"
				+ " FROM asmapplicationattribute";

		getAttributeById = "SELECT id, asmapplication_id, attributename, attributevalue"
				+ " FROM asmapplicationattribute WHERE id = ?";


		// assignmentsMapper groups these rows by appset_id, so the query yields a map from set id
		// to that set's unsorted assignments.
		getAppSetAssignments = "SELECT id, application_id, appset_id, orderofexecution, ismandatory, isprimaryfs"
				+ " FROM asmappsetassign";

		getAppSetAssignmentById = "SELECT id, application_id, appset_id, orderofexecution, ismandatory, isprimaryfs"
				+ " FROM asmappsetassign WHERE id = ?";
		
		// The ById variants below select one row by primary key and are used only by updateDAO to
		// re-read a changed row.
		getApplicationRoutePolicy = "SELECT id, asmapplication_id, routingpolicy_id"
			+ " FROM asmapplication_to_routingpolicy";

        getApplicationRoutePolicyById =
                       "SELECT id, asmapplication_id, routingpolicy_id" +
                       " FROM asmapplication_to_routingpolicy WHERE id = ?";		
		
	}// end static initialization
	
	//*************************** END QUERIES ********************************//


	protected class AppSorter implements Comparator<AppSetAssign> {
		public int compare(AppSetAssign a1, AppSetAssign a2) {
			// Two nulls are equal, and a null sorts after any non-null assignment.
			if (a1 == null && a2 == null) {
				return 0;
			}
			else if (a1 == null) {
				return 1;
			}
			else if (a2 == null) {
				return -1;
			}
			// A negative result puts a1 first; for example orders 2 and 5 give 2 - 5 = -3, so the
			// order-2 assignment comes first.
			return a1.getOrder() - a2.getOrder();
		}
	}

	public AppSetDAO() {
		super(true);
	}



	/** Rebuilds the sorted member list of the given Application Set. */
	protected void populateSetMapEntry(Long setId) {
		// init and updateDAO both call this while they already hold the write lock.
		lock.acquireWriteLock();
		try {
			// The old entry is dropped first, so a null id or a set with no assignments left ends
			// with no setMap entry rather than a stale list.
			setMap.remove(setId);
			if (setId == null || !assignSetMap.containsKey(setId)) {
				return;
			}

			setMap.put(setId, new ArrayList<AppSetMember>());
			// The sort is done in place, so the list in assignSetMap itself stays ordered, and
			// members are appended in that order.
			Collections.sort(assignSetMap.get(setId), sorter);
			for (AppSetAssign assign : assignSetMap.get(setId)) {
				// Each member takes media attributes, sip entity id, route policy IDs, handle and
				// URI params from the assigned application, so every assigned application id must
				// be present in applicationMap when this runs.
				AppSetMember member = new AppSetMember(
						applicationMap.get(assign.getApplicationId()).getMediaAttributes(),
						assign.getMandatory(),
						assign.getPrimaryFS(),						
						applicationMap.get(assign.getApplicationId()).getSipEntityId(),
						applicationMap.get(assign.getApplicationId()).getRoutePolicyIDs(),
						applicationMap.get(assign.getApplicationId()).getHandle(),
						applicationMap.get(assign.getApplicationId()).getURIParams()
						);
				setMap.get(setId).add(member);
			}
		}
		finally {
			lock.releaseWriteLock();
		}
	}
	
	
	/**
	 * Gives each application that has an entry in routePolicyIDListMap the list stored there;
	 * applications with no entry keep whatever list they already had.
	 */
	protected void populateAllApplicationWithRoutePolicyList() {
		lock.acquireWriteLock();
		try {
			// With no links at all there is nothing to hand out, so the method returns early.
			if(routePolicyIDListMap == null || routePolicyIDListMap.isEmpty()) {
				//no route policy at all
				return;
			}
			
			Long applicationID;
			AsmApplication applicationValue;
			
			for(Map.Entry<Long, AsmApplication> applicationEntry : applicationMap.entrySet()) {
				applicationID = applicationEntry.getKey();
				applicationValue = applicationEntry.getValue();
				
				if(routePolicyIDListMap.containsKey(applicationID)) {
					//seems like this application is in the route policy list
					applicationValue.setRoutePolicyIDs(routePolicyIDListMap.get(applicationID));
				}
			}
		}
		finally {
			lock.releaseWriteLock();
		}
	}

	@Override
	protected Object getMainCollection() {
		// The union of every application and every assignment; attributes and route-policy pairs
		// are not part of it.
		Set<Object> mainTypes = new HashSet<Object>();
		mainTypes.addAll(applicationMap.values());
		for (List<?> list : assignSetMap.values()) {
			mainTypes.addAll(list);
		}
		return mainTypes;
	}

	@Override
	public synchronized void init() {
		if (log.isFineEnabled()) {
			log.fine("Initializing " + AppSetDAO.class.getSimpleName());
		}

		Map<Long, AsmApplication> applicationMapTMP;
    	Map<Long, Attribute> attributeMapTMP = null;
    	Map<Long, List<AppSetAssign>> assignSetMapTMP;
    	Map<Long,ApplicationRoutingPolicyPair> applicationRoutingPolicyMapTMP;
    	Map<Long, List<Long>> routePolicyIDListMapTMP;

		Object[] params = {};
		try {
			// All four queries run before the lock is taken, so readers keep seeing the previous
			// data while the database is read; any DMException marks the DAO failed, raises an
			// alarm and returns with the current maps untouched.
			attributeMapTMP = (Map<Long, Attribute>) dataSource.executeQuery(getAttributes, params, attributesMapper);		
			applicationMapTMP = (Map<Long, AsmApplication>) dataSource.executeQuery(getApplications, params, applicationsMapper);
			assignSetMapTMP = (Map<Long, List<AppSetAssign>>) dataSource.executeQuery(getAppSetAssignments, params, assignmentsMapper);
			applicationRoutingPolicyMapTMP = (Map<Long, ApplicationRoutingPolicyPair>) dataSource.executeQuery(getApplicationRoutePolicy, params, applicationsRoutePolicyMapper);
			routePolicyIDListMapTMP = buildRoutePolicyIDListMap(applicationRoutingPolicyMapTMP);
						


			// Now that all of the info is collected, set it to SM.
			// First, set the AsmApplications' attributes
            for (Attribute attribute : attributeMapTMP.values()) {
                // Attributes whose application id is not among the loaded applications are
                // dropped.
                if (applicationMapTMP.containsKey(attribute.appId)) {
                    applicationMapTMP.get(attribute.appId).setAttribute(attribute.name, attribute.value);
                }
            }
            setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		lock.acquireWriteLock();
		try {
			// The swap happens only when okay() holds after the status was set.
			if (okay()) {
                // Application:
                applicationMap = applicationMapTMP;

                // Attribute:
                attributeMap = attributeMapTMP;

                // AppSetAssignment and final AppSetMember sorted Set:
                assignSetMap = assignSetMapTMP;
								
				routePolicyIDListMap = routePolicyIDListMapTMP;
				
				asmApplicationToRoutePolicyPairMap = applicationRoutingPolicyMapTMP;
				
				// we need to update the available list of applications
				populateAllApplicationWithRoutePolicyList();

				// Both maps are built fresh after the swap, so populateSetMapEntry reads the new
				// applications and route-policy lists. assignIdMap maps each assignment row id to
				// its set id, and updateDAO uses it to find the list an assignment sits in.
				setMap = new HashMap<Long, List<AppSetMember>>();
				assignIdMap = new HashMap<Long, Long>();
				Long appSetId;
				for (Map.Entry<Long, List<AppSetAssign>> entry : assignSetMap.entrySet()) {
					appSetId = entry.getKey();
					for (AppSetAssign assign : entry.getValue()) {
						assignIdMap.put(assign.getId(), appSetId);
					}
					populateSetMapEntry(appSetId);
				}
			}
		}
		finally {
			lock.releaseWriteLock();
		}
	}
	
	
	/**
	 * Groups link rows by application id. For example rows 10:(1,7), 11:(1,9) and 12:(2,7) give
	 * 1:[7,9] and 2:[7]; order inside a list follows the input map's iteration order. The local
	 * map hides the field of the same name, and the field is not touched.
	 */
	protected Map<Long, List<Long>> buildRoutePolicyIDListMap(Map<Long,ApplicationRoutingPolicyPair> applicationRoutingPolicyMap) {
		Map<Long, List<Long>> routePolicyIDListMap = new HashMap<Long, List<Long>>();		
		
		long applicationId, routepolicy_id;
		ApplicationRoutingPolicyPair applicationRoutingPolicyObject;
		
		for(Map.Entry<Long,ApplicationRoutingPolicyPair> e:applicationRoutingPolicyMap.entrySet()) {
			applicationRoutingPolicyObject = e.getValue();
			//assuming correct data is coming
			applicationId = applicationRoutingPolicyObject.getAsmApplicationId();
			routepolicy_id = applicationRoutingPolicyObject.getRoutePolicyId();
			
			if(routePolicyIDListMap.containsKey(applicationId)==false) {
				//we need to update this map
				routePolicyIDListMap.put(applicationId, new ArrayList<Long>());
			}
			
			//we need to add the route policy i.e. for this application
			routePolicyIDListMap.get(applicationId).add(routepolicy_id);
		}
		
		return routePolicyIDListMap;
	}

	@Override
	public List<String> getDependentTables() {
		// The four tables whose row events updateDAO handles; any other table name falls through
		// every branch and changes nothing.
		ArrayList<String> list = new ArrayList<String>();
		list.add("asmapplication");
		list.add("asmapplicationattribute");
		list.add("asmappsetassign");
		list.add("asmapplication_to_routingpolicy");
		return list;
	}

	@Override
	public void updateDAO(DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		Long id = event.getKey();

		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id));
		}

		// Records whether this call holds the write lock, so the catch block and the finally block
		// release it at most once between them.
		boolean locked = false;
		// Ids of sets whose member lists are rebuilt once the branch has changed the maps; the
		// contains checks keep an id from being added twice in most branches.
		List<Long> setsToUpdate = new ArrayList<Long>();
		// Parallel lists: the entries at the same index are the before and after forms of one
		// object, and a null on either side means the object did not exist.
		List<Object> oldObjects = new ArrayList<Object>();
		List<Object> newObjects = new ArrayList<Object>();
		try {
			Object[] params = {};

			// Handle asmapplicationattribute
			if ("asmapplicationattribute".equals(tableName)) {
				AsmApplication newApplication = null;
				AsmApplication oldApplication = null;
				Attribute newAttribute = null;
				Attribute oldAttribute = null;

				// For insert and update the row is re-read by id before the lock is taken; a row
				// already gone again reads as a null newAttribute and is handled like a delete.
				if (operation != DAOReplicationEvent.OperationType.DELETE) {
					params = new Object[] { id };
					Map<Long, Attribute> map = (Map<Long, Attribute>) dataSource.executeQuery(getAttributeById, params, attributesMapper);
					newAttribute = map.get(id);
				}

				lock.acquireWriteLock();
				locked = true;
				// Removing the old attribute first lets the later put under the same id replace
				// it.
				oldAttribute = attributeMap.remove(id);
				if (oldAttribute != null) {
					oldApplication = applicationMap.get(oldAttribute.appId);
					if (oldApplication == null) {
						throw new DMException("AsmApplication does not exist for" + event);
					}
					// When the attribute was deleted or moved to another application, the old
					// owner is replaced by a copy without that name. Readers holding the previous
					// instance do not see the change. For a move the old owner's pair is recorded
					// here, because the variables are reused for the new owner below.
					if (newAttribute == null || !oldAttribute.appId.equals(newAttribute.appId)) {
						newApplication = new AsmApplication(oldApplication);
						newApplication.removeAttribute(oldAttribute.name);
						applicationMap.put(oldAttribute.appId, newApplication);
						if (newAttribute != null) {
							oldObjects.add(oldApplication);
							newObjects.add(newApplication);
						}
					}
                    // Update the correlating Set's Application as well:
					for (List<AppSetAssign> list : assignSetMap.values()) {
						for (AppSetAssign assign : list) {
							if (assign.getApplicationId() == oldAttribute.appId.longValue()
									&& !setsToUpdate.contains(assign.getAppSetId())) {
								setsToUpdate.add(assign.getAppSetId());
								break;
							}
						}
					}
				}

				if (newAttribute != null) {
					// If the row still exists, this is the unmodified stored application, because
					// the removal branch only replaces it when newAttribute is null or belongs to
					// another application.
					oldApplication = applicationMap.get(newAttribute.appId);
					if (oldApplication == null) {
						throw new DMException("AsmApplication does not exist for" + event);
					}
					newApplication = new AsmApplication(oldApplication);
					// For an update on the same application the old name is removed before the new
					// one is set. For example renaming attribute a to b on application 5 leaves 5
					// with b and without a.
					if (oldAttribute != null && oldAttribute.appId.equals(newAttribute.appId)) {
						newApplication.removeAttribute(oldAttribute.name);
					}
					newApplication.setAttribute(newAttribute.name, newAttribute.value);
					applicationMap.put(newAttribute.appId, newApplication);
					attributeMap.put(id, newAttribute);
                    // Update the correlating Set's Application as well:
					for (List<AppSetAssign> list : assignSetMap.values()) {
						for (AppSetAssign assign : list) {
							if (assign.getApplicationId() == newAttribute.appId.longValue()
									&& !setsToUpdate.contains(assign.getAppSetId())) {
								setsToUpdate.add(assign.getAppSetId());
								break;
							}
						}
					}
				}

				// This records the last application pair. For a delete it is the owner and its
				// copy without the attribute; for an insert or update it is the new owner.
				if (oldApplication != null || newApplication != null) {
                    oldObjects.add(oldApplication);
                    newObjects.add(newApplication);
				}
			}

			// Handle asmapplication
			else if ("asmapplication".equals(tableName)) {
				AsmApplication newApplication = null;
				if (operation != DAOReplicationEvent.OperationType.DELETE) {
					params = new Object[] { id };
					// applicationMapper returns null when the row no longer exists, which is then
					// treated as a delete.
					newApplication = (AsmApplication) dataSource.executeQuery(getApplicationById, params, applicationMapper);
				}

				lock.acquireWriteLock();
				locked = true;
                // Update the correlating Set's Application(s) as well:
				for (List<AppSetAssign> list : assignSetMap.values()) {
					for (AppSetAssign assign : list) {
						if (assign.getApplicationId() == id.longValue() && !setsToUpdate.contains(assign.getAppSetId())) {
							setsToUpdate.add(assign.getAppSetId());
							break;
						}
					}
				}
				AsmApplication oldApplication = applicationMap.remove(id);
				if (newApplication != null) {
					// Only an UPDATE gets its attributes back from attributeMap; an inserted
					// application starts with none here, and any attribute rows for it arrive as
					// their own events.
					if (operation == DAOReplicationEvent.OperationType.UPDATE) {
						// Fill in the Attributes!
						for (Attribute attribute : attributeMap.values()) {
							if (attribute.appId.equals(newApplication.getId())) {
								newApplication.setAttribute(attribute.name, attribute.value);
							}
						}
					}
					applicationMap.put(id, newApplication);
	                //populate all routepolicy id list
					if(routePolicyIDListMap.containsKey(id)) {
						//seems like this newApplication is having route policy id list
						newApplication.setRoutePolicyIDs(routePolicyIDListMap.get(id));
					}
				}

				if (oldApplication != null || newApplication != null) {
                    oldObjects.add(oldApplication);
                    newObjects.add(newApplication);
				}
			}

			// Handle asmappsetassign
			else if ("asmappsetassign".equals(tableName)) {
				AppSetAssign oldAssign = null;
				AppSetAssign newAssign = null;
				Map<Long, List<AppSetAssign>> map = null;
				if (operation != DAOReplicationEvent.OperationType.DELETE) {
					params = new Object[] { id };
					map = (Map<Long, List<AppSetAssign>>) dataSource.executeQuery(getAppSetAssignmentById, params, assignmentsMapper);
				}

				lock.acquireWriteLock();
				locked = true;
				// assignIdMap tells which set held this assignment, so only that list is searched.
				Long appSetId = assignIdMap.remove(id);
				if (appSetId != null && assignSetMap.containsKey(appSetId)) {
					for (AppSetAssign assign : assignSetMap.get(appSetId)) {
						if (assign.getId() == id) {
							oldAssign = assign;
							break;
						}
					}
					// If no matching assignment was found oldAssign is null, and removing null
					// from the list leaves it unchanged.
					assignSetMap.get(appSetId).remove(oldAssign);
					setsToUpdate.add(appSetId);
				}

				// For a non-delete the re-read map is keyed by set id, and the loop keeps the last
				// key. Exactly one assignment is expected; anything else throws DMException, which
				// leads to a full reinit. An update that moves an assignment from set A to set B
				// removes it from A above and adds it to B here, and both sets are rebuilt.
				if (map != null && !map.isEmpty()) {
					// Expecting a single assignment, aligned with the new 'id' of the object
					for (Long key : map.keySet()) {
						appSetId = key;
					}
					if (map.get(appSetId) != null && map.get(appSetId).size() == 1) {
						setsToUpdate.add(appSetId);
						assignIdMap.put(id, appSetId);
						if (!assignSetMap.containsKey(appSetId)) {
							assignSetMap.put(appSetId, new ArrayList<AppSetAssign>());
						}
						newAssign = map.get(appSetId).get(0);
						assignSetMap.get(appSetId).add(newAssign);
					}
					else {
						throw new DMException("Invalid data for " + operation + " event");
					}
				}
				// Lists left empty are removed from assignSetMap, so populateSetMapEntry then
				// drops the set from setMap as well.
				for (Long setId : setsToUpdate) {
					if (assignSetMap.containsKey(setId) && assignSetMap.get(setId).isEmpty()) {
						assignSetMap.remove(setId);
					}
				}

				if (oldAssign != null || newAssign != null) {
                    oldObjects.add(oldAssign);
                    newObjects.add(newAssign);
				}
			} // end if (("asmappsetassign")...
			
			
			// Handle asmapplication_to_routingpolicy
			else if("asmapplication_to_routingpolicy".equals(tableName)) {
				ApplicationRoutingPolicyPair oldApplicationRoutingPolicyPair = null;
				ApplicationRoutingPolicyPair newApplicationRoutingPolicyPair = null;
				
				//additional variables
				Map<Long, List<Long>> asmApplicationToRoutePolicyListMap	= null;				
				List<Long> newRoutePolicyIdList = null;
				List<Long> existingRoutePolicyIDs = null;
				Long applicationID = null, routePolicyID = null;				
				
				
				//Here, the query must return single row
				if(operation != DAOReplicationEvent.OperationType.DELETE) {
					
					params = new Object[] {id};
					
					Map<Long, ApplicationRoutingPolicyPair> singleApplicationToRoutePolicyMap = 
						(Map<Long,ApplicationRoutingPolicyPair>) dataSource.executeQuery(getApplicationRoutePolicyById, 
																						params, 
																						applicationsRoutePolicyMapper);	
					
					// The single-row map yields the new pair, and buildRoutePolicyIDListMap turns
					// it into a one-element list for that application.
					newApplicationRoutingPolicyPair = singleApplicationToRoutePolicyMap.get(id);
					//build now route policy id list
					asmApplicationToRoutePolicyListMap = buildRoutePolicyIDListMap(singleApplicationToRoutePolicyMap);
				}
				
				
				//lock the current table
				lock.acquireWriteLock();
				locked = true;
				
				//remove old appID
				Long oldApplicationID = null;
				// The pair stored under this link id, if any, tells which application and policy
				// the link held before the change.
				oldApplicationRoutingPolicyPair = asmApplicationToRoutePolicyPairMap.remove(id);
				
				if( oldApplicationRoutingPolicyPair != null) {
					oldApplicationID = oldApplicationRoutingPolicyPair.getAsmApplicationId();
					routePolicyID = oldApplicationRoutingPolicyPair.getRoutePolicyId();
					
					//remove the route policy id from the list
					//get the route policy ID list for this application
					existingRoutePolicyIDs = routePolicyIDListMap.get(oldApplicationID);
					// routePolicyID is a Long, so this is List.remove(Object), which removes the
					// value rather than an element at that index. A list must exist for the old
					// application.
					existingRoutePolicyIDs.remove(routePolicyID);
					
					// When the last policy is removed, the map entry goes away and the application
					// is handed a null list.
					if(existingRoutePolicyIDs.isEmpty()) {
						//remove the whole entry
						routePolicyIDListMap.remove(oldApplicationID);
						existingRoutePolicyIDs = null;
					} 
					
					AsmApplication existingApplication = applicationMap.get(oldApplicationID);
					if(existingApplication!=null) {
						existingApplication.setRoutePolicyIDs(existingRoutePolicyIDs);
					}
					

	                // Update the correlating Set's Application as well:
					for (List<AppSetAssign> list : assignSetMap.values()) {
						for (AppSetAssign assign : list) {
							if (assign.getApplicationId() == oldApplicationID.longValue()
									&& !setsToUpdate.contains(assign.getAppSetId())) {
								setsToUpdate.add(assign.getAppSetId());
								break;
							}
						}
					}
					
				}
				
				// check now if new object is present
				if(newApplicationRoutingPolicyPair != null) {
					//get the new application ID
					applicationID = newApplicationRoutingPolicyPair.getAsmApplicationId();
					
					// The one-element list built before the lock was taken supplies the new policy
					// id.
					newRoutePolicyIdList = asmApplicationToRoutePolicyListMap.get(applicationID);
										
					Long newRoutePolicyID = newRoutePolicyIdList.get(0);
					
					//add this id in the existing list
					List<Long> updatingList = routePolicyIDListMap.get(applicationID);
					
					// An application that already has a list gets the id appended unless it is
					// already there, and keeps its existing list object. For example [7] plus link
					// (4,9) gives [7,9], while another (4,7) leaves [7]. Without an existing list,
					// the one-element list becomes the application's list.
					if(updatingList != null) {
						if(updatingList.contains(newRoutePolicyID) == false) {
							updatingList.add(newRoutePolicyID);
						}
						newRoutePolicyIdList = updatingList;
					}
					
					//now add this object into object map + route policy ID list map
					asmApplicationToRoutePolicyPairMap.put(id, newApplicationRoutingPolicyPair);
					//populate route policy id map
					routePolicyIDListMap.put(applicationID,  newRoutePolicyIdList);
					
					
					//now populate new list in the respective application
					AsmApplication existingApplication = applicationMap.get(applicationID);
					// Route-policy changes are set on the stored application instance itself
					// rather than on a copy, so references already handed out see the new list.
					if(existingApplication!=null) {
						existingApplication.setRoutePolicyIDs(newRoutePolicyIdList);
					}
					
					// Update the correlating Set(s); as their policy ID might have changed!
					for (List<AppSetAssign> list : assignSetMap.values()) {
						for (AppSetAssign assign : list) {
							if (assign.getApplicationId() == applicationID.longValue()
									&& !setsToUpdate.contains(assign.getAppSetId())) {
								setsToUpdate.add(assign.getAppSetId());
								break;
							}
						}
					}
				}
				
				//update the listener
				if (oldApplicationRoutingPolicyPair != null || newApplicationRoutingPolicyPair != null) {
					// A changed link records its old and new pair together; an insert pairs null
					// with the new pair, and a delete pairs the old pair with null.
					oldObjects.add(oldApplicationRoutingPolicyPair);
					newObjects.add(newApplicationRoutingPolicyPair);
				}
				
			}// end if("asmapplication_to_routingpolicy")
			


            // Update the Set objects if they have been 'touched'!
            for (Long setId : setsToUpdate) {
                // Sets are rebuilt while the write lock is still held, so readers never see a set
                // that is out of step with the applications.
                populateSetMapEntry(setId);
            }
		} // end try{}
		catch (DMException e) {
			// The lock is released before reinit, and locked is reset so finally does not release
			// it again. Changes the branch already made stay in the maps until reinit replaces
			// them.
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
            // Discard the collected changes and reinitialize the data.
            oldObjects.clear();
            newObjects.clear();

			log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
			reinit();

			// When reinit fails the method returns here, so the success message is not logged.
			if (!okay()) {
				log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
				return;
			}

		} finally {
			if (locked) {
	            lock.releaseWriteLock();
	        }
        }

        // Listeners are called after the lock has been released.
        if (!oldObjects.isEmpty()) {
            updateListeners(oldObjects, newObjects);
        }

		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id) + "update successful");
		}
	}

	public List<AsmApplication> getAllAppsForSipEntityId(Long seId){
		// Linear scan of all applications; seId is unboxed for the comparison, so it must not be
		// null.
		List<AsmApplication> appList = new ArrayList<AsmApplication>();
		try{
			lock.acquireReadLock();
			for (AsmApplication app : applicationMap.values()) {
				if(app.getSipEntityId() == seId.longValue()) {
					appList.add(app);
				}
			}
		} finally{
			lock.releaseReadLock();
		}		
		return appList;
	}
	
	@SMConsole(description="Retrieve all provisioned Application Sets.")	
	public Map<Long, List<AppSetMember>> getAllAppSets() {
		lock.acquireReadLock();
		try {
			// This returns a copy taken under the read lock, so later updates do not show in it.
			return new HashMap<Long, List<AppSetMember>>(setMap);
		}
		finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * A set id with no entry gives a new empty list rather than null.
	 */
	public List<AppSetMember> getAppSet(Long setId) {
		lock.acquireReadLock();
		try {
			// A copy of the member list is returned, so callers cannot change setMap through it.
			if (setMap.containsKey(setId)) {
				return new ArrayList<AppSetMember>(setMap.get(setId));
			}
			return new ArrayList<AppSetMember>();
		}
		finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole (description="Retrieve all applications available for app-sequencing.")
	public Map<Long, AsmApplication> getAllApplications() {
		lock.acquireReadLock();
		try {
			// This returns a copy taken under the read lock, so later updates do not show in it.
			return new HashMap<Long, AsmApplication>(applicationMap);
		}
		finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * The stored instance is returned, not a copy. Attribute and application events replace the
	 * instance, while route-policy events change its list in place.
	 */
	public AsmApplication getAsmApplication(Long asmApplicationId) {
		lock.acquireReadLock();
		try {
			return applicationMap.get(asmApplicationId);
		}
		finally {
			lock.releaseReadLock();
		}
	}
	
	@SMConsole(parameterNames="sipEntityId",description="Get IDs of Application Sets that the given entity is a member of.")
	public List<Long> getAppSetIdsForEntity(long sipEntityId)
	{
		// There is no break in the inner loop, so a set with two members on the same entity is
		// listed twice.
		ArrayList<Long> list = new ArrayList<Long>();
		lock.acquireReadLock();
		try {
			for (Map.Entry<Long, List<AppSetMember>> setEntry : setMap.entrySet()) {
				for ( AppSetMember member : setEntry.getValue() ) {
					if ( member.getSipEntityId() == sipEntityId ) {
						list.add(setEntry.getKey());
					}
				}
			}
		}
		finally {
			lock.releaseReadLock();
		}
		return list;
	}
	

	@SMConsole(parameterNames="routingPolicyID", description="Get IDs of Application Sets that reference the given routingPolicyId.")
	public List<Long> getAppSetIdsForRoutingPolicyId(long routingPolicyID)
	{
		// The break ensures each set is listed at most once.
		ArrayList<Long> list = new ArrayList<Long>();
		lock.acquireReadLock();
		try {
			for (Map.Entry<Long, List<AppSetMember>> setEntry : setMap.entrySet()) {
				for ( AppSetMember member : setEntry.getValue() ) {
					// contains boxes the long argument to a Long, so the match is by value.
					List<Long> routingPolicyIDs = member.getRoutePolicyIDs();
					if ( routingPolicyIDs != null  && routingPolicyIDs.contains(routingPolicyID) ) {
						list.add(setEntry.getKey());
						break;
					}
				}
			}
		}
		finally {
			lock.releaseReadLock();
		}
		return list;
	}	
	
	@SMConsole (description="Retrieve all applications and correspondiing routing policy list.")
	public Map<Long,List<Long>> getAllApplicationToRoutingPolicies() {
		// The outer map is copied, but its lists are the same objects that route-policy events
		// change in place.
		lock.acquireReadLock();
		try {			
			// This returns a copy taken under the read lock, as getAllApplications does.
			return new HashMap<Long, List<Long>>(routePolicyIDListMap);
		}
		finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * Maps every asmapplication row into an AsmApplication keyed by its id, for init.
	 */
	protected static final ResultSetMapper applicationsMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, AsmApplication> map = new HashMap<Long, AsmApplication>();
			while (rs.next()) {
				map.put(rs.getLong("id"),
                new AsmApplication(rs.getLong("id"), rs.getLong("sipentity_id"), new MediaAttributes(
								rs.getBoolean("do_media_filtering"),
                                MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_audio")),
                                MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_video")),
                                MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_text")),
                                MediaAttributes.MatchType.valueOf(rs.getString("match_type")),
                                MediaAttributes.IfNoSdp.valueOf(rs.getString("if_no_sdp")))
                        ));
			}
			return map;
		}
	};

	/**
	 * Reads only the first row; with no row it returns null, which updateDAO treats as the
	 * application being gone.
	 */
	protected static final ResultSetMapper applicationMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			if (rs.next()) {
				return new AsmApplication(rs.getLong("id"), rs.getLong("sipentity_id"), new MediaAttributes(
                                rs.getBoolean("do_media_filtering"),
                                MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_audio")),
                                MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_video")),
                                MediaAttributes.MediaAccepts.valueOf(rs.getString("accepts_text")),
                                MediaAttributes.MatchType.valueOf(rs.getString("match_type")),
                                MediaAttributes.IfNoSdp.valueOf(rs.getString("if_no_sdp")))
                        );
			}
			return null;
		}
	};

	/**
	 * Unlike the other mappers this one is an instance field, so it is created per DAO instance.
	 */
	protected final ResultSetMapper attributesMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, Attribute> map = new HashMap<Long, Attribute>();
			while (rs.next()) {
				// Change '' to null
				String name = rs.getString("attributename");
				String value = rs.getString("attributevalue");
				// An empty string in either column becomes null, so an empty value and a NULL
				// column look the same to later code.
				if (name != null && name.isEmpty()) {
					name = null;
				}
				if (value != null && value.isEmpty()) {
					value = null;
				}

				map.put(rs.getLong("id"), new Attribute(rs.getLong("asmapplication_id"), name, value));
			}
			return map;
		}
	};

	/**
	 * Groups assignment rows by appset_id, creating a list on the first row seen for each set.
	 */
	protected static final ResultSetMapper assignmentsMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, List<AppSetAssign>> map = new HashMap<Long, List<AppSetAssign>>();
			long appSetId;
			while (rs.next()) {
				appSetId = rs.getLong("appset_id");
				if (!map.containsKey(appSetId)) {
					map.put(appSetId, new ArrayList<AppSetAssign>());
				}
				map.get(appSetId).add(new AppSetAssign(
						rs.getLong("id"),
						rs.getLong("application_id"),
						appSetId,
						rs.getInt("orderofexecution"),
						rs.getBoolean("ismandatory"),
						rs.getBoolean("isprimaryfs")));
			}
			return map;
		}
	};

	/**
	 * Keys each link by its own row id, so an application with several policies appears under
	 * several keys.
	 */
	protected static final ResultSetMapper applicationsRoutePolicyMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long,ApplicationRoutingPolicyPair> map = new HashMap<Long,ApplicationRoutingPolicyPair>();
			
			while (rs.next()) {
				map.put(rs.getLong("id"),
						new ApplicationRoutingPolicyPair(rs.getLong("asmapplication_id"), 
														rs.getLong("routingpolicy_id")));
			}
			return map;
		}
	};
}
