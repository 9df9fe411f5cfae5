/*
 * Names clones by UUID on one vCenter connection.
 */
package com.vmware.daas.cloneprep.service;

public class CloneActivationSpec {
   public String[] cloneUUIDs;
   public VcConfig.VcConnectionSpec vcConnSpec;
}
