/*
 * Keeps per-session state: the VDIContext, a DALContext built from its LDAP context, two session
 * flags, and a map of typed objects that ViewAPIContext reads and writes on behalf of requests.
 * Map access is synchronized on this object. Values replaced or removed are closed when they
 * implement AutoCloseable, and when the session closes every stored value is closed, the map is
 * cleared and the VDIContext is released.
 */
package com.vmware.vdi.vlsi.server.authentication;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.HashMap;
import java.util.Map;

public class SessionContext implements SessionObject {
    private static final Logger log = Logger.getLogger(SessionContext.class);

    public static final String SESSION_CONTEXT_NAME = "SessionContext";

    private final VDIContext vdiContext;
    private final DALContext dalContext;

    private boolean isJwtTokenSession = false;
    private boolean requireCloudAdminPrivilege;

    public SessionContext(VDIContext vdiContext) {
	this.vdiContext = vdiContext;
	dalContext = new DALContext(vdiContext.getLdapContext());
    }

    /**
     * Keyed by Key instances, which do not override equals, so a lookup matches only the very Key
     * object used to store the value.
     */
    private final Map<ViewAPIContext.Key<?>, Object> sessionCtx = new HashMap<>();

    public VDIContext getVDIContext() {
	return vdiContext;
    }

    public DALContext getDALContext() {
	return dalContext;
    }

    synchronized public <T> T getSessionObject(ViewAPIContext.Key<T> key) {
	@SuppressWarnings("unchecked")
	T value = (T) sessionCtx.get(key);
	return value;
    }

    synchronized public <T> T getSessionObject(ViewAPIContext.Key<T> key, ViewAPIContext.Factory<T> factory) {
	T value = getSessionObject(key);

	// A stored null counts as absent, so the factory runs again on the next call for that key.
	if (value == null) {
	    value = factory.create();
	    sessionCtx.put(key, value);
	}

	return value;
    }

    synchronized public <T> void setSessionObject(ViewAPIContext.Key<T> key, T value) {
	Object prev = sessionCtx.put(key, value);
	// Identity check: storing object a twice leaves a open, while storing b over a closes a.
	if (prev != value) {
	    closeObject(prev);
	}
    }

    synchronized public void removeSessionObject(ViewAPIContext.Key<?> key) {
	Object removedVal = sessionCtx.remove(key);
	closeObject(removedVal);
    }

    /**
     * Null and non-closeable values are ignored; an exception from close is logged at debug level
     * and swallowed so the caller's update still completes.
     */
    private void closeObject(Object value) {
	if (value instanceof AutoCloseable) {
	    try {
		((AutoCloseable) value).close();
	    } catch (Exception e) {
		log.debug("Encountered error while closing context object.", e);
	    }
	}
    }

    @Override
    public void sessionClosed() {
	for (Object o : sessionCtx.values()) {
	    closeObject(o);
	}
	sessionCtx.clear();
	if (vdiContext != null) {

	    vdiContext.releaseVDIContext();
	}
    }

    public boolean isJwtTokenSession() {
	return isJwtTokenSession;
    }

    public void setJwtTokenSession(boolean isJwtTokenSession) {
	this.isJwtTokenSession = isJwtTokenSession;
    }

    public void setRequireCloudAdminPrivilege(boolean requireCloudAdminPrivilege) {
	this.requireCloudAdminPrivilege = requireCloudAdminPrivilege;
    }

    public boolean getRequireCloudAdminPrivilege() {
	return requireCloudAdminPrivilege;
    }

}
