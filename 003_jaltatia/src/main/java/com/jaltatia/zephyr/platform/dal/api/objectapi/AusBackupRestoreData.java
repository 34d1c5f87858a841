/*
 * Holds one backup or restore record as nineteen immutable values set once by the constructor and
 * read back through getters. Times, size, formats and status stay raw strings, and nothing here
 * parses or checks them. Equality and hashing cover the same nineteen fields. equals rejects other
 * classes, then hands off to compareFields, which runs one null-safe check per field. hashCode
 * splits its 31-multiplier chain across two private helpers. Because both sides use the full field
 * set, equal records always produce equal hash codes, so instances can serve as hash keys.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.util.Objects;

public class AusBackupRestoreData {
    
    /**
     * Every field is final with no setter, and every field type is an immutable Long or String, so
     * an instance cannot change after construction.
     */
    private final Long id;
    private final String clusterName;
    private final String operation;
    /**
     * Filled from the constructor argument named requestTime; the field and getter use the longer
     * name.
     */
    private final String requestedTime; 
    private final String initiatedTime;
    private final String completedTime;
    private final String lastStatusTime;
    private final String dbName;
    private final String serviceName;
    private final String schemaVersion;
    private final String size;
    private final String status;
    private final String disposition;
    private final String fileName;
    private final String pathOnServer;
    private final String backupCluster;
    /**
     * Part of both equals and hashCode like every other field. The class defines no toString of
     * its own, so printing an instance does not list field values.
     */
    private final String encryptionKey;
    private final String backupFormat;
    private final String dumpFormat;
    
    /**
     * Arguments map to fields in declaration order. No argument is checked, so any may be null,
     * and equals and hashCode treat null as an ordinary value.
     */
    public AusBackupRestoreData(Long id, String clusterName,
                String operation, String requestTime, String initiatedTime,
                String completedTime, String lastStatusTime, String dbName,
                String serviceName, String schemaVersion,
                String size, String status, String disposition,
                String fileName, String pathOnServer, String backupCluster, 
                String encryptionKey, String backupFormat,String dumpFormat) {
        this.id = id;
        this.clusterName = clusterName;
        this.operation = operation;        
        this.requestedTime = requestTime;
        this.initiatedTime = initiatedTime;
        this.completedTime = completedTime;
        this.lastStatusTime = lastStatusTime;
        this.dbName = dbName;
        this.serviceName = serviceName;
        this.schemaVersion = schemaVersion;
        this.size = size;
        this.status = status;
        this.disposition = disposition;
        this.fileName = fileName;
        this.pathOnServer = pathOnServer;
        this.backupCluster = backupCluster;
        this.encryptionKey = encryptionKey; 
        this.backupFormat = backupFormat;
        this.dumpFormat = dumpFormat;
    }
    
    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getBackupFormat() {
        return backupFormat;
    }

    public String getDumpFormat() {
        return dumpFormat;
    }

    /**
     * Boxed Long, so this may return null when the record was built without an id.
     */
    public Long getId() {
        return id;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getOperation() {
        return operation;
    }

    public String getRequestedTime() {
        return requestedTime;
    }

    public String getInitiatedTime() {
        return initiatedTime;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public String getLastStatusTime() {
        return lastStatusTime;
    }

    public String getDbName() {
        return dbName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public String getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }
    
    public String getDisposition() {
        return disposition;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPathOnServer() {
        return pathOnServer;
    }

    public String getBackupCluster() {
        return backupCluster;
    }

    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Each step multiplies the running value by 31 and adds the field's hash, or 0 for null;
        // int overflow wraps silently. For example, a null id gives 31 * 1 + 0 = 31 after this
        // first step.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((clusterName == null) ? 0 : clusterName.hashCode());
        result = prime * result + ((operation == null) ? 0 : operation.hashCode());
        result = prime * result + ((requestedTime == null) ? 0 : requestedTime.hashCode());
        result = prime * result + ((initiatedTime == null) ? 0 : initiatedTime.hashCode());
        result = prime * result + ((completedTime == null) ? 0 : completedTime.hashCode());
        result = prime * result + ((lastStatusTime == null) ? 0 : lastStatusTime.hashCode());
        result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode()); 
        // Passes the running value R from the first nine fields into the helper. The helper
        // carries R through ten more steps to get S, and the result becomes 31 * R + S, so all
        // nineteen fields affect the hash.
        result = prime * result + getHashCodeCalculated(prime, result);
        return result;
    }

    /**
     * Starts from the caller's running hash and folds in the last ten fields in the same
     * 31-multiplier pattern. The parameters are primitives, so the caller's result is untouched
     * until it uses the return value.
     */
    private int getHashCodeCalculated(final int prime, int result) {
        int sub_result = result;
        int sub_prime = prime;
        sub_result = sub_prime * sub_result + ((schemaVersion == null) ? 0 : schemaVersion.hashCode());
        sub_result = sub_prime * sub_result + ((size == null) ? 0 : size.hashCode());
        sub_result = sub_prime * sub_result + ((status == null) ? 0 : status.hashCode());
        sub_result = sub_prime * sub_result + ((disposition == null) ? 0 : disposition.hashCode());
        sub_result = sub_prime * sub_result + ((fileName == null) ? 0 : fileName.hashCode());
        sub_result = sub_prime * sub_result + ((pathOnServer == null) ? 0 : pathOnServer.hashCode());
        sub_result = sub_prime * sub_result + ((backupCluster == null) ? 0 : backupCluster.hashCode());
        sub_result = sub_prime * sub_result + ((encryptionKey == null) ? 0 : encryptionKey.hashCode());
        sub_result = sub_prime * sub_result + ((backupFormat == null) ? 0 : backupFormat.hashCode());
        sub_result = sub_prime * sub_result + getdumpFormatHashCode();
        return sub_result;
    }

    /**
     * Kept separate only for dumpFormat, the last field in the chain; null gives 0, as it does for
     * every other field.
     */
    private int getdumpFormatHashCode() {
        return (dumpFormat == null) ? 0 : dumpFormat.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // The same reference is equal to itself without any field comparison.
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // AusBackupRestoreData, which keeps equals symmetric.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        AusBackupRestoreData other = (AusBackupRestoreData) obj;
        // Reaching here means obj is a non-null AusBackupRestoreData, so the cast and the
        // field-by-field check cannot fail on type.
        if(!compareFields(other)){
            return false;
        }
        return true;
    }

    private boolean compareFields(AusBackupRestoreData other) {
        // The first check overwrites the initial true. The rest use non-short-circuit &=, so every
        // comparison always runs and their order has no effect on the result. Covers all nineteen
        // fields.
        boolean compareFlag= true;
        compareFlag = compareClusterNameField(other);
        compareFlag &= compareIdField(other);
        compareFlag &= compareOperationField(other);
        compareFlag &= compareRequestedTimeField(other);
        compareFlag &= compareInitiatedTimeField(other);
        compareFlag &= compareCompletedTimeField(other);
        compareFlag &= compareDBNameField(other);
        compareFlag &= compareServiceNameField(other);
        compareFlag &= compareSchemaVersionField(other);
        compareFlag &= compareSizeField(other);
        compareFlag &= compareStatusField(other);
        compareFlag &= compareDispositionField(other);
        compareFlag &= compareFileNameField(other);
        compareFlag &= comparePathOnServerField(other);
        compareFlag &= compareBackupClusterField(other);
        compareFlag &= compareLastStatusTimeField(other);
        // The last three fields use Objects.equals, which gives the same null-safe result as the
        // hand-written helpers: two nulls match, one null and one value do not.
        compareFlag &= Objects.equals(encryptionKey, other.encryptionKey);
        compareFlag &= Objects.equals(backupFormat, other.backupFormat);
        compareFlag &= Objects.equals(dumpFormat, other.dumpFormat);
        
        return compareFlag;
    }

    /**
     * Null-safe pattern shared by the helpers below. Two nulls match, a null against a value is a
     * mismatch, and otherwise the value's own equals decides.
     */
    private boolean compareBackupClusterField(AusBackupRestoreData other) {
        if (backupCluster == null)
        {
            if (other.backupCluster != null)
                return false;
        }
        else if (!backupCluster.equals(other.backupCluster))
            return false;
        
        return true;
    }

    /**
     * String.equals is case-sensitive, so paths differing only in letter case count as different.
     */
    private boolean comparePathOnServerField(AusBackupRestoreData other) {
        if (pathOnServer == null)
        {
            if (other.pathOnServer != null)
                return false;
        }
        else if (!pathOnServer.equals(other.pathOnServer))
            return false;
        return true;
    }

    /**
     * An empty file name and a null one are different: a null here against "" in the other record
     * returns false.
     */
    private boolean compareFileNameField(AusBackupRestoreData other) {
        if (fileName == null)
        {
            if (other.fileName != null)
                return false;
        }
        else if (!fileName.equals(other.fileName))
            return false;
        return true;
    }

    private boolean compareDispositionField(AusBackupRestoreData other) {
        if (disposition == null)
        {
            if (other.disposition != null)
                return false;
        }
        else if (!disposition.equals(other.disposition))
            return false;
        return true;
    }

    private boolean compareStatusField(AusBackupRestoreData other) {
        if (status == null)
        {
            if (other.status != null)
                return false;
        }
        else if (!status.equals(other.status))
            return false;
        return true;
    }

    /**
     * Size is compared as text, so "10" and "010" differ even if they denote the same amount.
     */
    private boolean compareSizeField(AusBackupRestoreData other) {
        if (size == null)
        {
            if (other.size != null)
                return false;
        }
        else if (!size.equals(other.size))
            return false;
        return true;
    }

    /**
     * Compared as text, so "1.0" and "1.00" are different versions here.
     */
    private boolean compareSchemaVersionField(AusBackupRestoreData other) {
        if (schemaVersion == null)
        {
            if (other.schemaVersion != null)
                return false;
        }
        else if (!schemaVersion.equals(other.schemaVersion))
            return false;
        return true;
    }

    private boolean compareServiceNameField(AusBackupRestoreData other) {
        if (serviceName == null)
        {
            if (other.serviceName != null)
                return false;
        }
        else if (!serviceName.equals(other.serviceName))
            return false;
        return true;
    }

    private boolean compareLastStatusTimeField(AusBackupRestoreData other) {
        if (lastStatusTime == null)
        {
            if (other.lastStatusTime != null)
                return false;
        }
        else if (!lastStatusTime.equals(other.lastStatusTime))
            return false;
        return true;
    }

    private boolean compareDBNameField(AusBackupRestoreData other) {
        if (dbName == null)
        {
            if (other.dbName != null)
                return false;
        }
        else if (!dbName.equals(other.dbName))
            return false;
        return true;
    }

    /**
     * Times are plain strings, so the same moment written in two formats counts as a mismatch.
     */
    private boolean compareCompletedTimeField(AusBackupRestoreData other) {
        if (completedTime == null)
        {
            if (other.completedTime != null)
                return false;
        }
        else if (!completedTime.equals(other.completedTime))
            return false;
        return true;
    }

    private boolean compareInitiatedTimeField(AusBackupRestoreData other) {
        if (initiatedTime == null)
        {
            if (other.initiatedTime != null)
                return false;
        }
        else if (!initiatedTime.equals(other.initiatedTime))
            return false;
        return true;
    }

    private boolean compareRequestedTimeField(AusBackupRestoreData other) {
        if (requestedTime == null)
        {
            if (other.requestedTime != null)
                return false;
        }
        else if (!requestedTime.equals(other.requestedTime))
            return false;
        return true;
    }

    private boolean compareOperationField(AusBackupRestoreData other) {
        if (operation == null)
        {
            if (other.operation != null)
                return false;
        }
        else if (!operation.equals(other.operation))
            return false;
        return true;
    }

    /**
     * id is a Long, so Long.equals compares values: two distinct Long objects holding 5 match.
     */
    private boolean compareIdField(AusBackupRestoreData other) {
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    /**
     * Called first in compareFields; its result sets the flag that the later checks are and-ed
     * into.
     */
    private boolean compareClusterNameField(AusBackupRestoreData other) {
        if (clusterName == null)
        {
            if (other.clusterName != null)
                return false;
        }
        else if (!clusterName.equals(other.clusterName))
            return false;
        return true;
    }
   
}
