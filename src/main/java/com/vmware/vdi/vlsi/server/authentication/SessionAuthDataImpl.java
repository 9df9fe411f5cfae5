/*
 * Captures the user name, display name and SID of the authenticated user from a VDIContext when
 * the session is created, and serves them as the session's authentication data; only the user name
 * is dropped when the session closes.
 */
package com.vmware.vdi.vlsi.server.authentication;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

public class SessionAuthDataImpl implements SessionAuthData {
    private String username;
    private final String userDisplayName;
    private final String userSID;

    private static final Logger log = Logger.getLogger(SessionAuthDataImpl.class);

    public SessionAuthDataImpl(final VDIContext vdiContext) throws ADAMServerException {
	final UserContext userContext = vdiContext.getUserContext();
	this.username = userContext.getUserName();
	this.userDisplayName = userContext.getUserDisplayName();
        String userSID = null;
	// A failure to read the SID is only logged, leaving userSID null, so callers of getUserSID
	// must handle null.
	try {
	    userSID = vdiContext.getUserContext().getUserSID();
	} catch (WinAuthException ignoreMe) {
	    log.warn("Unable to determine SID for user: " + vdiContext.getUserContext().getUserDisplayName());
	}
	this.userSID = userSID;
    }

    @Override
    public String getUser() {
	return this.username;
    }

    @Override
    public void sessionClosed() {
	// After close getUser returns null, while the display name and SID keep their values because
	// those fields are final.
	this.username = null;
    }
    
    public String getUserDisplayName() {
	return userDisplayName;
    }
    
    public String getUserSID() {
       return userSID;
    }

}
