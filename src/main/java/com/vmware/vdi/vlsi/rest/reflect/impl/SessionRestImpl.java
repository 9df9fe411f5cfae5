/*
 * Holds the REST-side state of one HTTP session: auth data, a map of session objects keyed by
 * string, a random nonce, and closed and refresh flags. Most getters return null unless
 * isSessionReady holds, meaning the session is neither closed nor flagged for refresh. setAuthData
 * raises the refresh flag, so the instance stops handing out its data. The copy constructor
 * produces a ready session that carries over the old auth data and objects under a fresh nonce.
 * User identity is read from the SessionContext stored under the key "SessionContext". Several
 * Session methods are stubs.
 */
package com.vmware.vdi.vlsi.rest.reflect.impl;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.vlsi.rest.reflect.RestSessionInfo;
import com.vmware.vdi.vlsi.server.authentication.SessionContext;
import com.vmware.vim.vmomi.server.common.BindingInfo;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;
import com.vmware.vim.vmomi.server.session.SessionObject;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.UUID;

public class SessionRestImpl implements Session, RestSessionInfo {
    public static final String REST_SESSION_NAME = "RestSession";

    // A random string generated on creating a new session
    private final String sessionNonce;
    /**
     * closeSession invalidates this HTTP session.
     */
    private final HttpSession httpSession;

    /**
     * Null until setAuthData is called and reset to null by closeSession.
     */
    private SessionAuthData authData;
    /**
     * Entries under "SessionContext" drive isAuthenticated and the domain, display name and SID
     * getters.
     */
    private final HashMap<String, SessionObject> objectMap;
    private boolean isClosed;
    /**
     * Set by setAuthData and never cleared on this instance; while it is set, the instance reports
     * itself not ready.
     */
    private boolean refreshSessionFlag;

    public SessionRestImpl(HttpSession httpSession) {
        this.sessionNonce = UUID.randomUUID().toString();
        this.objectMap = new HashMap<String, SessionObject>();
        this.isClosed = false;
        this.refreshSessionFlag = false;
        this.httpSession = httpSession;
    }

    /**
     * Copies the references to the old session's auth data and map entries, so both sessions share
     * the same SessionAuthData and SessionObject instances. The new session gets its own nonce and
     * starts with both flags cleared.
     */
    public SessionRestImpl(HttpSession httpSession, SessionRestImpl restSession) {
        this.sessionNonce = UUID.randomUUID().toString();
        this.objectMap = new HashMap<String, SessionObject>();
        this.isClosed = false;
        this.refreshSessionFlag = false;
        this.httpSession = httpSession;
        this.authData = restSession.authData;
        this.objectMap.putAll(restSession.objectMap);
    }

    public boolean changeExpirationDateMs(long expirationDateMs) {
        // Stub
        return false;
    }

    /**
     * The early return makes repeated calls no-ops, so the HTTP session is invalidated only once.
     */
    public void closeSession() {
        if (this.isClosed) {
            return;
        }

        this.httpSession.invalidate();
        if (this.authData != null) {
            this.authData = null;
        }

        this.objectMap.clear();
        this.isClosed = true;
    }

    /**
     * Returns null while the session is closed or awaiting refresh, even if auth data is held.
     */
    public SessionAuthData getAuthData() {
        return isSessionReady() ? this.authData : null;
    }

    public Object getBindingInfo() {
        // Stub
        return null;
    }

    public long getExpirationDateMs() {
        // Stub
        return 0;
    }

    public String getId() {
        // Stub
        return null;
    }

    public SessionObject getSessionObject(String containerKey) {
        if (isSessionReady()) {
            synchronized (this) {
                return this.objectMap.get(containerKey);
            }
        }
        return null;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    /**
     * For example, after setAuthData the refresh flag is true, so this returns false and getUser,
     * getSessionNonce and getSessionObject return null.
     */
    public boolean isSessionReady() {
        return !isClosed && !refreshSessionFlag;
    }

    public void putSessionObject(String containerKey, SessionObject containerValue) {
        synchronized (this) {
            this.objectMap.put(containerKey, containerValue);
        }
    }

    public void returnSession() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Sets the auth data and marks the session as needing a refresh, so it is no longer ready.
     *
     * @param authData the new auth data
     */
    public void setAuthData(SessionAuthData authData) {
        this.authData = authData;
        // Marks this instance as stale; the refresh flag is never cleared here.
        this.refreshSessionFlag = true;
    }

    public void setBindingInfo(BindingInfo bindingInfo) {
        // Stub
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Returns a random UUID fixed at construction, so each instance, including a copy, has a
     * distinct nonce.
     */
    public String getSessionNonce() {
        return isSessionReady() ? this.sessionNonce : null;
    }

    @Override
    public boolean isAuthenticated() {
        // All three conditions must hold: ready, auth data present, and a "SessionContext" entry
        // in the map.
        return isSessionReady()
                && this.authData != null
                && this.objectMap.containsKey("SessionContext");
    }

    @Override
    public String getUser() {
        return (isSessionReady() && this.authData != null) ? this.authData.getUser() : null;
    }

    @Override
    public String getDomain() {
        if (isSessionReady()) {
            SessionContext sessionContext =
                    (SessionContext) this.objectMap.get("SessionContext");
            if (sessionContext != null) {
                VDIContext vdiContext = sessionContext.getVDIContext();
                if (vdiContext != null) {
                    // The domain comes from the user context of the stored SessionContext; a
                    // missing context or VDIContext yields null.
                    return vdiContext.getUserContext().getUserDomain();
                }
            }
        }
        return null;
    }

    @Override
    public String getUserDisplayName() {
        if (isSessionReady()) {
            SessionContext sessionContext =
                    (SessionContext) this.objectMap.get("SessionContext");
            if (sessionContext != null) {
                VDIContext vdiContext = sessionContext.getVDIContext();
                if (vdiContext != null) {
                    return vdiContext.getUserContext().getUserDisplayName();
                }
            }
        }
        return null;
    }

    @Override
    public String getUserSid() {
        if (isSessionReady()) {
            SessionContext sessionContext =
                    (SessionContext) this.objectMap.get("SessionContext");
            if (sessionContext != null) {
                VDIContext vdiContext = sessionContext.getVDIContext();
                if (vdiContext != null) {
                    try {
                        return vdiContext.getUserContext().getUserSID();
                    } catch (WinAuthException e) {
                        // A WinAuthException is turned into null, so a failed lookup looks the
                        // same to callers as a missing context.
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike the data getters, this is not gated by readiness, so callers can detect a pending
     * refresh.
     */
    public boolean getRefreshSessionFlag() {
        return this.refreshSessionFlag;
    }

    /**
     * Returned whether or not the session has been closed.
     */
    public HttpSession getHttpSession() {
        return this.httpSession;
    }
}
