// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualEthernetCard extends VirtualDevice {

   protected String addressType;
   protected String macAddress;
   protected String externalId;

   public String getAddressType() {
      return addressType;
   }

   public void setAddressType(String value) {
      this.addressType = value;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String value) {
      this.macAddress = value;
   }

   public String getExternalId() {
      return externalId;
   }

   public void setExternalId(String value) {
      this.externalId = value;
   }
}
