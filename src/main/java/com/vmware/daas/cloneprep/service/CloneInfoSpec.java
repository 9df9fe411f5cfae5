/*
 * Asks for clones by UUID under a template, optionally with extended info.
 */
package com.vmware.daas.cloneprep.service;

public class CloneInfoSpec {
   public String[] cloneUUIDs;
   public boolean requestExtendedInfo;
   public String templateId;
   public VcConfig.VcConnectionSpec vcConnSpec;
}
