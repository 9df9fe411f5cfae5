// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;

/**
 * The kinds of desktop pools and farms, by how their machines are provided: one a type the
 * directory stores, whose code is the tracker's code.
 */
public enum PoolType {
   MANUAL_TYPE(DesktopPool.Type.Manual), PERSISTENT_TYPE(DesktopPool.Type.Persistent),
   NON_PERSISTENT_TYPE(DesktopPool.Type.NonPersistent), SVI_PERSISTENT_TYPE(DesktopPool.Type.SviPersistent),
   SVI_NON_PERSISTENT_TYPE(DesktopPool.Type.SviNonPersistent),
   MANUAL_VC_PERSISTENT_TYPE(DesktopPool.Type.ManualVCPersistent),
   MANUAL_UNMANAGED_PERSISTENT_TYPE(DesktopPool.Type.ManualUnmanagedPersistent),
   MANUAL_UNMANAGED_NON_PERSISTENT_TYPE(DesktopPool.Type.ManualUnmanagedNonPersistent),
   FREE_UNMANAGED_WTS_TYPE(DesktopPool.Type.TerminalService), INDIVIDUAL_VC_TYPE(DesktopPool.Type.IndividualVC),
   INDIVIDUAL_UNMANAGED_TYPE(DesktopPool.Type.IndividualUnmanaged), TRANSFER_SERVER_TYPE(DesktopPool.Type.TransferServer),
   ON_REQUEST_VC_PERSISTENT_TYPE(DesktopPool.Type.OnRequestVcPersistent),
   ON_REQUEST_VC_NON_PERSISTENT_TYPE(DesktopPool.Type.OnRequestVcNonPersistent),
   ON_REQUEST_SVI_PERSISTENT_TYPE(DesktopPool.Type.OnRequestSviPersistent),
   ON_REQUEST_SVI_NON_PERSISTENT_TYPE(DesktopPool.Type.OnRequestSviNonPersistent),
   AUTO_WTS_LC_TYPE(DesktopPool.Type.TerminalServiceSviNonPersistent),
   INSTANT_PERSISTENT_TYPE(DesktopPool.Type.InstantPersistent),
   INSTANT_NON_PERSISTENT_TYPE(DesktopPool.Type.InstantNonPersistent),
   AUTO_INSTANT_WTS_LC_TYPE(DesktopPool.Type.InstantTerminalServiceNonPersistent),
   ON_REQUEST_INSTANT_PERSISTENT_TYPE(DesktopPool.Type.OnRequestInstantPersistent),
   ON_REQUEST_INSTANT_NON_PERSISTENT_TYPE(DesktopPool.Type.OnRequestInstantNonPersistent),
   AWS_CORE_NON_PERSISTENT_TYPE(DesktopPool.Type.AWSCoreNonPersistent),
   AWS_CORE_PERSISTENT_TYPE(DesktopPool.Type.AWSCorePersistent);

   private final DesktopPool.Type type;

   PoolType(DesktopPool.Type type) {
      this.type = type;
   }

   /** The type of a stored pool type code; null for an unknown code. */
   public static PoolType fromCode(String code) {
      for (PoolType poolType : values()) {
         if (poolType.type.getCode().equals(code)) {
            return poolType;
         }
      }
      return null;
   }

   public boolean areMultipleSessionsSupported() {
      return type.getModel() == DesktopPool.DeliveryModel.TerminalService;
   }

   public boolean isVcManaged() {
      DesktopPool.DesktopSource source = type.getSource();
      return source != DesktopPool.DesktopSource.UNMANAGED && source != DesktopPool.DesktopSource.TerminalService
             && source != DesktopPool.DesktopSource.AWSCORE;
   }

   public boolean isNgvcProvisioned() {
      DesktopPool.DesktopSource source = type.getSource();
      return source == DesktopPool.DesktopSource.INSTANT || source == DesktopPool.DesktopSource.SVI
             || source == DesktopPool.DesktopSource.TerminalServiceSVI;
   }

   public boolean isSviProvisioned() {
      return isNgvcProvisioned();
   }

   public boolean isPersistent() {
      return type.getPersistence() == DesktopPool.Persistence.Persistent;
   }

   public int getCode() {
      return Integer.parseInt(type.getCode());
   }
}
