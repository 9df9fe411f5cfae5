/*
 * Holds, as a session object, the client and server shared secret keys and the client identifier
 * that CommonUtils passes to SecurityManagerUtil when unsealing data sent by an API client;
 * ViewAPIContext looks it up in the session under KEY_DERIVATION_PARAMS.
 */
package com.vmware.vdi.vlsi.server.authentication;

import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vim.vmomi.server.session.SessionObject;

public class KeyDerivationContext implements SessionObject {

    /**
     * Session-object name under which ViewAPIContext.getKeyDerivationContext finds this object, so
     * storing and lookup must both use this constant.
     */
    public static final String KEY_DERIVATION_PARAMS = "keyDerivationParmas";
   
    private DestroyableString sharedClientSecretKey;
    private DestroyableString sharedServerSecretKey;
    byte[] clientIdentifier;
    
    public KeyDerivationContext(DestroyableString sharedClientSecretKey, DestroyableString sharedServerSecretKey, byte[] clientIdentifier) {
	
	this.sharedClientSecretKey = sharedClientSecretKey;
	this.sharedServerSecretKey =sharedServerSecretKey;
	this.clientIdentifier = clientIdentifier;
    }
    
    @Override
    public void sessionClosed() {
        
    }
    
    
    
    public DestroyableString getSharedClientSecretKey() {
        return sharedClientSecretKey;
    }

    public DestroyableString getSharedServerSecretKey() {
        return sharedServerSecretKey;
    }

    /**
     * Returns the stored array itself, so changes made through it are seen by every later caller.
     */
    public byte[] getClientIdentifier() {
        return clientIdentifier;
    }



}
