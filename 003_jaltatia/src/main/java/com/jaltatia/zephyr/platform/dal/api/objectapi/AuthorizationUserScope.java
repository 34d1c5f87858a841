package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.util.List;

/**
 * The values of one feature (communication addresses, station, agent or mailbox numbers) a user
 * holds.
 */
public class AuthorizationUserScope {

    private String featureName;
    private List<String> featureValue;

    public AuthorizationUserScope(String featureName, List<String> featureValue) {
        this.featureName = featureName;
        this.featureValue = featureValue;
    }
}
