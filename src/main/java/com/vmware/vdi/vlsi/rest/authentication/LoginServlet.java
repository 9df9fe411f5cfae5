/*
 * Returns the user name and domain held in the HTTP session's "RestSession" object, serialized in
 * the media type the client's Accept header prefers. POST is routed to the GET handler, so both
 * methods return the same data. When the session object is a SessionRestImpl, a
 * "smartCardSupportForAdmin" entry is also added, taken from the "CertAuthMode" request attribute
 * or, failing that, from the session's certificate-auth flags. The servlet only reads state that
 * RestApiAuthFilter stores after a successful login and performs no authentication itself.
 */
package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.RequestHeaderParser;
import com.vmware.vdi.vlsi.rest.converter.MessageConverter;
import com.vmware.vdi.vlsi.rest.converter.MessageConverterManager;
import com.vmware.vdi.vlsi.rest.reflect.RestSessionInfo;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.MediaType;

/**
 * Servlet class which handles POST and GET operations to retrieve the details of current logged in user.
 * 
 */
@WebServlet(name = "login", urlPatterns = { "/rest/v1/login" })
public class LoginServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(LoginServlet.class);

	/**
	 * Initialize the servlet
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

    /*
     * (non-Javadoc)
     *
     * @see jakarta.servlet.http.HttpServlet#doGet(jakarta.servlet.http.HttpServletRequest,
     *      jakarta.servlet.http.HttpServletResponse)
     */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getSession() with no argument creates a session when none exists, so a caller without
		// one reaches the "RestSession" check below with a fresh, empty session.
		HttpSession httpSession = request.getSession();
		if (null == httpSession) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		Map<String, String> userInfos = new HashMap<String, String>();
		RestSessionInfo restSession = (RestSessionInfo) httpSession.getAttribute("RestSession");
		// With no REST session the method returns without writing a body or setting an error
		// status, so the response carries the container's default status.
		if (restSession == null) {
			log.debug("No rest session object");
			return;
		}
		userInfos.put("username", restSession.getUser());
		userInfos.put("domain", restSession.getDomain());

		if (log.isDebugEnabled()) {
			log.debug(restSession.getDomain() + "\\" + restSession.getUser() + "log in");
		}
		RequestHeaderParser headerParse = new RequestHeaderParser(request);
		// The preferred Accept type picks both the Content-Type header and the converter used
		// below; a null result leads to the 406 branch.
		MediaType responseMediaType = headerParse.getPreferAcceptType();
		// Only SessionRestImpl exposes the session-object map that holds "CertAuthFlags", so other
		// RestSessionInfo implementations never get a smart-card entry.
		if (restSession instanceof SessionRestImpl) {
			 CertificateAuthenticator.SessionCertAuthFlags sessionCertAuthFlags = (CertificateAuthenticator.SessionCertAuthFlags) (((SessionRestImpl) restSession)
					.getSessionObject("CertAuthFlags"));
			// Taken from a request attribute, or from the session's cert-auth flags when the
			// attribute is unset.
			String certAuthMode = (String) request.getAttribute("CertAuthMode");
			if (certAuthMode == null && sessionCertAuthFlags != null) {
				// The null default keeps the value null rather than the text "null" when the flags
				// carry no mode.
				certAuthMode = Objects.toString(sessionCertAuthFlags.sessionCertAuthMode, null);
			}
			// The key is added even when certAuthMode is still null, so the converter receives a
			// null value for it.
			userInfos.put("smartCardSupportForAdmin", certAuthMode);
			if (sessionCertAuthFlags != null) {
				log.debug("Smart card login " + (restSession.isAuthenticated() ? "successful" : "failed")
						+ ". SmartCardSupportForAdmin: " + sessionCertAuthFlags.sessionCertAuthMode);
			}
		}
		if (responseMediaType != null) {
			response.setContentType(responseMediaType.toString());
			MessageConverter convert = MessageConverterManager.getConverter(responseMediaType);
			response.getWriter().append(convert.toString(userInfos));
		} else {
			// can't do much more with request headers
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
	}

    /*
     * (non-Javadoc)
     *
     * @see jakarta.servlet.http.HttpServlet#doPost(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
     */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST shares GET's handling, so a client can read the login details with either method.
		doGet(request, response);
	}
}
