// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfUserSession {

   protected List<UserSession> userSession;

   public List<UserSession> getUserSession() {
      if (userSession == null) {
         userSession = new ArrayList<>();
      }
      return userSession;
   }
}
