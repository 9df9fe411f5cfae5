package com.vmware.daas.cloneprep.service.vcobject;

/**
 * Summary of a VC customization spec; lastUpdateTime is kept as a String.
 */
public class VcCustomizationSpec {
   public String description;
   public String guestOSType;
   public String lastUpdateTime;
   public String name;
}
