// Stand-in for the product's desktop controller (no registry serves it): the desktop controller and its VC servers are hosts; written from its callers.
package com.vmware.vdi.vcsupport.vim.binding.pbm.profile;

import com.vmware.vdi.adamwrapper.objects.VsanPolicySpec;

/** A storage policy profile of a VC server. */
public class Profile {
   private final VsanPolicySpec policySpec;

   public Profile(VsanPolicySpec policySpec) {
      this.policySpec = policySpec;
   }

   public VsanPolicySpec getPolicySpec() {
      return policySpec;
   }
}
