package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

/**
 * Interface for performing client authentication with APIServer
 */
public interface Authenticator {
   /**
    * Perform the authentication using the app's credential in the request
    * @param request
    * @param response
    * @return VDIContext on successful authentication. Otherwise null
    * @throws Exception
    */
   VDIContext authenticate(final HttpServletRequest request,
                                 final HttpServletResponse response) throws Exception;

   /**
    * Get the Authenticator name
    * @return Name
    */
   String getName();

   /**
    * Perform any post authentication task needed for the Authenticator.
    * Called after the session / RestSession is established
    * @param session
    * @param restSession
    */
   void postAuthentication(final HttpSession session,
                                  final SessionRestImpl restSession);
}
