// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktopcontroller;

import com.vmware.vdi.adamwrapper.objects.VsanPolicySpec;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;

public class SPBMUtils {

   public static VsanPolicySpec ProfileToVsanPolicySpec(Profile arg0) { return null; }
}
