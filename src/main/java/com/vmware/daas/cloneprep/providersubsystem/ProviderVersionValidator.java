/*
 * Checks a provider's reported version against a per-type minimum. The table of minimums is built
 * lazily on first use, and each call parses the current version before comparing it with the
 * minimum.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;
import com.vmware.daas.cloneprep.model.cpe.ProviderType;

import java.util.Map;

public class ProviderVersionValidator {
    public static final String NUTANIX_PRISM_MIN_VERSION = "0.0.0"; 
    public static final String GENERIC_PROVIDER_DEFAULT="0.0.0";
    private static Map<ProviderType, ProviderVersion> providerMinSupportVersions;
    /**
     * This flag is set only after the map is fully built. If a ProviderVersion constructor throws,
     * the flag stays false and the next call tries again.
     */
    private static boolean mapIntialized = false;
    
    private static void InitMap() throws CPException {
        if (mapIntialized) {
            return;
        }
        
        // Map.ofEntries returns an immutable map, so the minimums cannot change after
        // initialization.
        providerMinSupportVersions = Map.ofEntries(
                Map.entry(ProviderType.Nutanix_Prism, new ProviderVersion(NUTANIX_PRISM_MIN_VERSION)),
                Map.entry(ProviderType.Generic_Provider, new ProviderVersion(GENERIC_PROVIDER_DEFAULT))
                );
        mapIntialized = true;
    }
    
    public static void ValidateMinimumVersionSupport(ProviderType providerType, String currVersionStr)
            throws CPException, CPUnsupportedVersionException {
        InitMap();
        
        // Check minimum provider version required for the provider type
        final ProviderVersion currVersion = new ProviderVersion(currVersionStr);
        // Any provider type other than Nutanix_Prism and Generic_Provider ends up here.
        if (!providerMinSupportVersions.containsKey(providerType)) {
            throw new CPException("No minimum supported version defined for provider type " + providerType);
        }

        final ProviderVersion minVersion = providerMinSupportVersions.get(providerType);
        // For example, a Nutanix_Prism version that compares below "0.0.0" raises
        // CPUnsupportedVersionException carrying both version strings.
        if (currVersion.isLessThan(minVersion)) {
            throw new CPUnsupportedVersionException(minVersion.versionStr, currVersion.versionStr);
        }
    }

}
