// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class GuestInfo {

   protected String toolsRunningStatus;
   protected String toolsVersionStatus;
   protected String toolsVersionStatus2;
   protected String guestId;
   protected String guestFullName;
   protected String hostName;

   public String getToolsRunningStatus() {
      return toolsRunningStatus;
   }

   public void setToolsRunningStatus(String value) {
      this.toolsRunningStatus = value;
   }

   public String getToolsVersionStatus() {
      return toolsVersionStatus;
   }

   public void setToolsVersionStatus(String value) {
      this.toolsVersionStatus = value;
   }

   public String getToolsVersionStatus2() {
      return toolsVersionStatus2;
   }

   public void setToolsVersionStatus2(String value) {
      this.toolsVersionStatus2 = value;
   }

   public String getGuestId() {
      return guestId;
   }

   public void setGuestId(String value) {
      this.guestId = value;
   }

   public String getGuestFullName() {
      return guestFullName;
   }

   public void setGuestFullName(String value) {
      this.guestFullName = value;
   }

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String value) {
      this.hostName = value;
   }
}
