/*
 * Wraps the network configurations that discovery returns.
 */
package com.vmware.daas.cloneprep.model.cpe.discovery;

import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;

import java.util.List;

public class Networks {
   public List<NetworkConfig> networks;
}
