// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.mob;

/**
 * What the object browser answers: either an auth challenge or a page, with the session cookie.
 */
public class Response {
   private final boolean authChallenge;
   private final String sessionCookie;
   private final String page;

   public Response(boolean authChallenge, String sessionCookie, String page) {
      this.authChallenge = authChallenge;
      this.sessionCookie = sessionCookie;
      this.page = page;
   }

   public boolean isAuthChallenge() {
      return authChallenge;
   }

   public String getSessionCookie() {
      return sessionCookie;
   }

   public String getPage() {
      return page;
   }
}
