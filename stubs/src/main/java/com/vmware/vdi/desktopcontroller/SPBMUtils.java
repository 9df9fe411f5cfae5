// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.desktopcontroller;

import com.vmware.vdi.adamwrapper.objects.VsanPolicySpec;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;
import com.vmware.vdi.vlsivc.vsansupport.PBMException;

import java.util.List;
import java.util.Map;

/**
 * Reads and creates the VC server's storage policy profiles; the storage policy service of the VC
 * server is not reachable.
 */
public class SPBMUtils {

   public static Map<VsanPolicyUtil.ViewPolicyTypes, Profile> enumerateProfiles(VirtualCenterDriver driver,
         List<VsanPolicyUtil.ViewPolicyTypes> types, String defaultPolicy) throws PBMException {
      throw new PBMException();
   }

   public static Map<VsanPolicyUtil.ViewPolicyTypes, Profile> enumerateAndCreateProfiles(VirtualCenterDriver driver,
         List<VsanPolicyUtil.ViewPolicyTypes> types, String clusterGuid) throws PBMException {
      throw new PBMException();
   }

   /** A profile's rules as a policy spec. */
   public static VsanPolicySpec ProfileToVsanPolicySpec(Profile profile) {
      return profile.getPolicySpec();
   }

   /** How many copies vSAN keeps of a VM disk: one when the VC server reports no policy. */
   public static int getVsanDataProtectionFactor(VirtualCenterDriver driver, String vmMoid, int diskKey) {
      return 1;
   }
}
