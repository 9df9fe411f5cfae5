package com.vmware.vdi.vlsi.rest.authentication;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.CommonUserManager;
import com.vmware.vdi.admin.be.roles.MyPermission;
import com.vmware.vdi.admin.be.roles.PermissionManager;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.servercommon.auth.CertificateAuthHandler;
import com.vmware.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.vmware.vdi.sso.service.adminSSOImpl.JwtConfig;
import com.vmware.vdi.sso.util.AdminSSOUtil;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.vmware.vdi.vlsi.rest.util.HttpMediaTypeParser;
import com.vmware.vdi.vlsi.server.authentication.AuthFailCountContext;
import com.vmware.vdi.vlsi.server.authentication.KeyDerivationContext;
import com.vmware.vdi.vlsi.server.util.CommonUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;

/**
 * This class handles the 'POST' login authentication using JSON as the 
 * communication media between the client and server.
 * The request body in JSON format is defined as below:
 * <p>
 * <code>
 * 	{		
 * 		domain: "domain.local",
 * 		name: "username",
 * 		passwd: "pwd"
 * 	}
 * </code>
 * <p>
 * The request header needs to include "Content-Type: application/json"
 */
public class JsonAuthenticator implements Authenticator {
	final private static String name = "JsonAuthenticator";
	final private static String loginUri = "rest/v1/login";
	final private static Logger log = Logger.getLogger(JsonAuthenticator.class);
	final private static String ROOT_ACCESS_GROUP = "/";
	final private static CertificateAuthHandler certificateAuthHandler = CertificateAuthHandler.getCertificateAuthHandler();
	final private static PermissionManager permissionManager = PermissionManager.getInstance();
	
	public static final String AUTH_FAIL_COUNT = "windows-password-failcount";	
	
