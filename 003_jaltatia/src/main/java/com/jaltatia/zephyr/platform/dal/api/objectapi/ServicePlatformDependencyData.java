/*
 * An immutable record of one dependency entry: two numeric ids, a dependency name, three action
 * strings for run, start and install time, and an application and archive name. Any field may be
 * null because the constructor checks nothing. The private comparison helpers treat null as equal
 * only to null, and equals ANDs them together. hashCode mixes the same eight fields, so equal
 * objects get equal hashes, which keeps the class usable as a key in hash-based collections.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class ServicePlatformDependencyData {
    private final Long   id;
    private final Long   versionId;
    private final String dependencyName;
    private final String runTimeAction;
    private final String startTimeAction;
    private final String installTimeAction;
    private final String applicationName;
    private final String archiveName;

    /**
     * Stores each argument unchanged, with no null or range checks; nulls are handled later by the
     * comparison helpers and hashCode.
     */
    public ServicePlatformDependencyData(Long id, Long versionId, String dependencyName, String runTimeAction,
            String startTimeAction, String installTimeAction, String applicationName, String archiveName) {
        super();
        this.id = id;
        this.versionId = versionId;
        this.dependencyName = dependencyName;
        this.runTimeAction = runTimeAction;
        this.startTimeAction = startTimeAction;
        this.installTimeAction = installTimeAction;
        this.applicationName = applicationName;
        this.archiveName = archiveName;
    }
    
    public Long getId() {
        return id;
    }
    
    public Long getVersionId() {
        return versionId;
    }
    
    public String getDependencyName() {
        return dependencyName;
    }

    public String getRunTimeAction() {
        return runTimeAction;
    }

    public String getStartTimeAction() {
        return startTimeAction;
    }

    public String getInstallTimeAction() {
        return installTimeAction;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and for each of the eight fields multiplies by 31 and adds that field's
        // hash, with null counting as 0. Int arithmetic wraps silently, so an instance whose
        // fields are all null hashes to 31^8 wrapped to int, which is -1807454463.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((versionId == null) ? 0 : versionId.hashCode());
        result = prime * result + ((dependencyName == null) ? 0 : dependencyName.hashCode());
        result = prime * result + ((runTimeAction == null) ? 0 : runTimeAction.hashCode());
        result = prime * result + ((startTimeAction == null) ? 0 : startTimeAction.hashCode());
        result = prime * result + ((installTimeAction == null) ? 0 : installTimeAction.hashCode());
        result = prime * result + ((applicationName == null) ? 0 : applicationName.hashCode());
        result = prime * result + ((archiveName == null) ? 0 : archiveName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns true at once for the same reference, before any field is compared.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Uses an exact class match, so an instance of a subclass is never equal to an instance of
        // this class, even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ServicePlatformDependencyData other = (ServicePlatformDependencyData) obj;
        
        if (!compareFields(other)) {
            return false;
        }

        return true;
    }

    /**
     * Checks versionId first, then id, then the six strings, and stops at the first mismatch. The
     * order only affects how soon it stops, not the result. Any field added here must also be
     * added to hashCode, or equal objects could hash differently.
     */
    private boolean compareFields(ServicePlatformDependencyData other) {
        if (!compareVersionField(other)) {
            return false;
        }
        
        if(!compareIdField(other)) {
            return false;
        }
        
        if (!compareDependencyField(other)) {
            return false;
        }

        if (!compareRunTimeActionField(other)) {
            return false;
        }

        if (!compareStartTimeActionField(other)) {
            return false;
        }

        if (!compareInstallTimeActionField(other)) {
            return false;
        }

        if (!compareApplicationNameField(other)) {
            return false;
        }

        if (!compareArchiveNameField(other)) {
            return false;
        }

        return true;
    }

    /**
     * Two nulls match, and null never matches a value. Otherwise Long.equals compares the numeric
     * values, so two different Long objects holding 5 match. The seven helpers below follow the
     * same pattern for their own fields.
     */
    private boolean compareIdField(ServicePlatformDependencyData other) {
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        
        return true;
    }

    private boolean compareVersionField(ServicePlatformDependencyData other) {
        if (versionId == null) {
            if (other.versionId != null) {
                return false;
            }
        } else if (!versionId.equals(other.versionId)) {
            return false;
        }
        
        return true;
    }

    private boolean compareDependencyField(ServicePlatformDependencyData other) {
        if (dependencyName == null) {
            if (other.dependencyName != null) {
                return false;
            }
        } else if (!dependencyName.equals(other.dependencyName)) {
            return false;
        }
        
        return true;
    }

    private boolean compareRunTimeActionField(ServicePlatformDependencyData other) {
        if (runTimeAction == null) {
            if (other.runTimeAction != null) {
                return false;
            }
        } else if (!runTimeAction.equals(other.runTimeAction)) {
            return false;
        }
        
        return true;
    }

    private boolean compareStartTimeActionField(ServicePlatformDependencyData other) {
        if (startTimeAction == null) {
            if (other.startTimeAction != null) {
                return false;
            }
        } else if (!startTimeAction.equals(other.startTimeAction)) {
            return false;
        }
        
        return true;
    }

    private boolean compareInstallTimeActionField(ServicePlatformDependencyData other) {
        if (installTimeAction == null) {
            if (other.installTimeAction != null) {
                return false;
            }
        } else if (!installTimeAction.equals(other.installTimeAction)) {
            return false;
        }
        
        return true;
    }

    private boolean compareApplicationNameField(ServicePlatformDependencyData other) {
        if (applicationName == null) {
            if (other.applicationName != null) {
                return false;
            }
        } else if (!applicationName.equals(other.applicationName)) {
            return false;
        }
        
        return true;
    }

    private boolean compareArchiveNameField(ServicePlatformDependencyData other) {
        if (archiveName == null) {
            if (other.archiveName != null) {
                return false;
            }
        } else if (!archiveName.equals(other.archiveName)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Lists all eight fields in declaration order; a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "ServicePlatformDependencyData [id=" + id + ", versionId=" + versionId + ", dependencyName=" + dependencyName + ", runTimeAction=" + runTimeAction + ", startTimeAction="
                + startTimeAction + ", installTimeAction=" + installTimeAction + ", applicationName=" + applicationName + ", archiveName=" + archiveName + "]";
    }
}
