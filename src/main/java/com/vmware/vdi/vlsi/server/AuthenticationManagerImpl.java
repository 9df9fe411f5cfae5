/*
 * Implements the API's authentication manager: password login, login from a JWT, logout, choosing
 * a session locale, and the key exchange that lets clients send encrypted passwords. login and
 * authenticate both lead into the private login overload. That overload translates the domain
 * name, calls the directory login, keeps a per-session failure count and sends an audit event.
 * Results live in the session: auth data and a SessionContext on success, a LocaleContext that
 * defaults to "en", a failure counter, and key material that generateKeyMaterial stores under
 * "keyDerivationParmas". Because login reads that key material, the key exchange must run before a
 * login that sends an encrypted password.
 */
package com.vmware.vdi.vlsi.server;

import com.vmware.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.ldap.VDIContextFactory;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.common.AdminEventLogger;
import com.vmware.vdi.admin.be.roles.CommonUserManager;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.commonutils.ViewAPIPasswordUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventModule;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.vmware.vdi.sharedcredman.KeyDerivationManager;
import com.vmware.vdi.sso.service.adminSSOImpl.JwtConfig;
import com.vmware.vdi.sso.util.AdminSSOUtil;
import com.vmware.vdi.vlsi.binding.vdi.AuthenticationManager;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.JwtToken;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.invocation.ViewAPIMobServlet;
import com.vmware.vdi.vlsi.server.authentication.AuthFailCountContext;
import com.vmware.vdi.vlsi.server.authentication.KeyDerivationContext;
import com.vmware.vdi.vlsi.server.authentication.LocaleContext;
import com.vmware.vdi.vlsi.server.authentication.SessionAuthDataImpl;
import com.vmware.vdi.vlsi.server.authentication.SessionContext;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtilBase;
import com.vmware.vdi.vlsi.server.util.Util;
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

/**
 * Authentication manager implementation.
 */
public class AuthenticationManagerImpl extends ManagedObjectBase implements AuthenticationManager, Authenticator {
    /**
     * Shared by all instances; it creates, fills and sends the login, failure and logout events.
     */
    private static final AdminEventLogger events = new AdminEventLogger();

    /**
     * Its check result decides whether login builds a context directly or unpacks the password and
     * goes through the directory login.
     */
    private static final ViewAPIPasswordUtil PASSWORD_UTIL =  ViewAPIPasswordUtil.getInstance();

    /**
     * Filled once by the constructor and only read afterwards; the case-insensitive ordering makes
     * lookups ignore the letter case of the DNS name.
     */
    private final Map<String, String> dns2NetbiosDomainNames = new TreeMap<String, String>(
            String.CASE_INSENSITIVE_ORDER);

    private static final Logger log = Logger.getLogger(AuthenticationManagerImpl.class);

    /**
     * Returns the NetBIOS name for a trusted DNS domain name, or the input unchanged when no
     * trusted domain matches, so callers may pass either form. For example, if the trust map pairs
     * NetBIOS name A with DNS name b.local, both "B.LOCAL" and "b.local" become A, while "A" stays
     * "A".
     */
    private String translate(String dnsDomainName) {
        String netbiosDomainName = dns2NetbiosDomainNames.get(dnsDomainName);
        if (netbiosDomainName == null) {
            netbiosDomainName = dnsDomainName;
        }

        return netbiosDomainName;
    }

    /**
     * The exact, case-sensitive set of codes setLocale accepts; for example "zh_TW" passes while
     * "zh-TW" and "DE" are rejected.
     */
    private static final Set<String> supportedLocales =
            new HashSet<String>(Arrays.asList("de", "en", "es", "fr", "ja", "ko", "zh", "zh_TW"));

    /**
     * Session object key for the AuthFailCountContext that the private login reads and resets and
     * that incrementFailures raises.
     */
    public static final String AUTH_FAIL_COUNT = "windows-password-failcount";

