/*
 * Callbacks for creating, changing or deleting keyspaces and column families, each given the
 * affected metadata; the change callbacks receive the metadata from before and after, in that
 * order.
 */
package com.jaltatia.asm.datamgr.listener.cassandra;

import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
import com.jaltatia.asm.datamgr.dao.cassandra.KeyspaceMetaData;

public interface SchemaChangeNotifier 
{
	void keyspaceCreated(KeyspaceMetaData km);
	void keyspaceChanged(KeyspaceMetaData oldKm, KeyspaceMetaData newKm);
	void keyspaceDeleted(KeyspaceMetaData km);
	void columnFamilyCreated(ColumnFamilyMetaData cfm);
	void columnFamilyChanged(ColumnFamilyMetaData oldCfm,
			ColumnFamilyMetaData newCfm);
	void columnFamilyDeleted(ColumnFamilyMetaData cfm);
	
}; // end interface SchemaChangeNotifier
