// Stand-in for the product's domain sign-in library (no registry serves it): the domain is a host; written from its callers.
package com.vmware.vdi.domainauth;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.domainauth.adminutils.GetUnentitledPolicies;

public class DomainAuthManager {

   /** Runs the operation against the domain. */
   public static void retryAdminOperation(VDIContext context, GetUnentitledPolicies operation) throws AdminException {
      operation.run();
   }
}
