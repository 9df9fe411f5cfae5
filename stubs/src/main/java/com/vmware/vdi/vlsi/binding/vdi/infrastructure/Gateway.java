// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Gateway extends ManagedObject {
   void get(GatewayId gatewayId, Future<GatewayInfo> f);

   void list(Future<GatewayInfo[]> f);

   void register(GatewaySpec createSpec, Future<GatewayId> f);

   void unregister(GatewayId entity, Future<Void> f);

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

      public GatewayId getId() {
         return id;
      }

      public void setId(GatewayId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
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

      public void setGatewayName(String gatewayName) {
         this.gatewayName = gatewayName;
      }
   }

   public static class GeneralData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String address;
      public Boolean gatewayZoneInternal;
      public String name;
      public String type;
      public String version;

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public Boolean getGatewayZoneInternal() {
         return gatewayZoneInternal;
      }

      public void setGatewayZoneInternal(Boolean gatewayZoneInternal) {
         this.gatewayZoneInternal = gatewayZoneInternal;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
