/*
 * VM record that adds instance UUID, OS type and path to VcObject.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcVm extends VcObject {
   public String instanceUuid;
   public String osType;
   public String path;
}
