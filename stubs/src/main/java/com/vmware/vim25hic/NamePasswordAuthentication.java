// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class NamePasswordAuthentication {

   protected String username;
   protected String password;
   protected boolean interactiveSession;

   public String getUsername() {
      return username;
   }

   public void setUsername(String value) {
      this.username = value;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String value) {
      this.password = value;
   }

   public boolean isInteractiveSession() {
      return interactiveSession;
   }

   public void setInteractiveSession(boolean value) {
      this.interactiveSession = value;
   }
}
