package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Provider connection interface.
 * Combines the subsystem and discovery operations required for processing CPE actions.
 */

public interface IProviderConnection extends IProviderSubsystem, IProviderDiscovery {

    /**
     * These return the delegates themselves. In ProviderConnection, getProviderDiscovery returns
     * null for Generic_Provider.
     */
    IProviderSubsystem getProviderSubsystem();
    IProviderDiscovery getProviderDiscovery();
    ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec();
}
