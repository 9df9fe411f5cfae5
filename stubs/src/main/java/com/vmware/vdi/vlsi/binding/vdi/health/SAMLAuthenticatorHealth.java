// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, by SAMLAuthenticatorId, and list, each passing health info to its Future. That
 * info holds one ConnectionServerConnectionData plus one per connection server, with URLs, status,
 * error text and certificate health.
 */
public interface SAMLAuthenticatorHealth extends ManagedObject {
   void get(SAMLAuthenticatorId id, Future<SAMLAuthenticatorHealthInfo> f);

   void list(Future<SAMLAuthenticatorHealthInfo[]> f);

   public static class CertificateHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class ConnectionServerConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String administratorURL;
      public CertificateHealthData certificateHealth;
      public String certificateSsoTriggerMode;
      public String description;
      public String errorMessage;
      public ConnectionServerId id;
      public String label;
      public Long lastUpdatedTimestamp;
      public String metadataURL;
      public String name;
      public String refId;
      public String status;
      public Boolean thumbprintAccepted;
   }

   public static class SAMLAuthenticatorHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerConnectionData[] connectionServerData;
      public ConnectionServerConnectionData data;
      public SAMLAuthenticatorId id;
      public String refId;
   }
}
