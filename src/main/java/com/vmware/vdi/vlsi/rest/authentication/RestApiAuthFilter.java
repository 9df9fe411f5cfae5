package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.MyPermission;
import com.vmware.vdi.admin.be.roles.PermissionManager;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.config.RestApiConfig;
import com.vmware.vdi.vlsi.rest.exceptions.CsrfTokenException;
import com.vmware.vdi.vlsi.rest.reflect.RestSessionInfo;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.vmware.vdi.vlsi.server.authentication.SessionAuthDataImpl;
import com.vmware.vdi.vlsi.server.authentication.SessionContext;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides an authentication filter for REST APIs
 */
@WebFilter(filterName = "RestApiAuthFilter", urlPatterns = { "/rest/v1/*" })
public class RestApiAuthFilter implements Filter {

    private static final Logger log = Logger.getLogger(RestApiAuthFilter.class);
    // When this header's value is "true" (Boolean.valueOf, any case), a login also needs the
    // CLOUD_ADMIN privilege at the root folder.
    private static final String REQUIRE_CLOUD_ADMIN_PRIVILEGE_HEADER = "X-REQUIRE-CLOUD-ADMIN-PRIVILEGE";
    public static final String ROOT_FOLDER_OU = "/"; 
    // Filled once in the constructor; the list order decides which authenticator gets the first
    // chance at a request.
    List<Authenticator> authenticators;
    // Full request URIs, including the "/view-vlsi" context path, that skip both authentication
    // and the CSRF check; they are compared case-insensitively after one trailing slash is
    // removed.
    private static List<String> unprotectUris = new ArrayList<>();
    // Supplies the session lifetime and console timeout that refreshSession writes into the
    // session and response headers.
    RestApiConfig config = RestApiConfig.instance();
    
	static {
		unprotectUris.add("/view-vlsi/rest/v1/domain/list");
		unprotectUris.add("/view-vlsi/rest/v1/AuthenticationManager/login");
		unprotectUris.add("/view-vlsi/rest/v1/AuthenticationManager/loginByToken");
		unprotectUris.add("/view-vlsi/rest/v1/JwtToken/getPublicKeys");
		unprotectUris.add("/view-vlsi/rest/v1/GlobalSettings/GetPreLogonSettings");
		unprotectUris.add("/view-vlsi/rest/v1/AuthenticationManager/generateKeyMaterial");
	}

    public RestApiAuthFilter() {
        authenticators = AuthenticatorFactory.getAuthenticators();
    }

    // A random UUID serves as the CSRF token, so tokens cannot be derived from the session or the
    // user.
    private static String newCsrfHeaderToken() {
        return UUID.randomUUID().toString();
    }

