/*
 * Reads and updates the CEIP configuration object and counts the kinds of login for CEIP. get and
 * update check the caller's privilege, load the object from the store built from CEIP_ENTITY, and
 * move values between it and a CEIPInfo with CEIPInfoUtil. update also persists the change and
 * sends an event. setLoginType checks no privilege and only increments a per-type counter.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.ceip.perf.CountPerf;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.CEIPCName;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.CEIPUtil;

public class CEIPManager {
   private static final CEIPUtil.CEIPInfoUtil UTIL= new CEIPUtil.CEIPInfoUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   private final DALObjectStore store;
   private final ViewAPIContext ctx;

   public CEIPManager(final ViewAPIContext ctx) {
      this.store = CEIPEntityDefinition.CEIP_ENTITY.getObjectStore(ctx.getDALContext());
      this.ctx = ctx;
   }

   private CEIP.CEIPInfo get(final DALObjectStore.DALPartialObject po) {
      final CEIP.CEIPInfo info = new CEIP.CEIPInfo();

      UTIL.read(info, CEIPEntityDefinition.CEIP_ENTITY, po);

      return info;
   }

   public CEIP.CEIPInfo get() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient permission to get CEIP configuration");
      return get(store.get(null));
   }

   public void update(final MapEntry[] updates) {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permission to update CEIP configuration");

      try {
         final DALObjectStore.DALPartialObject po = store.get(null);
         // Two separate reads of the same partial object give an unchanged copy for the change
         // event and a second copy to modify.
         final CEIP.CEIPInfo originalInfo = get(po);
         final CEIP.CEIPInfo info = get(po);

         UTIL.update(info, Util.mapEntryArrayToMap(updates));
         // Values are first copied into the partial object and are saved only by po.write on the
         // next line.
         UTIL.write(info, CEIPEntityDefinition.CEIP_ENTITY, po);
         po.write();

         events.createAndSendChanges(EventType.VLSI_CEIP_UPDATED, ctx, (ServerUtil) UTIL, originalInfo, info);

      } catch (final Exception e) {
         // Any failure after the privilege check sends a failure event and is rethrown; a
         // permission failure is raised before the try and sends no event.
         events.createAndSend(EventType.VLSI_CEIP_UPDATE_FAILED, ctx, null);
         throw e;
      }
   }

   public void setLoginType(final CEIP.CEIPLoginTypeSpec type) {
      final CountPerf<String> loginPerf = com.solbevo.vdi.ceip.CEIP.getVACLoginPerf();

      // Matching ignores case and each accepted value is counted under a lower-case key, so "LEO"
      // and "leo" share one counter; a null type fails all three checks and gets the
      // invalid-argument fault.
      if ("leo".equalsIgnoreCase(type.type)) {
         loginPerf.incrementCount("leo");
      } else if ("jmp".equalsIgnoreCase(type.type)) {
         loginPerf.incrementCount("jmp");
      } else if ("helpdesk".equalsIgnoreCase(type.type)) {
         loginPerf.incrementCount("helpdesk");
      } else {
         final CEIPCName.CEIPLoginTypeSpecCName cname = new CEIPCName.CEIPLoginTypeSpecCName();

         throw FaultUtil.createInvalidArgument(cname.type, "Invalid login type");
      }
   }
}
