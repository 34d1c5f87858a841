/*
 * Groups contact addresses into two maps, each from a Long key to a list of addresses, and prints
 * both.
 */
package com.jaltatia.asm.datamgr.objectapi.ppm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAddressLists {
    
    Map<Long, List<ContactAddress>>cscontactList = new HashMap<Long, List<ContactAddress>>(); 
    Map<Long, List<ContactAddress>> pciList = new HashMap<Long, List<ContactAddress>>();
    
    /**
     * Both maps start empty; the getters return the live maps, so callers fill and change them in
     * place.
     */
    public Map<Long, List<ContactAddress>> getCscontactList() {
        return cscontactList;
    }

    public Map<Long, List<ContactAddress>> getPciList() {
        return pciList;
    }

    @Override
    public String toString() {
        return "ContactAddressLists [cscontactList=" + cscontactList + ", pciList=" + pciList + "]";
    }
    
}
