package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;

/**
 * Component to compute overall counts and health of Health Hierarchy.
 */
public interface HealthStatusComputationHandler {

    /**
     * Computing counts and health status for the Health MO hierarchy.
     */
    Monitoring.HealthCounter computeHealth();

}
