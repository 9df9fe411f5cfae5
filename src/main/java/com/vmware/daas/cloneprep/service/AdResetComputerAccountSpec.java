/*
 * Request to reset a computer account, with its container, description and password.
 */
package com.vmware.daas.cloneprep.service;

public class AdResetComputerAccountSpec {
   public AdComputerAccountSpec accountIdentitySpec;
   public AdConfig.AdConnectionSpec adConnSpec;
   public String containerPath;
   public String description;
   public String password;
}
