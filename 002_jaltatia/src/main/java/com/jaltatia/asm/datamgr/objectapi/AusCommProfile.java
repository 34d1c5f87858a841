package com.jaltatia.asm.datamgr.objectapi;

/**
 * A communication profile of type "AUS" (an application server profile with its template).
 */
public class AusCommProfile extends CsCommProfile {

    private static final long serialVersionUID = 1L;

    protected final Long templateId;

    public AusCommProfile(long id, Long csCommProfileSetId, Long preferredHandleId, Long templateId) {
        super(id, "AUS", csCommProfileSetId, preferredHandleId);
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