	/**
	 * Returns null when this authenticator does not handle the request: a method other than POST,
	 * another URI, a non-JSON body, an invalid token or missing fields. Returning null lets the
	 * filter try the next authenticator. A rejected password throws ADAMConnectionFailedException
	 * instead.
	 */
	@Override
	public VDIContext authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only the 'POST' login authentication is handled.
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			return null;
		}

		String uri = request.getRequestURI();

		// Other URIs are not processed by this authenticator
		if (!uri.contains(loginUri)) {
			return null;
		}

		MediaType mediaType = HttpMediaTypeParser.getContentType(request);
		// A missing Content-Type gives false here. A compatible type such as
		// "application/json;charset=UTF-8" is accepted.
		if (!MediaType.APPLICATION_JSON.isCompatibleWith(mediaType)) {
			log.debug("Unsupported content type: " + (mediaType == null ? "null" : mediaType.toString()));
			return null;
		}
		
		BufferedReader reader = request.getReader();
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, String>>() {
		}.getType();

		// Sample JSON body:
		// { 
		//   "domain": domain.local",
		//   "name": "username",
		//   "passwd": "xxxx"
		//   "jwt": xxxx
		// }
		@SuppressWarnings("unchecked")
		Map<String, String> credential = gson.fromJson(reader, type);        
	    // When a "jwt" entry is present, the name, password and domain entries are ignored.
	    VDIContext vdiContext = null;
		String submittedName = null;
		String jwt = credential.get("jwt");
		// This creates a session if none exists yet. RestApiAuthFilter reads the "JwtTokenSession"
		// flag set below.
		HttpSession session = request.getSession();
		if (jwt != null) {
			// If JWT(User SID Token) is present, validate it and do JWT based login
			Map<String, Object> claims = AdminSSOUtil.parseSidJwtToken(jwt);
			// An unparsable token leaves both vdiContext and submittedName null. No login event is
			// sent and null is returned.
			if (claims != null) {
				String sid = (String) claims.get(JwtConfig.getJwtClaimSid());
				log.debug("Login with sid = " + sid);
				// get user name and domain from jwt claims for logging purpose
				submittedName = (String) claims.get(JwtConfig.getJwtClaimUser());
				vdiContext = CommonUserManager.loginBySid(sid);
				if (vdiContext != null) {
					// if login by jwt(User SID Token) is successful, mark this session as jwt session for further checks
					session.setAttribute("JwtTokenSession", true);
				}
			}
		} else {
			// Get user name and password from the json object
			String userName = credential.get("name");
			// Stays null until a RestSession exists. It is passed to unpackSensitiveData
			// unchanged.
			KeyDerivationContext keyContext = null;
			SessionRestImpl restSession = (SessionRestImpl) session.getAttribute("RestSession");
			
			// Check if there is already a keyContext established
			AuthFailCountContext authFailContext = null;
			if (restSession != null) {
				keyContext = (KeyDerivationContext) restSession.getSessionObject("keyDerivationParmas");
				authFailContext = (AuthFailCountContext) restSession.getSessionObject(AUTH_FAIL_COUNT);
			}
				
			// Decrypt the encrypted password and re-encrypt it to a different format to be used by AD authN
			byte[] msgBytes = credential.get("passwd").getBytes(StandardCharsets.UTF_8);
			DestroyableString reEncryptedMsg = CommonUtils.unpackSensitiveData(keyContext,  msgBytes, null);
			String password = reEncryptedMsg.getCipherString();
			// This check runs after unpacking. An untagged password is rejected by returning null,
			// so no failure delay or fail count applies.
			if (CommonConfigCache.getInstance().isEnforceE2EEncryption() && 
					!(SecurityManagerUtil.isTagged(new String(msgBytes)))) {
				log.debug("Password Encryption is required");
				return null;
			}
			
			// Get domain name from credential data
			String domain = credential.get("domain");

			// Failures already counted in this RestSession feed the delay applied on the next
			// failure.
			int authFailCount = 0;
			if (authFailContext != null) {
				authFailCount = authFailContext.getFailCount();
			}

			// the domain may be blank, but it has to be present
			if (userName != null && password != null && domain != null) {
				// Example: domain " corp " and name "bob" give "corp\bob". A blank domain gives
				// "\bob".
				submittedName = (StringUtils.isBlank(domain) ? "" : domain.trim()) + "\\" + (StringUtils.isBlank(userName) ? "" : userName.trim());
				// Taken before the login attempt so handleDelayDueToAuthFailure can account for
				// the time already spent.
				long startTime= TimeUtil.getElapsedTimeMillis();
				try {
					vdiContext = CommonUserManager.loginWithoutUIPrivilege(userName, password, domain);
					// When smart card login is REQUIRED, a password login succeeds only for admins
					// holding API_SMART_CARD_BYPASS on the root access group "/".
					if (certificateAuthHandler.getCertAuthMode() == CertificateAuthHandler.CertAuthMode.REQUIRED) {
						MyPermission userPermission = permissionManager.getMyPermissions(vdiContext);
						Set<AdminPrivilege> effPriv = userPermission.getEffectivePrivileges().get(ROOT_ACCESS_GROUP);
						if (!effPriv.contains(AdminPrivilege.API_SMART_CARD_BYPASS)) {
							// The context is released and cleared before the throw, so the failure
							// event below is sent with a null context.
							vdiContext.releaseVDIContext();
							vdiContext = null;
							log.debug("Smartcard is REQUIRED, Credential based login is not allowed for the admin {}. ", submittedName);
							throw new ADAMConnectionFailedException(2014,
									"ERROR_AUTH_SMARTCARD_REQUIRED");
						} else {
							log.debug("Admin {} logged in using API_SMART_CARD_BYPASS privilege.", submittedName);
						}

					}
				} catch (ADAMConnectionFailedException e) {
					// A failure is counted only when the utility reports it.
					if (Utility.handleDelayDueToAuthFailure(e, authFailCount, startTime)) {
						incrementFailures(restSession);
					}
					// Sent here because the rethrow skips the shared login event below.
					AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, this.getGatewayPath(request));
		 			throw e;
				}
			} else {
				log.debug("Invalid JSON credentials");
			}
		}		
		// Send login event
		if(submittedName != null)
			AuthenticatorUtil.sendLoginEvent(vdiContext, submittedName, this.getGatewayPath(request));
		// set userSid etc information in http response header for external system like gateway to read it
		AuthenticatorUtil.addUserOrGroupIdInResponseHeader(vdiContext, response);
		
        // If login success, clear the number of failed login count. 
		if (vdiContext != null && session.getAttribute(AUTH_FAIL_COUNT) != null) {
			// A successful login clears the failure counter stored in the HTTP session.
			session.removeAttribute(AUTH_FAIL_COUNT);
		}
        
		return vdiContext;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void postAuthentication(HttpSession session, SessionRestImpl restSession) {
		// nothing to do

	}
	
	/**
	 * Lets ServletRequestHandler process the gateway headers, then reads the "euc.gateway.path"
	 * request attribute.
	 */
	private List<String> getGatewayPath(HttpServletRequest request)
	{
		ServletRequestHandler.handleGatewayHeaders(request,false);
		return (List<String>)request.getAttribute("euc.gateway.path");
	}
	
	/**
	 * Does nothing without a RestSession. The first failure creates the counter with a count of 1.
	 */
	private void incrementFailures(final SessionRestImpl restSession) {
		if (restSession != null) {
			AuthFailCountContext authFailContext = (AuthFailCountContext) restSession.getSessionObject(AUTH_FAIL_COUNT);
			if (authFailContext == null) {
				restSession.putSessionObject(AUTH_FAIL_COUNT, new AuthFailCountContext(1));
			} else {
				authFailContext.incrementFailCount();
			}
		}
	}
}
