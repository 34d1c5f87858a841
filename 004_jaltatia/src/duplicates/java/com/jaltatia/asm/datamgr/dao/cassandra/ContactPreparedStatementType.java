package com.jaltatia.asm.datamgr.dao.cassandra;

/**
 * The parameter lists below give the bind order of each prepared statement in
 * ContactPreparedStatements; binds must follow that order. ADD_CONTACT takes 30 values and
 * UPDATE_CONTACT 29, with no createddatetime. The IF NOT EXISTS and IF variants are conditional
 * (lightweight transaction) writes. UPDATE_SMGR_CONTACT_REF_IF_NOT_EQUAL binds updatedatetime
 * twice: once as the new value and once as the condition.
 */
public enum ContactPreparedStatementType {
    /**
     * Add a contact
     * Query parameters: <contact.ownercsuserid> <contact.id> <contact.type> <contact.createddatetime> ... all other fields 
     */
    ADD_CONTACT,
    /**
     * Add a contact ref
     * Query parameters: <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype> <smgr_contact_ref.recid> <smgr_contact_ref.updatedatetime> <smgr_contact_ref.clmid> <smgr_contact_ref.contactid> 
     */
    ADD_SMGR_CONTACT_REF,
    /**
     * Add a contact ref if it doesn't already exist
     * Query parameters: <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype> <smgr_contact_ref.recid> <smgr_contact_ref.updatedatetime> <smgr_contact_ref.clmid> <smgr_contact_ref.contactid>
     */
    ADD_SMGR_CONTACT_REF_IF_NOT_EXISTS,
    /**
     * Delete a contact
     * Query parameters: <contact.ownercsuserid> <contact.id> 
     */
    DELETE_CONTACT,
    /**
     * Delete all contacts for an owner
     * Query parameters: <contact.ownercsuserid> 
     */
    DELETE_ALL_CONTACTS,
    /**
     * Delete a contact ref
     * Query parameters: <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype> <smgr_contact_ref.recid>  
     */
    DELETE_SMGR_CONTACT_REF,
    /**
     * Delete all contact refs for an owner
     * Query parameters: <smgr_contact_ref.ownercsuserid> 
     */
    DELETE_ALL_SMGR_CONTACT_REFS,
    /**
     * Get a contact
     * Query parameters: <contact.ownercsuserid> <contact.id> 
     */
    GET_CONTACT,
    /**
     * Get all contacts 
     * Query parameters: <contact.ownercsuserid>  
     */
    GET_ALL_CONTACTS,
    /**
     * Get count of contacts for a csuserid
     * Query parameters: <contact.csuserid>  
     */
    GET_CONTACTS_COUNT,
    /**
     * Get contact refs 
     * Query parameters: <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype> <smgr_contact_ref.recid>
     */
    GET_SMGR_CONTACT_REFS,
    /**
     * Get all contact refs for the record type
     * Query parameters: <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype>
     */
    GET_SMGR_CONTACT_REFS_BY_RECTYPE,
    /**
     * Get all contact refs for the contact id
     * Query parameters: <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.contactid>
     */
    GET_SMGR_CONTACT_REFS_BY_CONTACT_ID,
    /**
     * Get all contact refs for the owner id
     * Query parameters: <smgr_contact_ref.ownercsuserid>
     */
    GET_SMGR_CONTACT_REFS_BY_OWNER_ID,
    /**
     * Update a contact; will allow partial update (ie. add with a new update date time)
     * Be certain to set the update datetime
     * Query parameters: <contact.ownercsuserid> <contact.id> <contact.type> <contact.updatedatetime> ... all other fields 
     */
    UPDATE_CONTACT, 
    /**
     * Update a contact ref
     * Be certain to set the update datetime
     * Query parameters: <smgr_contact_ref.clmid> <smgr_contact_ref.contactid> <smgr_contact_ref.updatedatetime> <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype> <smgr_contact_ref.recid> 
     */
    UPDATE_SMGR_CONTACT_REF,
    /**
     * Update a contact ref if its update datetime differs
     * Be certain to set the update datetime
     * Query parameters: <smgr_contact_ref.clmid> <smgr_contact_ref.contactid> <smgr_contact_ref.updatedatetime> <smgr_contact_ref.ownercsuserid> <smgr_contact_ref.rectype> <smgr_contact_ref.recid> <smgr_contact_ref.updatedatetime>
     */
    UPDATE_SMGR_CONTACT_REF_IF_NOT_EQUAL,
    /**
     * Get all distinct owner csuserids of contacts
     * Query parameters: none
     */
    GET_OWNERCSUSERIDS
    
}
