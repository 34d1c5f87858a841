package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of zr_service_license. The mode text is read into {@link LicenseMode}, which throws
 * IllegalArgumentException for a null or unknown mode.
 */
public class AusServiceLicense {

    private Long id;
    private String serviceName;
    private String serviceVersion;
    private String signatureToken;
    private LicenseMode licenseMode;

    public AusServiceLicense(Long id, String serviceName, String serviceVersion, String signatureToken,
            String licenseMode) {
        this.id = id;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.signatureToken = signatureToken;
        this.licenseMode = LicenseMode.fromString(licenseMode);
    }

    public Long getId() {
        return id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getSignatureToken() {
        return signatureToken;
    }

    public LicenseMode getLicenseMode() {
        return licenseMode;
    }
}
