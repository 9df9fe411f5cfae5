// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * Desktop pool kinds: how a pool is delivered, where its machines come from and whether users keep
 * their machine.
 */
public class DesktopPool {
   public enum DeliveryModel {
      Manual, Provisioned, OnRequest, TerminalService
   }

   public enum DesktopSource {
      VC, SVI, UNMANAGED, TerminalService, TerminalServiceSVI, INSTANT, AWSCORE
   }

   public enum Persistence {
      Persistent, NonPersistent
   }

   /**
    * Each pool type with its delivery model, machine source and persistence, and the code the
    * directory stores for it.
    */
   public enum Type {
      Manual(DeliveryModel.Manual, DesktopSource.VC, Persistence.NonPersistent, "0"),
      Persistent(DeliveryModel.Provisioned, DesktopSource.VC, Persistence.Persistent, "1"),
      NonPersistent(DeliveryModel.Provisioned, DesktopSource.VC, Persistence.NonPersistent, "2"),
      SviPersistent(DeliveryModel.Provisioned, DesktopSource.SVI, Persistence.Persistent, "3"),
      SviNonPersistent(DeliveryModel.Provisioned, DesktopSource.SVI, Persistence.NonPersistent, "4"),
      ManualVCPersistent(DeliveryModel.Manual, DesktopSource.VC, Persistence.Persistent, "5"),
      ManualUnmanagedPersistent(DeliveryModel.Manual, DesktopSource.UNMANAGED, Persistence.Persistent, "6"),
      ManualUnmanagedNonPersistent(DeliveryModel.Manual, DesktopSource.UNMANAGED, Persistence.NonPersistent, "7"),
      TerminalService(DeliveryModel.TerminalService, DesktopSource.TerminalService, Persistence.NonPersistent, "8"),
      IndividualVC(DeliveryModel.Manual, DesktopSource.VC, Persistence.Persistent, "9"),
      IndividualUnmanaged(DeliveryModel.Manual, DesktopSource.UNMANAGED, Persistence.Persistent, "10"),
      TransferServer(DeliveryModel.Provisioned, DesktopSource.SVI, Persistence.NonPersistent, "11"),
      OnRequestVcPersistent(DeliveryModel.OnRequest, DesktopSource.VC, Persistence.Persistent, "12"),
      OnRequestVcNonPersistent(DeliveryModel.OnRequest, DesktopSource.VC, Persistence.NonPersistent, "13"),
      OnRequestSviPersistent(DeliveryModel.OnRequest, DesktopSource.SVI, Persistence.Persistent, "14"),
      OnRequestSviNonPersistent(DeliveryModel.OnRequest, DesktopSource.SVI, Persistence.NonPersistent, "15"),
      TerminalServiceSviNonPersistent(DeliveryModel.TerminalService, DesktopSource.TerminalServiceSVI,
                                      Persistence.NonPersistent, "16"),
      InstantPersistent(DeliveryModel.Provisioned, DesktopSource.INSTANT, Persistence.Persistent, "17"),
      InstantNonPersistent(DeliveryModel.Provisioned, DesktopSource.INSTANT, Persistence.NonPersistent, "18"),
      InstantTerminalServiceNonPersistent(DeliveryModel.TerminalService, DesktopSource.INSTANT,
                                          Persistence.NonPersistent, "19"),
      OnRequestInstantPersistent(DeliveryModel.OnRequest, DesktopSource.INSTANT, Persistence.Persistent, "20"),
      OnRequestInstantNonPersistent(DeliveryModel.OnRequest, DesktopSource.INSTANT, Persistence.NonPersistent, "21"),
      AWSCoreNonPersistent(DeliveryModel.Provisioned, DesktopSource.AWSCORE, Persistence.NonPersistent, "22"),
      AWSCorePersistent(DeliveryModel.Provisioned, DesktopSource.AWSCORE, Persistence.Persistent, "23");

      private final DeliveryModel model;
      private final DesktopSource source;
      private final Persistence persistence;
      private final String code;

      Type(DeliveryModel model, DesktopSource source, Persistence persistence, String code) {
         this.model = model;
         this.source = source;
         this.persistence = persistence;
         this.code = code;
      }

      public DeliveryModel getModel() {
         return model;
      }

      public DesktopSource getSource() {
         return source;
      }

      public Persistence getPersistence() {
         return persistence;
      }

      /** The code the directory stores for the type. */
      public String getCode() {
         return code;
      }

      /** Whether the pool's machines are instant clones. */
      public boolean isNgvcProvisioned() {
         return source == DesktopSource.INSTANT;
      }

      public static Type fromCode(String code) {
         for (Type t : values()) {
            if (t.code.equals(code)) {
               return t;
            }
         }
         return null;
      }
   }

   private final String id;
   private final Type poolType;
   private final String vmVCDN;
   private final boolean addVirtualTPM;

   public DesktopPool(String id, Type poolType, String vmVCDN, boolean addVirtualTPM) {
      this.id = id;
      this.poolType = poolType;
      this.vmVCDN = vmVCDN;
      this.addVirtualTPM = addVirtualTPM;
   }

   public String getId() {
      return id;
   }

   public Type getPoolType() {
      return poolType;
   }

   /** The DN of the VC server the pool's machines are on. */
   public String getVmVCDN() {
      return vmVCDN;
   }

   public boolean isAddVirtualTPM() {
      return addVirtualTPM;
   }

   public enum ImageState {
      READY, READY_HELD, PUBLISHING, FAILED
   }

   /**
    * An image of a pool and its state: the parent VM and snapshot it is published from, and the
    * image catalog stream it comes from (null when it is not from the catalog).
    */
   public static class Image {
      private final ImageState parentImageState;
      private final String parentVmMOID;
      private final String parentVMSnapshotMOID;
      private final String imageManagementStreamId;

      public Image(ImageState parentImageState, String parentVmMOID, String parentVMSnapshotMOID,
                   String imageManagementStreamId) {
         this.parentImageState = parentImageState;
         this.parentVmMOID = parentVmMOID;
         this.parentVMSnapshotMOID = parentVMSnapshotMOID;
         this.imageManagementStreamId = imageManagementStreamId;
      }

      public ImageState getParentImageState() {
         return parentImageState;
      }

      public String getParentVmMOID() {
         return parentVmMOID;
      }

      public String getParentVMSnapshotMOID() {
         return parentVMSnapshotMOID;
      }

      public String getImageManagementStreamId() {
         return imageManagementStreamId;
      }
   }

   public enum NgvcOperationType {
      InitialPublish, SchedulePushImage, RecurringSchedulePushImage, CancelScheduledPushImage,
      InfrastructureChange, NgvcFinalUnpublish
   }

   public static class NgvcOperation {
      public enum NgvcRecurringMaintenancePeriod {
         DAILY, WEEKLY, MONTHLY
      }
   }

   /**
    * The first type (in the order above) with the given model, source and persistence; null when
    * none has them.
    */
   public static Type buildType(DeliveryModel model, DesktopSource source, Persistence persistence) {
      for (Type t : Type.values()) {
         if (t.model == model && t.source == source && t.persistence == persistence) {
            return t;
         }
      }
      return null;
   }
}
