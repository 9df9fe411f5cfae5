// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ADContainer extends ManagedObject {
   void findContainerRDNByDomain(@name("domain") ADDomainId domain, @name("containerRDN") String containerRDN,
         Future<ADContainerInfo[]> future) throws DirectoryQueryException;

   void findContainersByDomain(@name("domain") ADDomainId domain, @name("containerName") String containerName,
         Future<ADContainerInfo[]> future) throws DirectoryQueryException;

   void findContainersByRDNContext(@name("domain") ADDomainId domain, @name("containerRDN") String containerRDN,
         Future<ADContainerInfo[]> future) throws DirectoryQueryException;

   void getContainerByDomain(@name("domain") ADDomainId domain, @name("containerId") ADContainerId containerId,
         Future<ADContainerInfo> future);

   void getDefaultADContainer(@name("domain") ADDomainId domain, Future<ADContainerInfo> future);

   void listByDomain(@name("domain") ADDomainId domain, Future<ADContainerInfo[]> f);

   void listByViewComposerDomainAdministrator(@name("domainAdministrator") ViewComposerDomainAdministratorId domainAdministrator, Future<ADContainerInfo[]> future);

   public static class ADContainerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADContainerId id;
      public String rdn;

      public ADContainerInfo() {
      }

      public ADContainerInfo(ADContainerId id, String rdn) {
         this.id = id;
         this.rdn = rdn;
      }
   }
}
