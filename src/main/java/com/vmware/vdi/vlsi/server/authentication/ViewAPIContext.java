/*
 * Gives code handling an API call a per-thread view of its session and call: set binds an instance
 * built from the activation and its session's SessionContext, get returns it, and clear unbinds
 * it. Session-scoped objects are delegated to the SessionContext and shared by all calls in that
 * session, while method-scoped objects live in this instance and vanish with it. Call details such
 * as service, method, API version, locale and key derivation parameters are read from the
 * activation.
 */
package com.vmware.vdi.vlsi.server.authentication;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.HashMap;
import java.util.Map;

public class ViewAPIContext {
    private static final ThreadLocal<ViewAPIContext> threadContext = new ThreadLocal<>();

    private final SessionContext sessionContext;

    public static ViewAPIContext get() {
	return threadContext.get();
    }

    public static void set(Activation activation) {
	SessionContext sessionContext = (SessionContext) activation.getSession()
                .getSessionObject(SessionContext.SESSION_CONTEXT_NAME);
	// An early return leaves any instance this thread bound earlier in place, so get keeps
	// returning it until clear runs.
	if (sessionContext == null) {
	    // No session context yet: nothing is bound to this thread.
	    return;
	}

	threadContext.set(new ViewAPIContext(sessionContext, activation));
    }

    public static void clear() {
	threadContext.remove();
    }

    /**
     * Key for session and method scoped objects; keys are compared by identity.
     *
     * @param <T> type of the stored value
     */
    public static class Key<T> {
    }

    public interface Factory<T> {
	T create();
    }

    /**
     * Method-scoped map, unsynchronized and private to this instance; a copy made with the
     * protected constructor starts with an empty one.
     */
    private final Map<Key<?>, Object> activationCtx = new HashMap<>();

    public ViewAPIContext(SessionContext sessionContext, Activation activation) {
	this.sessionContext = sessionContext;
	this.activation = activation;
    }

    protected ViewAPIContext(ViewAPIContext ctx) {
	this(ctx.sessionContext, ctx.activation);
    }

    public VDIContext getVDIContext() {
	return sessionContext.getVDIContext();
    }

    public DALContext getDALContext() {
	return sessionContext.getDALContext();
    }
    
    public boolean isTokenGeneratedSession() {
	return sessionContext.isJwtTokenSession();
    }

    public boolean isCloudAdminSession() {
	return sessionContext.getRequireCloudAdminPrivilege();
    }
    
    /**
     * Only reads; unlike getSessionObject it returns null instead of creating a value when the key
     * is absent.
     */
    public <T> T get(Key<T> key) {        
	return sessionContext.getSessionObject(key);
    }
    
    public <T> T getSessionObject(Key<T> key, Factory<T> factory) {
        return sessionContext.getSessionObject(key, factory);
    }

    public <T> void setSessionObject(Key<T> key, T value) {
	sessionContext.setSessionObject(key, value);
    }

    public void removeSessionObject(Key<?> key) {
	sessionContext.removeSessionObject(key);
    }

    // ===================================================================================
    // Method related properties

    private final Activation activation;

    public String getServiceName() {
	// The service name is the type of the target's managed object reference.
	return activation.getTarget()._getRef().getType();
    }

    public String getMethodName() {
	return activation.getMethod().getWsdlName();
    }

    public String getClientApiVersion() {
	// Returns the simple name of the version class, not a numeric version string.
	return activation.getVersion().getVersionClass().getSimpleName();
    }

    public <T> T getMethodObject(Key<T> key) {
        @SuppressWarnings("unchecked")
        T value = (T) activationCtx.get(key);
	return value;
    }

    public <T> void setMethodObject(Key<T> key, T value) {
	@SuppressWarnings("rawtypes")
	Key rawKey = key;
	activationCtx.put(rawKey, value);
    }
    
    /**
     * Get the current request locale
     * @return The locale name, "en" if unknown
     */
    public String getLocale() {
        // The LocaleContext object is fetched from the activation's session on every call rather
        // than cached here.
        SessionObject localeContext = activation.getSession().getSessionObject("LocaleContext");
        if (localeContext != null) {
            return  ((LocaleContext)localeContext).getLocale();
        }
        else {
            return "en";
        }
        
        
    }
    
    public KeyDerivationContext getKeyDerivationContext() 
    {
        // Returns null when the session holds no key derivation parameters; an object of another
        // type stored under that name would make the cast throw ClassCastException.
        SessionObject keyContext =  activation.getSession().getSessionObject(KeyDerivationContext.KEY_DERIVATION_PARAMS);
        if(keyContext != null) 
            return   ((KeyDerivationContext)keyContext);
        else
            return null;
    }
}
