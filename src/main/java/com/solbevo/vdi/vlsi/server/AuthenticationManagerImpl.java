/*
 * Handles sign-in, sign-out, locale choice and key agreement for the API service, keeping each
 * result as an object on the framework Session. generateKeyMaterial stores shared keys under
 * "keyDerivationParmas", which the future-based login later reads; when end-to-end encryption is
 * enforced, that call has to come first or login fails. Password logins from login and
 * authenticate both go through the private login, which maps DNS domain names to NetBIOS names,
 * counts failures per session and sends a login event whatever the outcome. loginByToken instead
 * signs in by the SID claim of a JWT. Failures in the future-based calls reach the caller as a
 * SecurityError carrying the original message.
 */
package com.solbevo.vdi.vlsi.server;

import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.admin.be.common.AdminEventLogger;
import com.solbevo.vdi.admin.be.roles.CommonUserManager;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.commonutils.ViewAPIPasswordUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventModule;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager;
import com.solbevo.vdi.sso.service.adminSSOImpl.JwtConfig;
import com.solbevo.vdi.sso.util.AdminSSOUtil;
import com.solbevo.vdi.vlsi.binding.vdi.AuthenticationManager;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.JwtToken;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.invocation.ViewAPIMobServlet;
import com.solbevo.vdi.vlsi.server.authentication.AuthFailCountContext;
import com.solbevo.vdi.vlsi.server.authentication.KeyDerivationContext;
import com.solbevo.vdi.vlsi.server.authentication.LocaleContext;
import com.solbevo.vdi.vlsi.server.authentication.SessionAuthDataImpl;
import com.solbevo.vdi.vlsi.server.authentication.SessionContext;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtilBase;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;
import com.vmware.vim.vmomi.server.ServerFuture;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionObject;

