/*
 * Reads the active public key of the shared key pair service registered as ssoPwdEncSvc and
 * returns it PEM-encoded together with the key id. A missing service, a missing active key or an
 * encoding failure each end in an invalid-state fault reading "The key is not initialized".
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sharedkeypairman.KeyPairInfo;
import com.vmware.vdi.sharedkeypairman.KeyPairKeyVaultHandler;
import com.vmware.vdi.sharedkeypairman.KeyPairLdapHandler;
import com.vmware.vdi.sharedkeypairman.KeyPairService;
import com.vmware.vdi.sharedkeypairman.KeyPairServiceFactory;
import com.vmware.vdi.vlsi.binding.vdi.utils.Cluster;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.io.StringWriter;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class ClusterManager {
   private static final Logger log = Logger.getLogger(ClusterManager.class);

   public Cluster.KeyInfo getPublicKey(ViewAPIContext ctx) {
      StringWriter pemStrWriter = new StringWriter();
      // The PEM writer wraps a StringWriter, so the encoded key builds up in memory and is read
      // back with toString.
      try (JcaPEMWriter pemWriter = new JcaPEMWriter(pemStrWriter)) {
         KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler> keyPairService = KeyPairServiceFactory
               .getKeyPairService("ssoPwdEncSvc");

         if (keyPairService == null) {
            throw FaultUtil.createInvalidState("The key is not initialized");
         }
         KeyPairInfo kpInfo = keyPairService.getActiveKeyPairInfo();
         if (kpInfo == null) {
            throw new Exception("Cluster's KeyPair service is not initialized properly.");
         }
         pemWriter.writeObject(kpInfo.getPublicKey());
         // Flushing before toString matters because JcaPEMWriter buffers its output; without it
         // the returned key text could be empty or cut short.
         pemWriter.flush();
         pemWriter.close();
         Cluster.KeyInfo keyInfo = new Cluster.KeyInfo();
         keyInfo.setKey(pemStrWriter.toString());
         keyInfo.setKeyId(kpInfo.getId());
         return keyInfo;
      } catch (Exception e) {
         // Only the message goes to the warn log and the stack trace goes to debug; the caller
         // gets a generic fault that does not carry the cause.
         log.warn("Caught exception while reading cluster public key: {}", e.getMessage());
         log.debug("Exception details:", e);
         throw FaultUtil.createInvalidState("The key is not initialized");
      }
   }
}
