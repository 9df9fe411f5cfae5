/*
 * Names a computer account, marks whether it is a Linux VM, and can nest another spec of the same
 * type.
 */
package com.vmware.daas.cloneprep.service;

public class AdComputerAccountSpec {
   public String accountName;
   public boolean isLinuxVm;
   public AdComputerAccountSpec accountIdentitySpec;
   public AdConfig.AdConnectionSpec adConnSpec;
}
