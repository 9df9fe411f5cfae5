/*
 * Pairs a util for SAMLAuthenticatorHealth info with a util for its connection server data. The
 * info util's one extra method takes a list of exactly the type the other util is bound to.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

import java.util.List;

/**
 * Maps the SAMLAuthenticatorHealth data objects onto the directory through their entity definitions.
 */
public class SAMLAuthenticatorHealthUtil {
   public static class ConnectionServerConnectionDataUtil extends ServerUtil<SAMLAuthenticatorHealth.ConnectionServerConnectionData> {
      public ConnectionServerConnectionDataUtil() {
         super(SAMLAuthenticatorHealth.ConnectionServerConnectionData.class);
      }
   }

   public static class SAMLAuthenticatorHealthInfoUtil extends ServerUtil<SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo> {
      public SAMLAuthenticatorHealthInfoUtil() {
         super(SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo.class);
      }

      /**
       * Sets the per connection server data of info; null leaves it unset.
       */
      public void setConnectionServerData(SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo info,
                                          List<SAMLAuthenticatorHealth.ConnectionServerConnectionData> data) {
         // The member is named by a string literal, which the compiler does not check against the
         // binding type. If connectionServerData is renamed there, this literal has to change too.
         setMember(info, "connectionServerData", data);
      }
   }
}
