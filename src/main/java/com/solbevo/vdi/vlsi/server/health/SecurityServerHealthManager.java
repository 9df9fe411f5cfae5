/*
 * Keeps the SecurityServerHealth manager API, but get and list both throw
 * UnsupportedOperationException on every call, so no health record is ever returned. The
 * constructor only stores the context it is given.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.solbevo.vdi.vlsi.binding.vdi.health.SecurityServerHealth.SecurityServerHealthInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.vdi.health.SecurityServerHealthUtil.SecurityServerHealthInfoUtil;

public class SecurityServerHealthManager {

  private static final SecurityServerHealthInfoUtil UTIL;
  static {
    UTIL = new SecurityServerHealthInfoUtil();
  }

  private final ViewAPIContext ctx;

  public SecurityServerHealthManager(ViewAPIContext ctx) {
    this.ctx = ctx;
  }

  /**
   * Throws for any id, null included, before looking at it.
   */
  public SecurityServerHealthInfo get(SecurityServerId id) {
    throw new UnsupportedOperationException("Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
  }

  public SecurityServerHealthInfo[] list() {
    throw new UnsupportedOperationException("Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
  }
}
