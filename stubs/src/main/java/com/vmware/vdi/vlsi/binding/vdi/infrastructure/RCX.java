// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RCXServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface RCX extends ManagedObject {
   void listServers(Future<RCXServerInfo[]> f);

   void registerClient(RCXClientSpec spec, Future<RCXClientId> f);

   void unregisterClient(RCXClientId id, Future<Void> f);

   void updateClient(RCXClientId id, MapEntry[] updateMap, Future<Void> f);

   public static class RCXClientSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String address;
      public RCXClientId name;
      public String thumbprints;

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public RCXClientId getName() {
         return name;
      }

      public void setName(RCXClientId name) {
         this.name = name;
      }

      public String getThumbprints() {
         return thumbprints;
      }

      public void setThumbprints(String thumbprints) {
         this.thumbprints = thumbprints;
      }
   }

   public static class RCXServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String host;
      public RCXServerId id;
      public String port;
      public String status;
      public String thumbprints;
      public String version;

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public RCXServerId getId() {
         return id;
      }

      public void setId(RCXServerId id) {
         this.id = id;
      }

      public String getPort() {
         return port;
      }

      public void setPort(String port) {
         this.port = port;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public String getThumbprints() {
         return thumbprints;
      }

      public void setThumbprints(String thumbprints) {
         this.thumbprints = thumbprints;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
