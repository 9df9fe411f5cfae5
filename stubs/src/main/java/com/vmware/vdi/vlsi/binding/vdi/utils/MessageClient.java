// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface MessageClient extends ManagedObject {
   void create(@name("clientUuid") String clientUuid, @name("clientType") String clientType, @name("pemCertificates") String[] pemCertificates, Future<MessageClientInfo> future);

   void delete(@name("id") MessageClientId id, Future<MessageClientInfo> future);

   void get(@name("id") MessageClientId id, Future<MessageClientInfo> future);

   void update(@name("id") MessageClientId id, @name("pemCertificates") String[] pemCertificates, Future<MessageClientInfo> future);

   public static class MessageClientInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String clientType;
      public MessageClientId id;
      public String[] pemCertificates;

      public void setClientType(String clientType) {
         this.clientType = clientType;
      }

      public void setId(MessageClientId id) {
         this.id = id;
      }

      public String[] getPemCertificates() {
         return pemCertificates;
      }

      public void setPemCertificates(String[] pemCertificates) {
         this.pemCertificates = pemCertificates;
      }
   }
}
