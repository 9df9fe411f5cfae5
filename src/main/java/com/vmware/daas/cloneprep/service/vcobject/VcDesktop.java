/*
 * Desktop VM record with clone UUID, instance UUID and customization state text.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcDesktop extends VcObject {
   public String cloneUUID;
   public String customizationState;
   public String instanceUUID;
}
