package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SecurityServerCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.SecurityServerUtil;

/**
 * SecurityServer data access from server side.
 */
public class SecurityServerManager {
   private static final Logger logger = Logger.getLogger(SecurityServerManager.class);

   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   private static final SecurityServerCName.SecurityServerInfoCName SECURITY_SERVER_INFO_CNAME =
      new SecurityServerCName.SecurityServerInfoCName();

   private static final Integer ENHANCED_SUPPORTED_JMS_PORT = 4002;

   /** Vcs context to which this client is bounded. */
   private final ViewAPIContext ctx;

   /** Data access object to read and update sec server data. */
   private final DALObjectStore objectStore;

   /** Util to get values from entity definitions and post values to entity definitions. */
   private final SecurityServerUtil.SecurityServerInfoUtil util;
   private static final SecurityServerUtil.SecurityServerInfoUtil UTIL = new SecurityServerUtil.SecurityServerInfoUtil();

   private static final TrackerInstance tracker = TrackerManager.getInstance().getTrackerInstance("SGHealth");

   /**
    * Constructor for SecurityServerManager.
    *
    * @param ctx vcs context.
    */
   public SecurityServerManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      // The store is resolved when the manager is constructed, so a null ctx fails here with
      // NullPointerException, before any method is called.
      objectStore = SecurityServerEntityDefinition.SECURITY_SERVER_INFO_ENTITY.getObjectStore(ctx.getDALContext());
      util = new SecurityServerUtil.SecurityServerInfoUtil();
   }

   /**
    * Security servers are no longer supported; always throws.
    *
    * @param ssId SecurityServerId instance.
    * @return never returns.
    */
   public SecurityServer.SecurityServerInfo get(SecurityServerId ssId) {
      // Thrown before the store is touched, so this never reads security server data.
      // SecurityServerServer passes the exception to the caller through the future.
      throw new UnsupportedOperationException("Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
   }

   /**
    * Security servers are no longer supported; always throws.
    *
    * @return never returns.
    */
   public SecurityServer.SecurityServerInfo[] list() {
      // Always throws and returns no list, not even an empty one.
      throw new UnsupportedOperationException("Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
   }

   /**
    * Security servers are no longer supported; always throws.
    *
    * @param ssId security server id.
    * @param updateMap map of key value of update parameters.
    */
   public void update(SecurityServerId ssId, MapEntry[] updateMap) {
      // Thrown before updateMap is read, so nothing is validated or written, whatever entries it
      // holds.
      throw new UnsupportedOperationException("Security server is no longer supported. Please use VMware Unified Access Gateway instead.");
   }
}
