// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualMachineDefinedProfileSpec extends VirtualMachineProfileSpec {

   protected String profileId;

   public String getProfileId() {
      return profileId;
   }

   public void setProfileId(String value) {
      this.profileId = value;
   }
}
