// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Gateway extends ManagedObject {
   void get(@name("gatewayId") GatewayId gatewayId, Future<GatewayInfo> f);

   void list(Future<GatewayInfo[]> f);

   void register(@name("createSpec") GatewaySpec createSpec, Future<GatewayId> f);

   void unregister(@name("entity") GatewayId entity, Future<Void> f);

   public static class GatewayInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GeneralData generalData;
      public GatewayId id;
      public String refId;

      public GeneralData getGeneralData() {
         return generalData;
      }

      public void setGeneralData(GeneralData generalData) {
         this.generalData = generalData;
      }

      public void setId(GatewayId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class GatewaySpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String gatewayName;

      public String getGatewayName() {
         return gatewayName;
      }
   }

   public static class GeneralData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String address;
      public Boolean gatewayZoneInternal;
      public String name;
      public String type;
      public String version;

      public void setName(String name) {
         this.name = name;
      }
   }
}
