/*
 * Supplies the deployed applications, each given as a string.
 */
package com.velrerix.insight.intercept.application;

import java.util.List;

public interface DeployedApplications {
    public List<String> getDeployedApplications();
}
