/*
 * Version subtype for provider versions; the package-private constructor hands the string straight
 * to Version.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.version.Version;

public class ProviderVersion extends Version{
    ProviderVersion(String versionStr) throws CPException {
        super(versionStr);
    }
}
