/*
 * Authenticates a REST caller from a client certificate whose details arrive as request
 * attributes: an error code and values extracted from the certificate. The entry point reads or
 * creates a per-session SessionCertAuthFlags, fixes the certificate mode for the session, and
 * rejects bad certificates. It then tries SID extension, custom altSecIds and legacy UPN mapping
 * in that order, each only if its bit is set in the mapping control. Successful paths end in
 * getVdiContext, which records the required flag, sends the login event and adds the user-or-group
 * header. postAuthentication copies the flags from the HttpSession into the RestSession, which is
 * where later calls look for them.
 */
package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.adamwrapper.ad.AdAdapter;
import com.vmware.vdi.adamwrapper.ad.AdUserAuthInfo;
import com.vmware.vdi.adamwrapper.ad.WinAuthAdAdapter;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.admin.be.roles.CommonUserManager;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.JMSMessageSecurity;
import com.vmware.vdi.messagesecurity.MessageSecurityException;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.vmware.vdi.servercommon.auth.CertificateAuthHandler;
import com.vmware.vdi.servercommon.auth.CertificateAuthHandler.CertAuthMode;
import com.vmware.vdi.servercommon.auth.CertificateExtractedValues;
import com.vmware.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.vmware.vdi.vlsi.rest.exceptions.InvalidUserCredentialsException;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.vmware.vim.vmomi.server.session.SessionObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Implementation of Authenticator for Certificate authentication
 */
public class CertificateAuthenticator implements Authenticator {

   private static final Logger log = Logger.getLogger(CertificateAuthenticator.class);
   /**
    * One key for two stores: the HttpSession attribute written at first use, and the RestSession
    * object read on later calls.
    */
   public static final String SESSION_CERTAUTH_FLAGS = "CertAuthFlags";
   public static final String CERTAUTH_MODE = "CertAuthMode";

   private static final String name = "CertificateAuthenticator";
   /**
    * Bit masks tested against the mapping control. For example, a control of 5 (SID|LEGACY)
    * enables SID and UPN mapping but skips custom altSecIds.
    */
   private static final int LEGACY=1;
   private static final int CUSTOM=2;
   private static final int SID=4;
   private static final CertificateAuthHandler certificateAuthHandler = CertificateAuthHandler.getCertificateAuthHandler();

   /**
    * @param request
    * @param response
    * @return VDIContext on successful authentication. Otherwise null
    * @throws Exception
    */
   @Override
   public VDIContext authenticate(final HttpServletRequest request,
                                  final HttpServletResponse response)
         throws Exception {
      try {
         // Only InvalidUserCredentialsException becomes null. ADAMConnectionFailedException,
         // MessageSecurityException and unchecked errors, such as a non-numeric error attribute,
         // reach the caller.
         return configureSessionAndAuthenticate(request, response);
      } catch (final InvalidUserCredentialsException e) {
         log.debug("InvalidUserCredentialsException:{}", new Object[] {e.getMessage()});
         return null;
      }
   }

   /**
    * @param session
    * @param restSession
    */
   @Override
   public void postAuthentication(final HttpSession session, final SessionRestImpl restSession) {
      // configureSessionAndAuthenticate looks for flags in the RestSession, but a new object is
      // stored only in the HttpSession. This copy lets later requests reuse the same flags.
      if (session.getAttribute(SESSION_CERTAUTH_FLAGS) != null) {
         restSession.putSessionObject(SESSION_CERTAUTH_FLAGS,
               (SessionObject) session.getAttribute(SESSION_CERTAUTH_FLAGS));
      }
   }

   @Override
   public String getName() {
      return name;
   }


