/*
 * Binds ServerUtil to three Session binding types, one nested subclass each: the global and local
 * summary views and the local reference data. Only the reference data util needs a prefix from its
 * caller; the others pass just the class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Session data objects onto the directory through their entity definitions.
 */
public class SessionUtil {
   public static class SessionGlobalSummaryViewUtil extends ServerUtil<Session.SessionGlobalSummaryView> {
      public SessionGlobalSummaryViewUtil() {
         super(Session.SessionGlobalSummaryView.class);
      }
   }

   public static class SessionLocalReferenceDataUtil extends ServerUtil<Session.SessionLocalReferenceData> {
      /**
       * @param prefix the cname of this object inside the entity that holds it
       */
      public SessionLocalReferenceDataUtil(String prefix) {
         // The prefix goes to the superclass unchanged, alongside the class literal.
         super(Session.SessionLocalReferenceData.class, prefix);
      }
   }

   public static class SessionLocalSummaryViewUtil extends ServerUtil<Session.SessionLocalSummaryView> {
      public SessionLocalSummaryViewUtil() {
         super(Session.SessionLocalSummaryView.class);
      }
   }
}
