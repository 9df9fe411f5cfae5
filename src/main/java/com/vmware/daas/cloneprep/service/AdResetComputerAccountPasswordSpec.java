/*
 * Request to set a computer account's password to a given value.
 */
package com.vmware.daas.cloneprep.service;

public class AdResetComputerAccountPasswordSpec {
   public AdComputerAccountSpec accountIdentitySpec;
   public AdConfig.AdConnectionSpec adConnSpec;
   public String password;
}