    /**
     * Constructor.
     *
     * @param moId
     *            managed object id
     * @param adapter
     *            adapter server
     */
    public AuthenticationManagerImpl(String moId, AdapterServer adapter) {
        super(moId, adapter);

        // Cache trusted domains for DNS to NetBIOS domain name translation.
        Map<String, String> nb2DnsMap = DirectoryQueryManager.Factory.getInstance()
                .getTrustedNetBIOSDomainDnsMap();
        // The query may return null, and then there are no translation entries and translate
        // returns every name unchanged. Each entry is inverted from NetBIOS-to-DNS into
        // DNS-to-NetBIOS; if two NetBIOS names share a DNS name, the one iterated last wins.
        if (nb2DnsMap != null) {
            for (Map.Entry<String, String> entry : nb2DnsMap.entrySet()) {
                dns2NetbiosDomainNames.put(entry.getValue(), entry.getKey());
            }
        }
    }

  /**
   * {@inheritDoc}
   */
    @Override
    public void login(String username, SecureString password, String domain,
            com.vmware.vim.vmomi.core.Future<Void> f) {
        // A session that already holds auth data is a relogin: the credentials are still checked,
        // but the existing auth data, SessionContext and locale are left as they are.
        boolean relogin = false;
        Activation activation = ((ServerFuture) f).getActivation();
        Session session = activation.getSession();

        if (session.getAuthData() != null) {
            relogin = true;
        }
        try {
            VDIContext ctx;
            // When the password utility accepts the username, domain and raw password bytes, the
            // context is built from the username alone. That path skips the directory login, the
            // failure counter and the login event.
            if (this.PASSWORD_UTIL.check(username, domain, password.utf8String.asArray())) {
                ctx = VDIContextFactory.VDIContext(username);
            } else {
                // Needs the key material stored by generateKeyMaterial; the password is unpacked
                // with it, and the resulting cipher string is passed on as the password.
                KeyDerivationContext keyContext = (KeyDerivationContext) session
                        .getSessionObject("keyDerivationParmas");
                DestroyableString reEncryptedPwd = CommonUtils.unpackSensitiveData(keyContext,
                        Util.secureStringAsBytes(password), null);
                String passwordStr = reEncryptedPwd.getCipherString();

                // When end-to-end encryption is enforced, a password that SecurityManagerUtil does
                // not see as tagged is refused, even though it was already unpacked; the exception
                // becomes a SecurityError below.
                if (CommonConfigCache.getInstance().isEnforceE2EEncryption()
                        && !SecurityManagerUtil.isTagged(Util.fromSecureString(password))) {
                    log.debug("Password Encryption is required");
                    throw new SecurityManagerException("Password Encryption is required");
                }
                ctx = login(username, passwordStr, domain, activation);
            }
            if (!relogin) {
                session.setAuthData(new SessionAuthDataImpl(ctx));
                session.putSessionObject("SessionContext", new SessionContext(ctx));

                SessionObject localeContext = session.getSessionObject("LocaleContext");
                if (localeContext == null) {
                    session.putSessionObject("LocaleContext", new LocaleContext("en"));
                }
            }
            f.set();
        } catch (Throwable t) {
            // Every failure, including directory errors and the enforcement check above, reaches
            // the caller as a SecurityError that carries only the original message.
            SecurityError se = new SecurityError();
            se.setMessage(t.getMessage());
            f.setException(se);
        }
    }

