// Stand-in for the product's shared credential library (no registry serves it): real key agreement with the JDK, written from its callers.
package com.vmware.vdi.sharedcredman;

import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;
import com.vmware.vdi.sharedkeypairman.KeyPairServiceFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the ids of the pod's current signing and encryption certificates (the active pairs of its
 * signing and encryption key pair services) to the pod's entry in the global directory of the pod
 * federation.
 */
public class SharedCredManager {
   private static final SharedCredManager INSTANCE = new SharedCredManager();

   public static SharedCredManager getInstance() {
      return INSTANCE;
   }

   public void importCurrentSigningAndEncryptionCertIds() throws KeyVaultException, SharedCredException {
      String podGuid = String.valueOf(LDAPObjectStore.readEntry(
            LocalLDAPObjectStoreFactories.COMMON_GLOBAL_LMV_PROPERTIES.getDN(null)).get("pae-guid").get(0));
      String pod = GlobalLDAPObjectStoreFactories.POD.getDN(podGuid);
      Map<String, List<Object>> ids = new LinkedHashMap<String, List<Object>>();
      for (String use : new String[] {"Signing", "Encryption"}) {
         ids.put("pae-" + use + "CertId", Collections.singletonList(
               KeyPairServiceFactory.getKeyPairService(use.toLowerCase()).getActiveKeyPairInfo().getId()));
      }
      // the pod's entry is checked and written at once, so that one removed meanwhile is not made again
      synchronized (LDAPObjectStore.class) {
         if (LDAPObjectStore.readEntry(pod) == null) {
            throw new SharedCredException("No global directory is reachable to share the certificate ids");
         }
         LDAPObjectStore.writeEntry(pod, null, ids, false);
      }
   }
}
