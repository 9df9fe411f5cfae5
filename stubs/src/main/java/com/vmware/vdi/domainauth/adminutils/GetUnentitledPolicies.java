// Stand-in for the product's domain sign-in library (no registry serves it): the domain is a host; written from its callers.
package com.vmware.vdi.domainauth.adminutils;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.admin.AdminPolicyInfo;

import java.util.ArrayList;
import java.util.List;

/** Finds desktop policies of users no longer entitled to the desktop. */
public class GetUnentitledPolicies {
   private final VDIContext context;
   private final List<AdminPolicyInfo> results = new ArrayList<>();

   public GetUnentitledPolicies(VDIContext context) {
      this.context = context;
   }

   /** No domain answers this stand-in, so no user policies are found. */
   public void run() {
      results.clear();
   }

   public List<AdminPolicyInfo> getResults() {
      return results;
   }
}
