/*
 * Immutable holder of a group of ids whose equality ignores order.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SynchingCMs {
    public final Collection<Long> ids;
    
    public SynchingCMs( Collection<Long> ids ) {
    	// A null argument becomes an empty collection, so ids is never null and equals can call
    	// size on it unchecked. A non-null argument is copied into a new list, so later changes to
    	// the caller's collection do not show through.
    	if ( ids == null ) {
    		this.ids = Collections.unmodifiableCollection( new ArrayList<Long>() );
    	} else {
    		this.ids = Collections.unmodifiableCollection( new ArrayList<Long>( ids ) );
    	}
    }
    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the size, which equal instances always share.
		result = prime * result + ((ids == null) ? 0 : ids.size());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SynchingCMs other = (SynchingCMs) obj;
		// Instances are equal when their sizes match and every id of this one is contained in the
		// other, whatever the order.
		if (ids.size() != other.ids.size()) return false;
		for ( Long id: ids ) {
			if ( !other.ids.contains( id ) ) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "SynchingCMs" + ids;
	}    
}
