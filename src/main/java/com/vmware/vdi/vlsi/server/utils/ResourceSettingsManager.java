/*
 * Builds the resource-settings view for the calling user from the global settings entry. The
 * constructor binds to the resource-settings object store of the caller's DAL context. get reads
 * that store once and fills the logoff section only when the caller holds POOL_VIEW on at least
 * one folder.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.utils.ResourceSettings;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

public class ResourceSettingsManager {
   private final ViewAPIContext ctx;

   private final DALObjectStore objectStore;

   public ResourceSettingsManager(final ViewAPIContext apictx) {
      ctx = apictx;
      objectStore = GlobalSettingsEntityDefinition.RESOURCESETTINGS_ENTITY.getObjectStore(apictx.getDALContext());
   }

   public ResourceSettings.ResourceSettingsInfo get() {
      final ResourceSettings.ResourceSettingsInfo info = new ResourceSettings.ResourceSettingsInfo();
      // A null key reads the single settings object; the read happens even when the permission
      // check below fails.
      final DALObjectStore.DALPartialObject ldapPO = objectStore.get(null);

      // Without the privilege, the returned info carries no logoff settings and no fault is
      // raised.
      if (PermissionUtil.checkPrivilegeOnAnyFolder(ctx, AdminPrivilege.POOL_VIEW)) {
         final ResourceSettings.LogoffSettings logoffSettings = new ResourceSettings.LogoffSettings();
         // Stored attribute values are cast directly; a stored value of another type would raise
         // ClassCastException.
         logoffSettings.setForcedLogoffTimeoutMinutes(
                  (Integer) ldapPO.get(GlobalSettingsEntityDefinition.FORCED_LOGOFF_TIMEOUT_MINUTES));
         logoffSettings.setForcedLogoffMessage((String) ldapPO.get(GlobalSettingsEntityDefinition.FORCED_LOGOFF_MESSAGE));
         logoffSettings.setDisplayWarningBeforeForcedLogoff(
                  (Boolean) ldapPO.get(GlobalSettingsEntityDefinition.DISPLAY_WARNING_BEFORE_FORCED_LOGOFF));
         info.setLogoffSettings(logoffSettings);
      }
      return info;
   }
}
