package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.version.Version;

public class ProviderVersion extends Version{
    /**
     * Package-private. Parsing and comparison come from Version, which can reject the string with
     * CPException.
     */
    ProviderVersion(String versionStr) throws CPException {
        super(versionStr);
    }
}