import jakarta.servlet.http.HttpServletRequest;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationManagerImpl extends ManagedObjectBase implements AuthenticationManager, Authenticator {

   private static final AdminEventLogger events = new AdminEventLogger();
   private static final ViewAPIPasswordUtil PASSWORD_UTIL = ViewAPIPasswordUtil.getInstance();
   /**
    * Map for mapping FQDN names of trusted domains to their NetBIOS shortnames
    */
   private final Map<String, String> dns2NetbiosDomainNames = new TreeMap<String, String>(
         String.CASE_INSENSITIVE_ORDER);
   private static final Logger log = Logger.getLogger(AuthenticationManagerImpl.class);
   /**
    * Matched exactly and case-sensitively by setLocale, so "zh_TW" is accepted but "zh-TW" or "EN"
    * are not.
    */
   private static final Set<String> supportedLocales = new HashSet<String>(
         Arrays.asList("de", "en", "es", "fr", "ja", "ko", "zh", "zh_TW"));
   /**
    * Session object key under which the per-session count of failed password logins is kept.
    */
   public static final String AUTH_FAIL_COUNT = "windows-password-failcount";

   /**
    * Looks up the NetBIOS name in the case-insensitive map built by the constructor and falls back
    * to the given name. For example, if the directory reported CORP for corp.example.com, then
    * "Corp.Example.com" becomes "CORP", while an unknown name such as "CORP" is returned
    * unchanged.
    */
   private String translate(final String dnsDomainName) {
      String netbiosDomainName = dns2NetbiosDomainNames.get(dnsDomainName);
      if (netbiosDomainName == null) {
         netbiosDomainName = dnsDomainName;
      }
      return netbiosDomainName;
   }

   @SuppressWarnings("unchecked")
   public AuthenticationManagerImpl(String moId, AdapterServer adapter) {
      super(moId, adapter);
      // The directory returns NetBIOS-to-DNS pairs; they are stored inverted so translate can look
      // up by DNS name. If two NetBIOS names share one DNS name, the one iterated last wins.
      final Map<String, String> nb2DnsMap = DirectoryQueryManager.Factory.getInstance()
            .getTrustedNetBIOSDomainDnsMap();
      if (nb2DnsMap != null) {
         for (final Map.Entry<String, String> entry : nb2DnsMap.entrySet()) {
            dns2NetbiosDomainNames.put(entry.getValue(), entry.getKey());
         }
      }
   }

   @Override
   public void login(String username, SecureString password, String domain,
         com.vmware.vim.vmomi.core.Future<Void> f) {
      boolean relogin = false;
      Activation activation = ((ServerFuture) f).getActivation();
      Session session = activation.getSession();
      // A session that already has auth data is re-login: the credentials are still checked below,
      // but the existing auth data and contexts are not replaced.
      if (session.getAuthData() != null) {
         relogin = true;
      }
      try {
         VDIContext ctx;
         // When the password utility accepts this username, domain and password, the context is
         // built from the username alone and the directory login is not called.
         if (PASSWORD_UTIL.check(username, domain, password.utf8String.asArray())) {
            ctx = VDIContextFactory.VDIContext(username);
         } else {
            // Shared keys placed here earlier by generateKeyMaterial; null if no key agreement
            // happened on this session.
            KeyDerivationContext keyContext = (KeyDerivationContext) session.getSessionObject("keyDerivationParmas");
            // Key agreement may only be skipped when E2E encryption is not enforced.
            if (keyContext == null && CommonConfigCache.getInstance().isEnforceE2EEncryption()) {
               log.debug("E2E key agreement is required");
               throw new SecurityManagerException("E2E key agreement is required");
            }
            // Turns the client-supplied password bytes, with the session's shared keys, into a
            // DestroyableString whose cipher string is what the directory login receives.
            DestroyableString reEncryptedPwd = CommonUtils.unpackSensitiveData(keyContext,
                  Util.secureStringAsBytes(password), null, true);
            String passwordStr = reEncryptedPwd.getCipherString();
            ctx = login(username, passwordStr, domain, activation);
         }
         // Only a first login installs auth data, which AuthenticationValidator checks before
         // methods that need a signed-in session, plus a SessionContext and a default "en" locale
         // if none was set.
         if (!relogin) {
            session.setAuthData(new SessionAuthDataImpl(ctx));
            session.putSessionObject(SessionContext.class.getSimpleName(), new SessionContext(ctx));
            SessionObject localeContext = session.getSessionObject(LocaleContext.class.getSimpleName());
            if (localeContext == null) {
               session.putSessionObject(LocaleContext.class.getSimpleName(), new LocaleContext("en"));
            }
         }

         f.set(); // Void
      } catch (Throwable t) {
         // Any failure, including a missing key agreement or a rejected password, is reported to
         // the caller as a SecurityError with the original message.
         final SecurityError se = new SecurityError();
         se.setMessage(t.getMessage());
         f.setException(se);
      }
   }

   @Override
   public void authenticate(final String username, final String password, final Authenticator.Future f) {
      // Leaves the session unauthenticated when the servlet did not ask for authentication on this
      // request.
      if (!ViewAPIMobServlet.isAuthRequested(f)) {
         f.setSessionAuthData(null);
         return;
      }
      try {
         int index = username.indexOf('\\');
         if (index < 0) {
            f.setSessionAuthData(null);
         }

         String user = username.substring(index + 1);
         String domain = username.substring(0, index);
         // No activation is passed, so this path counts no failures and the login event carries no
         // gateway path.
         VDIContext ctx = login(user, password, domain, null);
         f.setSessionAuthData(new SessionAuthDataImpl(ctx));
         f.getSession().putSessionObject(SessionContext.class.getSimpleName(), new SessionContext(ctx));
         SessionObject localeContext = f.getSession().getSessionObject(LocaleContext.class.getSimpleName());
         if (localeContext == null) {
            f.getSession().putSessionObject(LocaleContext.class.getSimpleName(), new LocaleContext("en"));
         }
      } catch (Exception e) {
         // Any failure, including a missing backslash or rejected credentials, ends with no
         // session auth data.
         f.setSessionAuthData(null);
      }
   }

   /**
    * Shared by both login entry points. It reads the session's failure count, times the directory
    * login, and on a connection failure lets Utility decide whether to count it before rethrowing.
    * The finally block sends exactly one event per call, whether the login succeeded or threw.
    */
   private VDIContext login(String username, String password, String domain, Activation activation)
         throws ADAMServerException {

      Request request = null;
      VDIContext vdiContext = null;
      boolean loggedIn = false;
      Session session = null;
      int authFailCount = 0;
      long startTime;
      if (activation != null) {
         request = activation.getRequest();
         session = activation.getSession();
         if (session != null) {
            AuthFailCountContext authFailContext = (AuthFailCountContext) session
                  .getSessionObject(AUTH_FAIL_COUNT);
            if (authFailContext != null) {
               authFailCount = authFailContext.getFailCount();
            }
         }
      }
      // The directory login receives the NetBIOS form of the domain.
      domain = translate(domain);
      // Taken before the login so the failure handler can measure how long the attempt took.
      startTime = TimeUtil.getElapsedTimeMillis();
      try {
         vdiContext = CommonUserManager.loginWithoutUIPrivilege(username, password, domain);
         loggedIn = true;
         return vdiContext;
      } catch (ADAMConnectionFailedException e) {
         // The failure counter is incremented only when the handler returns true; other exception
         // types propagate without being counted.
         if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
            incrementFailures(session);
         }
         throw e;
      } finally {
         Event loginEvent = null;
         // A null context means the directory login threw, which yields a VLSI_LOGIN_FAIL event
         // with no user.
         if (vdiContext != null) {
            if (loggedIn) {
               loginEvent = events.create(EventType.VLSI_USERLOGGEDIN, vdiContext.getUserContext());
            } else {
               loginEvent = events.create(EventType.VLSI_USERLOGIN_FAIL, vdiContext.getUserContext());
            }
         } else {
            loginEvent = events.create(EventType.VLSI_LOGIN_FAIL, (UserContext) null);
         }
         // A successful login resets an existing counter to 0; sessions that never failed get no
         // counter created.
         if (loggedIn && session != null
               && session.getSessionObject(AUTH_FAIL_COUNT) != null) {
            session.putSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(0));
         }
         loginEvent.put(EventAttribute.PROP_MODULE, EventModule.Vlsi.name());
         // Adds the gateway path from the HTTP request, which is null when there is no activation.
         events.pushPreAuthContext(loginEvent, getGatewayPath(request));
         events.send(loginEvent);
      }
   }

   @Override
   public void logout(com.vmware.vim.vmomi.core.Future<Void> f) {
      Session session = ((ServerFuture) f).getActivation().getSession();
      // Display name and SID are captured before the session is closed so the logout event can
      // still name the user.
      SessionAuthDataImpl sessionAuthData = (SessionAuthDataImpl) session.getAuthData();
      String userDisplayName = null;
      String userSID = null;
      try {
         if (sessionAuthData != null) {
            userDisplayName = sessionAuthData.getUserDisplayName();
            userSID = sessionAuthData.getUserSID();
         }

         session.closeSession();
         f.set(); // Void
      } finally {
         // Being in finally, the logout event is sent even if closing the session throws, but only
         // for sessions that had auth data.
         if (sessionAuthData != null) {
            Event logoutEvent = events.create(EventType.ADMIN_USERLOGGEDOUT);
            logoutEvent.put(EventAttribute.PROP_MODULE, EventModule.Vlsi.name());
            logoutEvent.put(EventAttribute.PROP_USER_SID, userSID);
            logoutEvent.put(EventAttribute.PROP_USER_DISPLAY, userDisplayName);
            events.send(logoutEvent);
         }
      }
   }

   @Override
   public void loginByToken(JwtToken.JwtTokenData data, com.vmware.vim.vmomi.core.Future<Void> f) {
      Activation activation = ((ServerFuture) f).getActivation();
      Session session = activation.getSession();
      String sid = null;
      try {
         // Parses the token and reads the SID from the claim whose name JwtConfig supplies; a
         // missing claims map or SID becomes a fault, which the catch below reports as a
         // SecurityError.
         Map<String, Object> claims = AdminSSOUtil.parseSidJwtToken(data.token);
         if (claims == null) {
            throw FaultUtil.createUnexpectedFault("Unable to parse jwt token. " + data.token);
         }
         sid = (String) claims.get(JwtConfig.getJwtClaimSid());
         if (sid == null) {
            throw FaultUtil.createUnexpectedFault("Unable to get userSID from jwt token " + data.token);
         }

         VDIContext vdiContext = null;
         vdiContext = CommonUserManager.loginBySid(sid);
         // Unlike the password login, this always sets auth data, replacing any that the session
         // already had.
         session.setAuthData(new SessionAuthDataImpl(vdiContext));
         SessionContext sessionContext = new SessionContext(vdiContext);
         // Marks the session context as one created from a JWT token.
         sessionContext.setJwtTokenSession(true);
         session.putSessionObject(SessionContext.class.getSimpleName(), sessionContext);
         SessionObject localeContext = session.getSessionObject(LocaleContext.class.getSimpleName());
         if (localeContext == null) {
            session.putSessionObject(LocaleContext.class.getSimpleName(), new LocaleContext("en"));
         }
         f.set(); // Void
      } catch (Throwable t) {
         final SecurityError se = new SecurityError();
         se.setMessage(t.getMessage());
         f.setException(se);
      }
   }

   @Override
   public void setLocale(String locale, com.vmware.vim.vmomi.core.Future<Void> f) {
      // Blank input is rejected as invalid, and non-blank codes outside supportedLocales as
      // unsupported; an existing LocaleContext is updated in place rather than replaced.
      if (StringUtils.isNotBlank(locale)) {
         if (supportedLocales.contains(locale)) {
            Activation activation = ((ServerFuture) f).getActivation();
            Session session = activation.getSession();
            SessionObject localeContext = session.getSessionObject(LocaleContext.class.getSimpleName());
            if (localeContext == null) {
               session.putSessionObject(LocaleContext.class.getSimpleName(), new LocaleContext(locale));
            } else {
               ((LocaleContext) localeContext).setLocale(locale);
            }
            f.set(); // Void
         } else {
            throw FaultUtil.createInvalidArgument(locale, "Unsupported locale.");
         }
      } else {
         throw FaultUtil.createInvalidArgument(locale, "Invalid locale.");
      }
   }

   @Override
   public void generateKeyMaterial(ClientKeyDerivationSpec clientSpec,
         com.vmware.vim.vmomi.core.Future<ServerKeyDerivationInfo> f) {
      try {
         // Chooses the algorithm from the client's requested list before deriving the shared key
         // with it.
         String selectedAlgo = KeyDerivationManager.getKeyDerivativeAlgo(Arrays.asList(clientSpec.algoRequested));
         KeyDerivationManager.ServerKeyDerivative keyDerivative;
         try {
            keyDerivative = KeyDerivationManager.generateSharedKey(clientSpec.publicKey, clientSpec.nonce,
                  clientSpec.identifier, selectedAlgo);
         } catch (InvalidKeyException ex) {
            // A bad client public key becomes an InvalidArgument with the ASKS_INVALID_KEY code,
            // which the outer catch converts to a SecurityError like any other failure.
            throw FaultUtilBase.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.ASKS_INVALID_KEY.name(),
                  "Client DH public Key", ex.getMessage());
         }
         ServerKeyDerivationInfo serverInfo = new ServerKeyDerivationInfo();
         // With no derivative the client receives an empty info object and no keys are stored, so
         // a later login on this session finds no key context.
         if (keyDerivative != null) {
            serverInfo.publicKey = Base64.encodeToString(keyDerivative.getServerPublicDHKey());
            serverInfo.identifier = Base64.encodeToString(keyDerivative.getServerIdentifier());
            serverInfo.proof = Base64.encodeToString(keyDerivative.getProof());
            serverInfo.algoSelected = keyDerivative.getAlgoSelected();

            Activation activation = ((ServerFuture) f).getActivation();
            Session session = activation.getSession();
            KeyDerivationContext keyContext = new KeyDerivationContext(keyDerivative.getSharedClientSecretKey(),
                  keyDerivative.getSharedServerSecretKey(), Base64.decodeFromString(clientSpec.identifier));
            // Saves both shared secret keys and the decoded client identifier for the later
            // password login to read.
            session.putSessionObject("keyDerivationParmas", keyContext);
         }
         f.set(serverInfo);
      } catch (Throwable t) {
         final SecurityError se = new SecurityError();
         se.setMessage(t.getMessage());
         f.setException(se);
      }
   }

   /**
    * Returns null without a request or servlet request. Otherwise gateway headers are processed on
    * the servlet request before the "euc.gateway.path" attribute is read.
    */
   private List<String> getGatewayPath(Request request) {
      if (request == null) {
         return null;
      }
      List<String> path = null;
      HttpServletRequest servletRequest = (HttpServletRequest) request
            .getRequestObject("httpServletRequest");
      if (servletRequest != null) {
         ServletRequestHandler.handleGatewayHeaders(servletRequest, false);
         path = (List<String>) servletRequest.getAttribute("euc.gateway.path");
      }
      return path;
   }

   /**
    * Creates the counter at 1 on the first counted failure and increments it after that; does
    * nothing without a session.
    */
   private void incrementFailures(Session session) {
      if (session != null) {
         AuthFailCountContext authFailContext = (AuthFailCountContext) session
               .getSessionObject(AUTH_FAIL_COUNT);
         if (authFailContext == null) {
            session.putSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(1));
         } else {
            authFailContext.incrementFailCount();
         }
      }
   }
}
