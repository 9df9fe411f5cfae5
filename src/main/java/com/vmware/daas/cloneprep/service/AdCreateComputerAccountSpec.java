/*
 * Request to create a computer account, with its password and description.
 */
package com.vmware.daas.cloneprep.service;

public class AdCreateComputerAccountSpec {
   public AdComputerAccountSpec accountIdentitySpec;
   public AdConfig.AdConnectionSpec adConnSpec;
   public String description;
   public String password;
}
