/*
 * A read-only view that exposes only getters, so nothing here can change the session's user.
 */
package com.vmware.vdi.vlsi.rest.reflect;

/**
 * The user side of a REST session, as the login and logout servlets and the authentication filter
 * read it.
 */
public interface RestSessionInfo {
   boolean isAuthenticated();

   String getUser();

   String getDomain();

   String getUserDisplayName();

   String getUserSid();
}
