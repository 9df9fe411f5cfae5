// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.viewcomposer;

import com.vmware.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ViewComposerDomainAdministrator extends ManagedObject {
   void create(@name("spec") ViewComposerDomainAdministratorSpec spec, Future<ViewComposerDomainAdministratorId> f);

   void createByServerDefinition(@name("server") Certificate.ServerDefinition server, @name("base") DomainAdministratorBase base, Future<ViewComposerDomainAdministratorId> f);

   void delete(@name("viewComposerAdminId") ViewComposerDomainAdministratorId viewComposerAdminId, Future<Void> f);

   void deleteByServerDefinition(@name("viewComposerAdminId") ViewComposerDomainAdministratorId viewComposerAdminId, @name("serverDefinition") Certificate.ServerDefinition serverDefinition, Future<Void> f);

   void get(@name("id") ViewComposerDomainAdministratorId id, Future<ViewComposerDomainAdministratorInfo> f);

   void list(@name("virtualCenterId") VirtualCenterId virtualCenterId, Future<ViewComposerDomainAdministratorInfo[]> f);

   void listByServerDefinition(@name("serverDefinition") Certificate.ServerDefinition serverDefinition, Future<ViewComposerDomainAdministratorInfo[]> f);

   void listFarmAndDesktopNames(@name("Id") ViewComposerDomainAdministratorId Id, Future<String[]> f);

   void update(@name("viewComposerAdminId") ViewComposerDomainAdministratorId viewComposerAdminId, @name("changes") MapEntry[] changes, Future<Void> f);

   void updateByServerDefinition(@name("id") ViewComposerDomainAdministratorId id, @name("serverDefinition") Certificate.ServerDefinition serverDefinition, @name("changes") MapEntry[] changes, Future<Void> f);

   /**
    * These three data types declare no fields in this stub, unlike the bindings' counterparts,
    * whose Info type carries the administrator's id and base. Here they can only be passed through
    * as values with nothing to set or read.
    */
   public static class DomainAdministratorBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class ViewComposerDomainAdministratorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class ViewComposerDomainAdministratorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
}
