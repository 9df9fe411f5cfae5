/*
 * Names a group and the AD connection to read it through.
 */
package com.vmware.daas.cloneprep.service;

public class AdGroupSpec {
   public AdConfig.AdConnectionSpec adConnSpec;
   public String groupName;
}
