/*
 * Selects VMs by moid, name or UUID within a template spec.
 */
package com.vmware.daas.cloneprep.model.cpe;

import com.vmware.daas.cloneprep.service.TemplateSpec;

public class VmInfoSpec {
   public TemplateSpec templateSpec;
   public String[] vmMOIDs;
   public String[] vmNames;
   public String[] vmUUIDs;
}
