// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationGuiUnattended {

   protected boolean autoLogon;
   protected int autoLogonCount;

   public boolean isAutoLogon() {
      return autoLogon;
   }

   public void setAutoLogon(boolean value) {
      this.autoLogon = value;
   }

   public int getAutoLogonCount() {
      return autoLogonCount;
   }

   public void setAutoLogonCount(int value) {
      this.autoLogonCount = value;
   }
}
