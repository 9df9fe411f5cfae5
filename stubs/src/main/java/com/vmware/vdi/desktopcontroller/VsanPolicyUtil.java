// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.desktopcontroller;

import java.util.Arrays;
import java.util.List;

/** The storage policies each kind of desktop disk uses on vSAN. */
public class VsanPolicyUtil {
   private static final VsanPolicyUtil INSTANCE = new VsanPolicyUtil();

   public enum ViewPolicyTypes {
      OS_DISK, OS_DISK_FLOATING, REPLICA_DISK, PERSISTENT_DISK, FULL_CLONE_DISK, FULL_CLONE_DISK_FLOATING;
   }

   public static VsanPolicyUtil getInstance() {
      return INSTANCE;
   }

   /** Linked and instant clones: replica and OS disk, and for persistent pools the user disk. */
   public List<ViewPolicyTypes> getViewPolicyTypesForLC(boolean persistent) {
      return persistent
            ? Arrays.asList(ViewPolicyTypes.REPLICA_DISK, ViewPolicyTypes.OS_DISK, ViewPolicyTypes.PERSISTENT_DISK)
            : Arrays.asList(ViewPolicyTypes.REPLICA_DISK, ViewPolicyTypes.OS_DISK_FLOATING);
   }

   public List<ViewPolicyTypes> getViewPolicyTypesForFC(boolean persistent) {
      return Arrays.asList(persistent ? ViewPolicyTypes.FULL_CLONE_DISK : ViewPolicyTypes.FULL_CLONE_DISK_FLOATING);
   }
}