    // Passes only when the "CSRFToken" header is non-empty and equal to the token saved in the
    // session; a missing header and a mismatch both throw, and doFilter turns that into a 401 with
    // the exception's message. It is reached only after isSessionAuthenticated has found a
    // session, so getSession() here does not create one.
    private void checkCsrfHeader(final HttpServletRequest request) throws CsrfTokenException {
        String csrfHeaderToken = request.getHeader("CSRFToken");
        if (!StringUtils.isEmpty(csrfHeaderToken)) {
            String savedCsrfToken = (String)request.getSession().getAttribute("CSRFToken");            
            if (!StringUtils.isEmpty(savedCsrfToken) && savedCsrfToken.equals(csrfHeaderToken)) {
                return;
            }
            log.warn("CSRFToken is invalid or expired");
            if (log.isDebugEnabled()) {
                log.debug("Found invalid or expired CSRFToken:" + csrfHeaderToken);
            }
            throw new CsrfTokenException("Invalid or expired CSRF header token");
        }
        log.warn("CSRF header token missing from request");
        throw new CsrfTokenException("Missing CSRF header token");        
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Used as the 401 message when authentication returns false without throwing; an exception
        // replaces it with its own message.
        String message = "Unauthorized";
        final HttpServletRequest httpRequest = (HttpServletRequest)request;
        final HttpServletResponse httpResponse = (HttpServletResponse)response;
        // Timing is taken only when debug logging is on, and the elapsed time is computed under
        // the same check.
        long startTime = 0;
        if (log.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
            log.debug("Received request for " + httpRequest.getRequestURI());
        }
        
        try {
            // Short-circuit: doAuthentication runs only when requiresAuthentication returns true;
            // an already-authenticated session has had its CSRF header checked inside
            // requiresAuthentication.
            if (!requiresAuthentication(httpRequest, httpResponse) || doAuthentication(httpRequest, httpResponse)) {
                // do further process
                log.debug("Authentication successful,do further process");
                // set cache-control before each request
                httpResponse.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                // Exceptions from the downstream servlet are also caught below and answered with a
                // 401.
                chain.doFilter(request, response);
              //refresh session if it's necessary
                refreshSession(httpRequest, httpResponse);              
                if (log.isDebugEnabled()) {
                    final long elapsedTime = System.currentTimeMillis() - startTime;
                    log.debug("Send response for " + httpRequest.getRequestURI() + " elapsed time:" + elapsedTime + " msecs");
                }
                // Returning here skips the unauthorized response at the end of the method.
                return ;
            }
        }
        catch (final Exception e) {
            log.warn("Authentication failed, " + " Unexpected fault: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Authentication failed, " + " Unexpected fault:" + e);
            }
            message = e.getMessage();
        }
        // Reached when authentication returned false or when anything in the try block threw.
        unauthorized((HttpServletResponse)response, message);
    }

    private boolean doAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws Exception {
        VDIContext vdiContext = null;
        // auth by all authenticator one by one
        for (Authenticator authenticator : authenticators) {
            // An authenticator returns null for requests it does not handle (JsonAuthenticator,
            // for example, ignores non-POST requests), so the loop moves on; an exception from a
            // failed login propagates to doFilter.
            vdiContext = authenticator.authenticate(httpRequest, httpResponse);
            if (vdiContext != null) {
                log.info("Authenticated successfully by " + authenticator.getName());
                // create a new rest session object if authenticated
                HttpSession session = httpRequest.getSession();
                SessionRestImpl restSession = (SessionRestImpl) session.getAttribute("RestSession");
                // An existing RestSession is reused so objects stored in it before login, such as
                // key-derivation parameters read by JsonAuthenticator, are kept; one is created
                // only on the first login in this session.
                if (restSession == null) {
                    restSession = new SessionRestImpl(session);
                    session.setAttribute("RestSession", restSession);
                }
                SessionAuthDataImpl authData = new SessionAuthDataImpl(vdiContext);
                restSession.setAuthData(authData);
                SessionContext sessionContext = new SessionContext(vdiContext);
                // JsonAuthenticator sets "JwtTokenSession" after a successful SID-token login;
                // this copies that mark into the SessionContext.
                if (session.getAttribute("JwtTokenSession") != null && (boolean) session.getAttribute("JwtTokenSession") == true) {
                    sessionContext.setJwtTokenSession(true);
                }
                // do post-authentication work
                authenticator.postAuthentication(session, restSession);
                // save session context
                restSession.putSessionObject("SessionContext", sessionContext);
                String cloudAdminHeaderValue = httpRequest.getHeader(REQUIRE_CLOUD_ADMIN_PRIVILEGE_HEADER);
                // Boolean.valueOf(null) is false, so a request without the header has no
                // cloud-admin requirement.
                if (Boolean.valueOf(cloudAdminHeaderValue)) {
                    if (!isCloudServicePrivilegePresent(vdiContext)) {
                        // Returning false here makes doFilter send a 401 with the default
                        // "Unauthorized" message.
                        return false;
                    }
                    sessionContext.setRequireCloudAdminPrivilege(true);
                }
                // Applies any pending session refresh before the request is passed on, so the new
                // session and CSRF token are in place for the handler.
                refreshSession(httpRequest, httpResponse);
                return true;
            }
        }

        // here means auth fail
        return false;
    }

    // True if CLOUD_ADMIN is held at the root folder.
    private boolean isCloudServicePrivilegePresent(VDIContext vdiContext) throws ADAMServerException{
        // Effective privileges are keyed by folder path; a user with no entry for "/" yields null
        // and so false.
        MyPermission userPermission = PermissionManager.getInstance().getMyPermissions(vdiContext);
        Map<String, Set<AdminPrivilege>> userEffectivePrivileges = userPermission.getEffectivePrivileges();
        Set<AdminPrivilege> rootPrivileges = userEffectivePrivileges.get(ROOT_FOLDER_OU);
        return rootPrivileges != null && rootPrivileges.contains(AdminPrivilege.CLOUD_ADMIN);
    }

    // Marks the session as ended and sends 401 with the message so the client drops its session
    // state.
    private void unauthorized(final HttpServletResponse response, String message) throws IOException {
        response.setHeader("X-VDM-AuthenticatedSessionEnd", "1");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
        response.getWriter().append(message);
    }

    // Returns false for public URIs and for sessions that are already authenticated and pass the
    // CSRF check. For example, "/view-vlsi/rest/v1/domain/list/" loses its trailing slash and
    // matches the public list, giving false. The login URI is checked before the session state, so
    // logging in again from an authenticated session still runs the authenticators and needs no
    // CSRF header. Only one trailing slash is removed.
    protected boolean requiresAuthentication(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        String requestUri = request.getRequestURI();
        if(requestUri.endsWith("/")) {
            requestUri = requestUri.substring(0, requestUri.length() -1);
        }        
        for (String uri : unprotectUris) {
            if (requestUri.equalsIgnoreCase(uri)) {
                return false;
            }
        }

        if (requestUri.equalsIgnoreCase("/view-vlsi/rest/v1/login")) {
            return true;
        }

        if (isSessionAuthenticated(request)) {
            // existing session is authenticated, check CSRF token
            // can't refresh CSRF token here because authorization may not be completed
            checkCsrfHeader(request);
            // False means no new authentication is needed; a failed CSRF check has already thrown.
            return false;
        }

        return true;
    }

    // getSession(false) keeps the check from creating a session for an anonymous caller.
    private boolean isSessionAuthenticated(final HttpServletRequest request) {
        // get existing rest session object from httpsession
        HttpSession httpSession = request.getSession(false);
        if (null == httpSession) {
            return false;
        }
        RestSessionInfo restSession = (RestSessionInfo) httpSession.getAttribute("RestSession");
        return restSession != null && restSession.isAuthenticated();
    }

    // Acts only when the RestSession's refresh flag is set: the old session is invalidated and a
    // new one gets a SessionRestImpl built from the old object, a fresh CSRF token and timeout
    // headers. The "RestSession" attribute is removed before invalidation so RestSessionListener
    // finds none and neither sends a logoff event nor closes the REST state that is carried over.
    private void refreshSession(HttpServletRequest request, HttpServletResponse response) {
        // get existing rest session object from httpsession
    	HttpSession httpSession = request.getSession(false);
        if (null == httpSession) {
            return;
        }
        SessionRestImpl restSession = (SessionRestImpl) httpSession.getAttribute("RestSession");
        if (restSession == null) {
            return;
        }
        
        if (restSession.getRefreshSessionFlag()) {
            httpSession.removeAttribute("RestSession");
            httpSession.invalidate();
            // re-create the session
            httpSession = request.getSession();
            httpSession.setAttribute("RestSession", new SessionRestImpl(httpSession, restSession));
            setCsrfHeader(request, response);
        } else {
        	return;
        }
        // These value may change after session refresh
        httpSession.setMaxInactiveInterval(config.getSessionLifetime());
        // The API timeout header is added only if it is not already set, so calling refresh twice
        // in one request sends it once.
        if (response.getHeader("X-VDM-APISessionTimeout") == null) {
        	response.addHeader("X-VDM-APISessionTimeout", Integer.toString(httpSession.getMaxInactiveInterval()));
        }
        
        response.addHeader("X-VDM-ConsoleSessionTimeout", Integer.toString(config.getConsoleSessionTimeout()));
        response.addHeader("X-VDM-AuthenticatedSessionEnd", "1");
    }

    // Stores a new token in the session and sends it in the "CSRFToken" response header; later
    // requests must echo it in the header of the same name to pass checkCsrfHeader. getSession()
    // creates a session if none exists.
    public static void setCsrfHeader(final HttpServletRequest request, final HttpServletResponse response) {
        String newCsrfToken = newCsrfHeaderToken();
        request.getSession().setAttribute("CSRFToken", newCsrfToken);
        // renew CSRF header token
        response.addHeader("CSRFToken", newCsrfToken);
    }
    
    // No resources to release.
    @Override
    public void destroy() {
    }

    // The authenticator list is built in the constructor, so nothing is read from the filter
    // configuration.
    @Override
    public void init(FilterConfig arg0) throws ServletException {
    }
}
