/*
 * Reads the message security mode and status from the common configuration store and checks that
 * both equal "ENHANCED". One method returns the answer as a boolean. The other throws an
 * invalid-state fault that names whichever setting failed. Each call opens its own DAL context,
 * which the try-with-resources block closes when the method returns or throws.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for checking message security settings.
 */
public class MessageSecurityUtil {

   /**
    * Returns true only when both values are exactly "ENHANCED". StringUtils.equals is null-safe
    * and case-sensitive, so a missing attribute or "enhanced" yields false rather than an
    * exception.
    */
   public static boolean isMessageSecurityInEnhancedModeAndStatus() {
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         // The store is created for just the two attributes that this method compares.
         DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(
            ctx,
            new AttrDefn<?>[] {
               GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE,
               GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS
            }
         );
         DALObjectStore.DALPartialObject po = store.get(null);

         return StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE)) &&
                StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS));
      }
   }

   /**
    * Checks the mode before the status. If both are wrong, only the mode fault is thrown.
    */
   public static void enforceMessageSecurityInEnhancedModeAndStatus() {
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore store = LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(
            ctx,
            new AttrDefn<?>[] {
               GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE,
               GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS
            }
         );
         DALObjectStore.DALPartialObject po = store.get(null);

         if (!StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_MODE))) {
            throw FaultUtil.createInvalidState("Message security mode is not set to %s", "ENHANCED");
         }

         // Reached only after the mode passed, so this fault means the mode is "ENHANCED" but the
         // status is not.
         if (!StringUtils.equals("ENHANCED", po.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS))) {
            throw FaultUtil.createInvalidState("Message security status is not %s", "ENHANCED");
         }
      }
   }
}