   /**
    * Clears invalid session and perform fresh authenticate
    * @param request
    * @param response
    * @return VDIContext on successful authentication. Otherwise null
    * @throws com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException
    * @throws com.vmware.vdi.messagesecurity.MessageSecurityException
    * @throws com.vmware.vdi.vlsi.rest.exceptions.InvalidUserCredentialsException
    */
   private VDIContext configureSessionAndAuthenticate(final HttpServletRequest request, final HttpServletResponse response)
         throws ADAMConnectionFailedException, MessageSecurityException, InvalidUserCredentialsException {

      /* The certificate is mapped to a user in this order, as far as enabled by the
       * mapping control: certificate SID extension, custom altSecIds, legacy UPNs.
       * If no mapping succeeds, InvalidUserCredentialsException is thrown.
       */
      SessionCertAuthFlags sessionCertAuthFlags = null;

      // getSession() creates a session if none exists, so flags can be stored even on a first
      // request.
      final HttpSession session = request.getSession();
      final SessionRestImpl restSession = (SessionRestImpl) session.getAttribute("RestSession");
      if (restSession != null) {
         sessionCertAuthFlags = (SessionCertAuthFlags) restSession.getSessionObject(SESSION_CERTAUTH_FLAGS);
      }

      if(sessionCertAuthFlags==null) {
         sessionCertAuthFlags = new SessionCertAuthFlags();
         // Stored in the HttpSession, not the RestSession. It stays invisible to the lookup above
         // until postAuthentication copies it.
         session.setAttribute(SESSION_CERTAUTH_FLAGS, sessionCertAuthFlags);
      }

      final CertAuthMode certAuthMode = certificateAuthHandler.getCertAuthMode();

      // Reports the current configured mode, not the session's mode, on both the request and the
      // response.
      request.setAttribute(CERTAUTH_MODE, certAuthMode.name());
      response.addHeader("X-VDM-SmartCardSupportForAdmin", certAuthMode.name());

      CertAuthMode sessionCertAuthMode = sessionCertAuthFlags.sessionCertAuthMode;
      // The mode is fixed at the first call in a session. Later configuration changes do not alter
      // this session's OFF/OPTIONAL checks. The required flag passed below still uses the current
      // mode.
      if (sessionCertAuthMode == null) {
         sessionCertAuthMode = certAuthMode;
         sessionCertAuthFlags.sessionCertAuthMode = sessionCertAuthMode;
      }

      if (CertAuthMode.OFF == sessionCertAuthMode) {
         return null;
      }

      final String error  = (String) request.getAttribute("com.vmware.vdi.cert.int.error");
      // The attribute is parsed as an integer. Zero or a negative value counts as no error.
      final Integer errorCode = (error==null ? null : Integer.valueOf(error));
      if (errorCode != null           // Something went wrong
            && errorCode.intValue()>0) {
         // Example: error "1" in OPTIONAL mode returns null. The same error in REQUIRED mode
         // stores the key "filters.auth.smartcard.1" and throws.
         if (CertAuthMode.OPTIONAL == sessionCertAuthMode && errorCode.intValue() == 1) {  // badcert && OPTIONAL mode
            /* If OPTIONAL mode and we have a cert issue then return null so other authentication can be tried */
            return null;
         }
         request.getSession(true).setAttribute("certAuthMessageKey","filters.auth.smartcard."+errorCode);
         throw new InvalidUserCredentialsException("Invalid Certificate "+errorCode);
      }

      final MessageSecurityHandler handler = new WrappedMessageSecurityHandler(JMSMessageSecurity.getHandler());
      final CertificateExtractedValues  values  = new CertificateExtractedValues(request, errorCode, handler);
      // Without signature data the result is null in every mode, REQUIRED included.
      if (values.signature == null) {  // no signature information
         return null;
      }

      final int  certMappingControl = CommonConfigCache.getInstance().getCertAuthMappingControl();
      // Once the SID path is taken, it never falls through to custom or UPN mapping. Any failure
      // other than a connection error becomes InvalidUserCredentialsException. This includes the
      // null-context exception thrown just below, which the catch re-wraps with a longer message.
      if (values.sid!=null && (certMappingControl&SID)==SID) {  // SID obtained
         try {
            VDIContext vdiContext = authenticateAndSetSessionFlagsUsingSid(request, response,
               values.sid, certAuthMode == CertAuthMode.REQUIRED, sessionCertAuthFlags);
            if (vdiContext == null) {
              throw new InvalidUserCredentialsException("Cannot create context using certificate SID extension");
            }
            return vdiContext;
         } catch (final ADAMConnectionFailedException e) {
            throw e;
         } catch (final Exception e) {
            throw new InvalidUserCredentialsException("Cannot authenticate using certificate SID extension: "+e.getMessage());
         }
      }
      if (!values.customStrings.isEmpty() &&
            (certMappingControl&CUSTOM)==CUSTOM) { // Custom mapping enabled
         final AdAdapter adAdapter = WinAuthAdAdapter.getInstance();
         try {
            // Copied into a set, so duplicate altSecIds are passed only once.
            Set<String> altSecIds = new HashSet<>(values.customStrings);
            final AdUserAuthInfo uInfow = adAdapter.getUserByMatchingAltSecIds(altSecIds, true, null);
            // A missing user or a null context falls through to UPN mapping, as does a
            // WinAuthException in the catch below. Other exceptions end the attempt.
            if (uInfow == null) {
                log.debug("Cannot lookup user using altSecIds");
             } else {
                 VDIContext vdiContext = authenticateAndSetSessionFlagsUsingSid(request, response,
                 uInfow.getUserSid(), certAuthMode == CertAuthMode.REQUIRED, sessionCertAuthFlags);
                 if (vdiContext != null) {
                   return vdiContext;
                 }
                 log.debug("Cannot authenticate user using altSecIds");
             }
          } catch (final ADAMConnectionFailedException e) {
             throw e;
          } catch (final Exception e) {
             // Log a lookup failure and fall through to UPN mapping.
             if (!(e instanceof WinAuthException)) {
                throw new InvalidUserCredentialsException("Cannot authenticate user using altSecIds: {}" + e.getMessage());
             } else {
                log.error("Cannot lookup user using altSecIds");
             }
          }
         // Not able to map certificate value through Custom mapping. Fall through to LEGACY mechanism
      }
      // Reached when the custom path is disabled, not applicable or fell through. Without UPNs or
      // the LEGACY bit, authentication fails here.
      if (values.legacyUpns.isEmpty() ||
            (certMappingControl&LEGACY)!=LEGACY) {
         throw new InvalidUserCredentialsException("Smart Card auth failed for Admin.");
      }
      // A HashSet, so the later comparison with the session's stored UPNs is order-insensitive set
      // equality.
      final Set<String> upns = new HashSet<>(values.legacyUpns);

      final VDIContext vdiContext = authenticateAndSetSessionFlags(request, response, session,
         upns, (certAuthMode == CertAuthMode.REQUIRED), sessionCertAuthFlags);
      if (vdiContext == null) {
         throw new InvalidUserCredentialsException("Cannot authenticate user using UPNs");
      }
      return vdiContext;
   }

