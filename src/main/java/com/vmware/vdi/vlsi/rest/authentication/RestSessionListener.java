/*
 * Cleans up REST state when an HTTP session ends, whether by invalidation or by timeout. If the
 * session still holds a "RestSession" with auth data, a REST user-logoff event carrying the user's
 * display name and SID is sent; the REST session is then closed whether or not it was
 * authenticated. A session whose "RestSession" attribute was removed beforehand, as
 * RestApiAuthFilter's refresh does, produces neither. Session creation needs no work.
 */
package com.vmware.vdi.vlsi.rest.authentication;

import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.client.EventLogger;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

/**
 * This class is the implementation of HttpSessionListener to listen the http session events.
 * 
 */
@WebListener
public class RestSessionListener implements HttpSessionListener {

	private static final Logger log = Logger.getLogger(RestSessionListener.class);
    /**
     * One event logger is shared by every session-destroyed call.
     */
    private static final EventLogger events = new EventLogger();

	@Override
	public void sessionCreated(HttpSessionEvent se) {

	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		SessionRestImpl restSession = (SessionRestImpl) se.getSession().getAttribute("RestSession");
        if (restSession != null) {
        	// Auth data is set only after a successful login, so sessions that never authenticated
        	// send no logoff event.
        	if (restSession.getAuthData() != null) {
        		log.debug("Close session for user " + restSession.getUser());

                final Event event = events.create(EventType.VLSI_USERLOGOFF_REST);
                event.put(EventAttribute.PROP_USER_DISPLAY, restSession.getUserDisplayName());
                event.put(EventAttribute.PROP_USER_SID, restSession.getUserSid());
                events.send(event);
        	}
        	
    		// Closed whether or not a logoff event was sent.
    		restSession.closeSession();
        }
	}

}
