/*
 * Keeps the security server health manager API, but neither get nor list returns data; both throw
 * UnsupportedOperationException whatever the arguments. The stored context is not read by either
 * method.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.binding.vdi.health.SecurityServerHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.vdi.health.SecurityServerHealthUtil;

public class SecurityServerHealthManager {

   private static final SecurityServerHealthUtil.SecurityServerHealthInfoUtil UTIL = new SecurityServerHealthUtil.SecurityServerHealthInfoUtil();

   private final ViewAPIContext ctx;

   public SecurityServerHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * The id is ignored; the exception is thrown on every call.
    */
   public SecurityServerHealth.SecurityServerHealthInfo get(SecurityServerId id) {
      throw new UnsupportedOperationException(
         "Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
   }

   public SecurityServerHealth.SecurityServerHealthInfo[] list() {
      throw new UnsupportedOperationException(
         "Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
   }
}