   private VDIContext authenticateAndSetSessionFlags(final HttpServletRequest request,
                                                     final HttpServletResponse response,
                                                     final HttpSession session,
                                                     final Set<String> upns,
                                                     final boolean required,
                                                     final SessionCertAuthFlags sessionCertAuthFlags
   ) throws ADAMConnectionFailedException {
      VDIContext vdiContext = null;
      String submittedName = null;
      final Set<String> sessionUpns = sessionCertAuthFlags.upns;
      // A different UPN set within one session invalidates the whole session. The null result
      // makes the caller throw, so authenticate returns null.
      if (sessionUpns != null && !sessionUpns.equals(upns)) {
         log.warn("Session UPN value has changed from {}, invalidating session", new Object[] {sessionUpns});
         session.invalidate();
         return null;
      }
      final boolean sessionRequired = sessionCertAuthFlags.required;
      // Login happens only when no UPNs are stored yet. If the stored set equals this one,
      // vdiContext stays null, the caller throws, and authenticate returns null.
      if (!Objects.equals(upns, sessionUpns)) {
         String upn = CertificateAuthHandler.getLogonUpn(upns);
         try {
            vdiContext = CommonUserManager.loginWithoutUIPrivilege(upn);
            submittedName = vdiContext.getUserContext().getUPN();
            log.debug("vdi context created. submittedName: {}", new Object[] {submittedName});
         } catch (ADAMConnectionFailedException e) {
            // vdiContext is still null here, so a login-failure event is sent under the chosen UPN
            // before the connection error is rethrown.
            AuthenticatorUtil.sendLoginEvent(vdiContext, upn,
               getGatewayPath(request));
            throw e;
         }

         // Stored only after a successful login, so a failed login leaves the session free to try
         // again.
         sessionCertAuthFlags.upns = upns;
         sessionCertAuthFlags.upn = upn;
      }
      return getVdiContext(request, response, required, sessionCertAuthFlags, vdiContext, submittedName, sessionRequired);
   }

