/*
 * Backs the security server operations, each of which refuses every request. The constructor still
 * resolves the DAL object store for SECURITY_SERVER_INFO_ENTITY from the request context and
 * creates a SecurityServerInfoUtil. Even so, get, list and update throw
 * UnsupportedOperationException with the same fixed message before touching any of that state.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.SecurityServerCName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.SecurityServerUtil;

/**
 *  Security server operations, which are no longer supported.
 */
public class SecurityServerManager {
   private final static Logger logger = Logger.getLogger(SecurityServerManager.class);
   private final static ViewAPIEventLogger events = new ViewAPIEventLogger();
   private static final SecurityServerCName.SecurityServerInfoCName SECURITY_SERVER_INFO_CNAME =
           new SecurityServerCName.SecurityServerInfoCName();
   private static final Integer ENHANCED_SUPPORTED_JMS_PORT = 4002;

   private final ViewAPIContext ctx;
   private final DALObjectStore objectStore;
   private final SecurityServerUtil.SecurityServerInfoUtil util;

   private static final TrackerInstance tracker = TrackerManager.getInstance()
           .getTrackerInstance("SGHealth");

   /**
    * ctx must not be null, since getDALContext() is called on it. The first construction also
    * triggers static initialization of SecurityServerEntityDefinition.
    */
   public SecurityServerManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.objectStore = SecurityServerEntityDefinition.SECURITY_SERVER_INFO_ENTITY
              .getObjectStore(ctx.getDALContext());
      this.util = new SecurityServerUtil.SecurityServerInfoUtil();
   }

   /**
    * Throws for every id, including null, so callers receive the same failure whatever they pass.
    */
   public SecurityServer.SecurityServerInfo get(SecurityServerId ssId) {
      throw new UnsupportedOperationException("Security server is no longer supported." +
              " Please use VMware Unified Access Gateway instead.");
   }

   public SecurityServer.SecurityServerInfo[] list() {
      throw new UnsupportedOperationException("Security server is no longer supported." +
              " Please use VMware Unified Access Gateway instead.");
   }
   
   /**
    * updateMap is never read; the call fails before any validation or store access.
    */
   public void update(final SecurityServerId ssId, final MapEntry[] updateMap) {
      throw new UnsupportedOperationException("Security server is no longer supported." +
              " Please use VMware Unified Access Gateway instead.");
   }
}
