/*
 * Domain identity of the parent machine: computer name, FQDN and machine password.
 */
package com.vmware.daas.cloneprep.service;

public class ParentDomainJoinInfo {
   public String computerName;
   public String fqdn;
   public String machinePassword;
}
