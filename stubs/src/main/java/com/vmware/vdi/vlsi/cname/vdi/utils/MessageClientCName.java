// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.vmware.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.vmware.vdi.vlsi.cname.CName;

public class MessageClientCName {
   public static class MessageClientInfoCName extends CName<MessageClient.MessageClientInfo> {
      public final CName<String> clientType;
      public final CName<MessageClientId> id;
      public final CName<String[]> pemCertificates;

      public MessageClientInfoCName() {
         this("");
      }

      public MessageClientInfoCName(String prefix) {
         super(prefix);
         this.clientType = new CName<>(child("clientType"));
         this.id = new CName<>(child("id"));
         this.pemCertificates = new CName<>(child("pemCertificates"));
      }
   }
}
