/*
 * Reads global resource settings and returns only the forced-logoff part. The object store is
 * resolved once, in the constructor, from the caller's DAL context. The logoff values are filled
 * in only when the caller holds POOL_VIEW on at least one folder; otherwise an info object with no
 * logoff settings is returned.
 */
package com.solbevo.vdi.vlsi.server.utils;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ResourceSettings;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

/**
 * utility class of ResourceSettings
 *
 */
public class ResourceSettingsManager {

   private final ViewAPIContext ctx;
   private final DALObjectStore objectStore;

   public ResourceSettingsManager(ViewAPIContext apictx) {
      ctx = apictx;
      // Requires a non-null context; the store is fixed for this manager's lifetime.
      objectStore = GlobalSettingsEntityDefinition.RESOURCESETTINGS_ENTITY.getObjectStore(apictx.getDALContext());
   }

   /**
    * get the information
    *
    * @return the information
    */
   public ResourceSettings.ResourceSettingsInfo get() {
      ResourceSettings.ResourceSettingsInfo info = new ResourceSettings.ResourceSettingsInfo();

      // global settings will always be from ldap
      DALObjectStore.DALPartialObject ldapPO = objectStore.get(null);

      // Without the privilege, the settings read above are never copied into the result.
      if (PermissionUtil.checkPrivilegeOnAnyFolder(ctx, AdminPrivilege.POOL_VIEW)) {
         ResourceSettings.LogoffSettings logoffSettings = new ResourceSettings.LogoffSettings();

         // Each value is cast to its expected type, so a stored value of another type fails with
         // ClassCastException.
         logoffSettings.setForcedLogoffTimeoutMinutes(
                 (Integer) ldapPO.get(GlobalSettingsEntityDefinition.FORCED_LOGOFF_TIMEOUT_MINUTES));

         logoffSettings.setForcedLogoffMessage(
                 (String) ldapPO.get(GlobalSettingsEntityDefinition.FORCED_LOGOFF_MESSAGE));

         logoffSettings.setDisplayWarningBeforeForcedLogoff(
                 (Boolean) ldapPO.get(GlobalSettingsEntityDefinition.DISPLAY_WARNING_BEFORE_FORCED_LOGOFF));

         info.setLogoffSettings(logoffSettings);
      }
      // Returned even when the privilege check fails, with logoff settings left unset.
      return info;
   }
}
