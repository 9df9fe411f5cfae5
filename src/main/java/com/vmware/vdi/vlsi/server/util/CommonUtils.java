/*
 * Turns sensitive bytes received from an API client into a DestroyableString for server use. The
 * overloads without a KeyDerivationContext fetch it from the thread's ViewAPIContext, and those
 * without isPassword pass true; all of them end in the four-argument method.
 * unpackSensitiveDataForLDAP instead hands the bytes to SecurityManagerUtil.apiTransportToLdap.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.KeySpec;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.authentication.KeyDerivationContext;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;

public class CommonUtils {
    private static final Logger log = Logger.getLogger(CommonUtils.class);
    
    public static DestroyableString unpackSensitiveData(byte[] incomingMsgbytes, KeySpec protectionKeySpec) throws SecurityManagerException
    {
        return unpackSensitiveData(incomingMsgbytes, protectionKeySpec, true);
    }

    public static DestroyableString unpackSensitiveData(KeyDerivationContext keyContext, byte[] incomingMsgbytes, KeySpec protectionKeySpec) throws SecurityManagerException
    {
        return unpackSensitiveData(keyContext, incomingMsgbytes, protectionKeySpec, true);
    }

    public static DestroyableString unpackSensitiveData(byte[] incomingMsgbytes, KeySpec protectionKeySpec, boolean isPassword) throws SecurityManagerException
    {
        // Requires a ViewAPIContext bound to this thread; if none is bound ctx is null and this
        // line throws NullPointerException.
        final ViewAPIContext ctx = ViewAPIContext.get();
        KeyDerivationContext keyContext = ctx.getKeyDerivationContext();
        return unpackSensitiveData(keyContext, incomingMsgbytes, protectionKeySpec, isPassword);
    }
    
    
    public static DestroyableString unpackSensitiveData(KeyDerivationContext keyContext, byte[] incomingMsgbytes, KeySpec protectionKeySpec, boolean isPassword) throws SecurityManagerException
    { 
        DestroyableString reEncryptedData = null;
        DestroyableString clientSharedkey = (keyContext!=null)?keyContext.getSharedClientSecretKey():null;
        byte[] clientIdentifier = (keyContext!=null)?keyContext.getClientIdentifier():null;
        

        log.trace("Unpacking sensitive data from the client");
        // Unsealing runs only with key parameters; without them, or when unsealing returns null,
        // the bytes go to encryptPlainBytes under a KeySpec built from the master secret.
        if(keyContext != null) {
            try {
                // With a protection key spec the spec is passed on to unsealAfterApiTransport;
                // otherwise its overload without a spec is called.
                if (protectionKeySpec != null) {
                    reEncryptedData = SecurityManagerUtil.unsealAfterApiTransport(incomingMsgbytes, clientSharedkey, clientIdentifier,
                            protectionKeySpec);
                }                
                else {
                    // reencrypt using API client encryption.
                    log.trace("No protection key provided");
                    reEncryptedData = SecurityManagerUtil.unsealAfterApiTransport(incomingMsgbytes, clientSharedkey,
                            clientIdentifier);
                    
                }
            }catch(SecurityManagerException e) {
                // isPassword is used only in this log message; the exception is rethrown, so no
                // fallback encryption happens after a failed unseal.
                log.trace("Can't unpack sensitive data (pwd hint={}): {}", isPassword,e.getMessage());
                throw e;
         }
        }
        
        if (reEncryptedData != null) {
            return reEncryptedData;
        } else {
            return SecurityManagerUtil.encryptPlainBytes(incomingMsgbytes, new KeySpec(SecurityManagerUtil.getMasterSecret()));
        }
        
    }
    
    
    public static DestroyableString unpackSensitiveDataForLDAP(byte[] incomingMsgbytes, boolean isPassword) throws SecurityManagerException
    {
        // This initial empty value is always replaced by the result of apiTransportToLdap.
        DestroyableString reEncryptedData = DestroyableString.empty();
        
        final ViewAPIContext ctx = ViewAPIContext.get();
        // Needs a bound ViewAPIContext like the methods above; when the session has no key
        // parameters, a null key and identifier are passed on.
        KeyDerivationContext keyContext = ctx.getKeyDerivationContext();
        DestroyableString clientSharedkey = (keyContext!=null)?keyContext.getSharedClientSecretKey():null;
        byte[] clientIdentifier = (keyContext!=null)?keyContext.getClientIdentifier():null;
        
        log.trace("Unpacking sensitive data from the client (pwd hint={})", isPassword);
        reEncryptedData = SecurityManagerUtil.apiTransportToLdap(incomingMsgbytes, clientSharedkey, clientIdentifier, isPassword);
        return reEncryptedData;
    }
    

}