   /**
    * Unlike the UPN variant, nothing is compared with earlier session state. A login by SID
    * happens on every call with a non-null sid.
    */
   private VDIContext authenticateAndSetSessionFlagsUsingSid(final HttpServletRequest request,
         final HttpServletResponse response,
         final String sid,
         final boolean required,
         final SessionCertAuthFlags sessionCertAuthFlags) throws ADAMConnectionFailedException {
      VDIContext vdiContext = null;
      String submittedName = null;
      final boolean sessionRequired = sessionCertAuthFlags.required;
      if (sid != null) {
          try {
            vdiContext = CommonUserManager.loginBySid(sid);
            submittedName = vdiContext.getUserContext().getUPN();
            log.debug("vdi context created. submittedName: {}", new Object[] {submittedName});
          } catch (ADAMConnectionFailedException e) {
              // submittedName is assigned only after a successful login, so this failure event
              // always carries a null user name.
              AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName,
                      getGatewayPath(request));
              throw e;
          }
      }
      return getVdiContext(request, response, required, sessionCertAuthFlags, vdiContext, submittedName, sessionRequired);
   }

   private VDIContext getVdiContext(HttpServletRequest request, HttpServletResponse response, boolean required,
         SessionCertAuthFlags sessionCertAuthFlags, VDIContext vdiContext, String submittedName, boolean sessionRequired) {
      // The session's required flag follows the current mode, and the change is logged.
      if (required != sessionRequired) {
         log.debug("Applying required flag for smartcard auth: {}", new Object[] {Boolean.valueOf(required)});
         sessionCertAuthFlags.required = required;
      }
      // A null submittedName means no fresh login, so no event is sent. The header call below adds
      // nothing for a null context.
      if (submittedName  != null) {
         AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, getGatewayPath(request));
      }
      AuthenticatorUtil.addUserOrGroupIdInResponseHeader(vdiContext, response);
      return vdiContext;
    }

   private List<String> getGatewayPath(HttpServletRequest request) {
      ServletRequestHandler.handleGatewayHeaders(request, false);
      // Reads the list that ServletRequestHandler leaves in the request attribute. The first entry
      // is the forwarded client, which sendLoginEvent uses.
      return (List<String>) request.getAttribute("euc.gateway.path");
   }

   /**
    * Per-session certificate state: the fixed mode, the UPN set and the UPN used at login, and the
    * last required flag. It is shared through the HttpSession and the RestSession.
    */
   class SessionCertAuthFlags implements SessionObject {
      CertAuthMode sessionCertAuthMode;
      Set<String> upns;
      String upn;
      boolean required;

      @Override
      public void sessionClosed() {
          // required is not reset. After close, the next call fixes the mode again and logs in
          // again from an empty UPN set.
          sessionCertAuthMode = null;
          upns = null;
          upn = null;
       }
   }
}
