/*
 * Request to move a computer account into another container.
 */
package com.vmware.daas.cloneprep.service;

public class AdMoveComputerAccountSpec {
   public AdComputerAccountSpec accountIdentitySpec;
   public AdConfig.AdConnectionSpec adConnSpec;
   public String containerPath;
}
