/*
 * Holds ServerUtil subclasses for ADDomainHealth info and for its per connection server data, each
 * bound to its type by the class literal it passes to the superclass.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ADDomainHealth data objects onto the directory through their entity definitions.
 */
public class ADDomainHealthUtil {
   public static class ADDomainHealthInfoUtil extends ServerUtil<ADDomainHealth.ADDomainHealthInfo> {
      public ADDomainHealthInfoUtil() {
         super(ADDomainHealth.ADDomainHealthInfo.class);
      }
   }

   /**
    * Shares its simple name with nested classes in the SAML authenticator and virtual center
    * health utils, but it binds a different type, so refer to it through ADDomainHealthUtil.
    */
   public static class ConnectionServerConnectionDataUtil extends ServerUtil<ADDomainHealth.ConnectionServerConnectionData> {
      public ConnectionServerConnectionDataUtil() {
         super(ADDomainHealth.ConnectionServerConnectionData.class);
      }
   }
}