    @Override
    public void authenticate(String username, String password, com.vmware.vim.vmomi.server.mob.Authenticator.Future f) {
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

            VDIContext ctx = login(user, password, domain, null);

            f.setSessionAuthData(new SessionAuthDataImpl(ctx));
            f.getSession().putSessionObject("SessionContext", new SessionContext(ctx));

            SessionObject localeContext = f.getSession().getSessionObject("LocaleContext");
            if (localeContext == null) {
                f.getSession().putSessionObject("LocaleContext", new LocaleContext("en"));
            }

        } catch (Exception e) {
            f.setSessionAuthData(null);
        }
    }

    /**
     * Performs the directory login shared by login and authenticate, returning the context or
     * throwing. The activation may be null; then no request, session or fail count is used.
     */
    private VDIContext login(String username, String password, String domain, Activation activation)
            throws ADAMServerException {
        Request request = null;
        VDIContext vdiContext = null;
        boolean loggedIn = false;
        Session session = null;
        // Earlier failures in this session, passed to the failure handler; 0 when there is no
        // session or no counter yet.
        int authFailCount = 0;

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
        domain = translate(domain);
        // Taken before the directory call and passed to the failure handler together with the fail
        // count.
        long startTime = TimeUtil.getElapsedTimeMillis();
        try {
            vdiContext = CommonUserManager.loginWithoutUIPrivilege(username, password, domain);
            loggedIn = true;
            return vdiContext;
        } catch (ADAMConnectionFailedException e) {
            // The session counter goes up only when the handler returns true; the exception is
            // rethrown either way, and other ADAMServerExceptions propagate without being counted.
            if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
                this.incrementFailures(session);
            }
            throw e;
        } finally {
            // Runs on success and on failure alike, so each directory attempt sends an event.
            // Success sends VLSI_USERLOGGEDIN with the user context; when no context was obtained,
            // VLSI_LOGIN_FAIL is sent with none.
            Event loginEvent = null;
            if (vdiContext != null) {
                if (loggedIn) {
                    loginEvent = events.create(EventType.VLSI_USERLOGGEDIN, vdiContext.getUserContext());
                } else {
                    loginEvent = events.create(EventType.VLSI_USERLOGIN_FAIL, vdiContext.getUserContext());
                }
            } else {
                loginEvent = events.create(EventType.VLSI_LOGIN_FAIL, (UserContext) null);
            }

            // A successful login resets an existing counter to 0 by replacing it; no counter is
            // created when none exists.
            if (loggedIn && session != null) {
                if (session.getSessionObject(AUTH_FAIL_COUNT) != null) {
                    session.putSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(0));
                }
            }
            loginEvent.put(EventAttribute.PROP_MODULE, EventModule.Vlsi.name());
            // The gateway path is null when there is no request, as on the authenticate path.
            events.pushPreAuthContext(loginEvent, getGatewayPath(request));
            events.send(loginEvent);
        }
    }

    /**
     * Reads the user's display name and SID before closing the session, because those values are
     * needed afterwards. The finally block then sends a logout event only if the session had auth
     * data. The event is sent even if closing the session throws, and in that case the future is
     * not set.
     */
    @Override
    public void logout(com.vmware.vim.vmomi.core.Future<Void> f) {
        Session session = ((ServerFuture) f).getActivation().getSession();
        SessionAuthDataImpl sessionAuthData = (SessionAuthDataImpl) session.getAuthData();
        String userDisplayName = null;
        String userSID = null;
        try {
            if (sessionAuthData != null) {
                userDisplayName = sessionAuthData.getUserDisplayName();
                userSID = sessionAuthData.getUserSID();
            }
            session.closeSession();

            f.set();
        } finally {
            if (sessionAuthData != null) {
                Event logoutEvent = events.create(EventType.ADMIN_USERLOGGEDOUT);
                logoutEvent.put(EventAttribute.PROP_MODULE, EventModule.Vlsi.name());
                logoutEvent.put(EventAttribute.PROP_USER_SID, userSID);
                logoutEvent.put(EventAttribute.PROP_USER_DISPLAY, userDisplayName);
                events.send(logoutEvent);
            }
        }
    }

    /**
     * Signs in from a JWT: the token is parsed, the SID claim whose name JwtConfig supplies is
     * required, and the directory context is looked up by that SID. Unlike login there is no
     * relogin check, so existing auth data is replaced, and the SessionContext is marked as a JWT
     * token session.
     */
    @Override
    public void loginByToken(JwtToken.JwtTokenData data, com.vmware.vim.vmomi.core.Future<Void> f) {
        Activation activation = ((ServerFuture) f).getActivation();
        Session session = activation.getSession();
        String sid = null;
        try {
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
            session.setAuthData(new SessionAuthDataImpl(vdiContext));
            SessionContext sessionContext = new SessionContext(vdiContext);
            sessionContext.setJwtTokenSession(true);
            session.putSessionObject("SessionContext", sessionContext);

            SessionObject localeContext = session.getSessionObject("LocaleContext");
            if (localeContext == null) {
                session.putSessionObject("LocaleContext", new LocaleContext("en"));
            }
            f.set();
        } catch (Throwable t) {
            // Both faults thrown above, and any other error, reach the caller as a SecurityError
            // with the original message.
            SecurityError se = new SecurityError();
            se.setMessage(t.getMessage());

            f.setException(se);
        }
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void setLocale(String locale, com.vmware.vim.vmomi.core.Future<Void> f) {
        // A blank locale, or one outside supportedLocales, is thrown as an invalid-argument fault
        // straight from this method rather than set on the future. An existing LocaleContext is
        // updated in place; otherwise a new one is stored.
        if (StringUtils.isNotBlank(locale)) {
            if (supportedLocales.contains(locale)) {
                Activation activation = ((ServerFuture) f).getActivation();
                Session session = activation.getSession();

                SessionObject localeContext = session.getSessionObject("LocaleContext");

                if (localeContext == null) {
                    session.putSessionObject("LocaleContext", new LocaleContext(locale));
                } else {
                    ((LocaleContext) localeContext).setLocale(locale);
                }

                f.set();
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
            // Picks one algorithm from the client's requested list; the shared key is then derived
            // from the client's public key, nonce and identifier with it.
            String selectedAlgo = KeyDerivationManager
                    .getKeyDerivativeAlgo(Arrays.asList(clientSpec.algoRequested));

            KeyDerivationManager.ServerKeyDerivative keyDerivative = null;
            try {
                keyDerivative = KeyDerivationManager.generateSharedKey(clientSpec.publicKey,
                                                                clientSpec.nonce,
                                                                clientSpec.identifier,
                                                                selectedAlgo);
            } catch (InvalidKeyException ex) {
                // The outer handler catches this ASKS_INVALID_KEY fault, so the client receives
                // only its message inside a SecurityError.
                throw FaultUtilBase.createInvalidArgumentWithErrorCode(
                        ErrorCodes.ERROR_CODES.ASKS_INVALID_KEY.name(),
                        "Client DH public Key",
                        ex.getMessage());
            }
            ServerKeyDerivationInfo serverInfo = new ServerKeyDerivationInfo();
            // If no derivative is produced, an empty ServerKeyDerivationInfo is returned and no
            // key material is stored, so a later encrypted login finds no context.
            if (keyDerivative != null) {
                serverInfo.publicKey = Base64.encodeToString(keyDerivative.getServerPublicDHKey());
                serverInfo.identifier = Base64.encodeToString(keyDerivative.getServerIdentifier());
                serverInfo.proof = Base64.encodeToString(keyDerivative.getProof());
                serverInfo.algoSelected = keyDerivative.getAlgoSelected();

                Activation activation = ((ServerFuture) f).getActivation();
                Session session = activation.getSession();

                // Keep the derived key material in the session for later requests.
                KeyDerivationContext keyContext = new KeyDerivationContext(
                        keyDerivative.getSharedClientSecretKey(),
                        keyDerivative.getSharedServerSecretKey(),
                        Base64.decodeFromString(clientSpec.identifier));
                // Stored under the same key that login reads when it unpacks an encrypted
                // password.
                session.putSessionObject("keyDerivationParmas", keyContext);
            }
            // set will only be called if no exception
            f.set(serverInfo);
        } catch(Throwable t) {
            SecurityError se = new SecurityError();
            se.setMessage(t.getMessage());
            f.setException(se);
        }
    }


    /**
     * Takes the servlet request attached to the request, lets ServletRequestHandler process the
     * gateway headers, and returns the list stored as the "euc.gateway.path" attribute. Returns
     * null when there is no request, no servlet request or no such attribute.
     */
    private List<String> getGatewayPath(Request request) {
        if (request == null) {
          return null;
        }
        List<String> path = null;
        HttpServletRequest servletRequest = (HttpServletRequest) request.getRequestObject("httpServletRequest");
        if (servletRequest != null) {
          ServletRequestHandler.handleGatewayHeaders(servletRequest, false);
          path = (List<String>) servletRequest.getAttribute("euc.gateway.path");
        }
        return path;
      }

    /**
     * The first counted failure creates a counter at 1, and later failures increment it; a null
     * session, as on the authenticate path, counts nothing.
     */
    private void incrementFailures(Session session) {
        if (session != null)
        {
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
