/*
 * Adds a list of provider connections to the general service init spec.
 */
package com.vmware.daas.cloneprep.model.cpe;

import com.vmware.daas.cloneprep.service.ClonePrepServiceInitSpec;

import java.util.List;

public class CpeInitSpec extends ClonePrepServiceInitSpec {
   public List<ProviderConfig.ProviderConnectionSpec> providerConnSpecList;
}
