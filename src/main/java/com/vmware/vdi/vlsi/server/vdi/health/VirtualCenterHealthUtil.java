/*
 * Holds ServerUtil subclasses for VirtualCenterHealth info and three of its data types: connection
 * server, datastore and host data. Only the info util adds a method, a setter that attaches a list
 * of connection server data to an info object.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

import java.util.List;

/**
 * Maps the VirtualCenterHealth data objects onto the directory through their entity definitions.
 */
public class VirtualCenterHealthUtil {
   /**
    * This is not the same class as the ADDomainHealth and SAMLAuthenticatorHealth utils of this
    * name; it binds the VirtualCenterHealth data type.
    */
   public static class ConnectionServerConnectionDataUtil extends ServerUtil<VirtualCenterHealth.ConnectionServerConnectionData> {
      public ConnectionServerConnectionDataUtil() {
         super(VirtualCenterHealth.ConnectionServerConnectionData.class);
      }
   }

   public static class DatastoreDataUtil extends ServerUtil<VirtualCenterHealth.DatastoreData> {
      public DatastoreDataUtil() {
         super(VirtualCenterHealth.DatastoreData.class);
      }
   }

   public static class HostDataUtil extends ServerUtil<VirtualCenterHealth.HostData> {
      public HostDataUtil() {
         super(VirtualCenterHealth.HostData.class);
      }
   }

   public static class VirtualCenterHealthInfoUtil extends ServerUtil<VirtualCenterHealth.VirtualCenterHealthInfo> {
      public VirtualCenterHealthInfoUtil() {
         super(VirtualCenterHealth.VirtualCenterHealthInfo.class);
      }

      /**
       * Sets the per connection server data of info; null leaves it unset.
       */
      public void setConnectionServerData(VirtualCenterHealth.VirtualCenterHealthInfo info,
                                          List<VirtualCenterHealth.ConnectionServerConnectionData> data) {
         // The member name is a plain string that the compiler cannot check. It must match the
         // binding's member, like the SAML authenticator health setter that uses the same literal.
         setMember(info, "connectionServerData", data);
      }
   }
}
