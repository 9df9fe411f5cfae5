/*
 * Ends the caller's REST login by invalidating the existing HTTP session, for both GET and POST.
 * The "X-VDM-AuthenticatedSessionEnd" header is set before anything else, so it is sent even when
 * the caller has no session. Invalidation makes the container fire a session-destroyed
 * notification, which RestSessionListener uses to send the logoff event and close the REST
 * session.
 */
package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.reflect.RestSessionInfo;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Servlet class which handles POST and GET operations to log out the current user.
 * 
 */
@WebServlet(name = "logout", urlPatterns = { "/rest/v1/logout" })
public class LogoutServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(LogoutServlet.class);

    /**
     * Initialize the servlet
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /* (non-Javadoc)
    * @see jakarta.servlet.http.HttpServlet#doGet(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
    */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set first so the client learns the authenticated session has ended whichever branch runs
        // below.
        response.setHeader("X-VDM-AuthenticatedSessionEnd", "1");
        // get existing rest session object from httpsession
        HttpSession httpSession = request.getSession(false);
        // getSession(false) avoids creating a new session only to destroy it; null means the
        // caller had no session to end.
        if (null != httpSession) {
            // The REST session is read only to log who is logging out; it plays no part in the
            // logout.
            if (log.isDebugEnabled()) {
                RestSessionInfo restSession = (RestSessionInfo) httpSession.getAttribute("RestSession");
                if (restSession == null) {
                    log.debug("No rest session object");
                } else {
                    log.debug(restSession.getDomain() + "\\"  + restSession.getUser() + " logout");
                }
            }
            // Invalidation drops every attribute, including "RestSession" and "CSRFToken", so the
            // next protected request must log in again.
            httpSession.invalidate();
        } else {
            log.error("httpSession is null");
        }
    }

    /* (non-Javadoc)
    * @see jakarta.servlet.http.HttpServlet#doPost(jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
    */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST follows the same path as GET.
        doGet(request, response);
    }
}
