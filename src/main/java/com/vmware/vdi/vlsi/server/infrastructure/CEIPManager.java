/*
 * Reads and updates the CEIP configuration for the caller of the given API context, and counts
 * client login types. Both get and update first check a privilege, then load the stored object
 * through store.get(null) and copy its attributes into a CEIPInfo with UTIL. Update then applies
 * the requested changes, writes them back and sends an event describing the change.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.ceip.perf.CountPerf;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.CEIPCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.CEIPUtil;

public class CEIPManager {

   private static final CEIPUtil.CEIPInfoUtil UTIL = new CEIPUtil.CEIPInfoUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   
   private final DALObjectStore store;
   private final ViewAPIContext ctx;
   
   public CEIPManager(ViewAPIContext ctx) {
      this.store = CEIPEntityDefinition.CEIP_ENTITY.getObjectStore(ctx.getDALContext());
      this.ctx = ctx;
   }
   
   private CEIP.CEIPInfo get(DALObjectStore.DALPartialObject po) {
      CEIP.CEIPInfo info = new CEIP.CEIPInfo();
      UTIL.read(info, CEIPEntityDefinition.CEIP_ENTITY, po);
      return info;
   }
   
   public CEIP.CEIPInfo get() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient permission to get CEIP configuration");
      return get(store.get(null));
   }
   
   /**
    * The privilege check sits outside the try, so a denied caller gets no update-failed event.
    */
   public void update(MapEntry[] updates) {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient permission to update CEIP configuration");
      try {
         DALObjectStore.DALPartialObject po = store.get(null);
         // Two reads of the same object give an untouched snapshot for the change event and a
         // separate copy to modify.
         CEIP.CEIPInfo originalInfo = get(po);
         CEIP.CEIPInfo info = get(po);
         UTIL.update(info, Util.mapEntryArrayToMap(updates));
         UTIL.write(info, CEIPEntityDefinition.CEIP_ENTITY, po);
         // Persists only after UTIL.write has copied the updated fields onto the partial object.
         po.write();
         events.createAndSendChanges(EventType.VLSI_CEIP_UPDATED, ctx, UTIL, originalInfo, info);
      } catch (Exception e) {
         // Any failure while reading, applying, writing or sending the change event is recorded as
         // a failed update and then rethrown unchanged.
         events.createAndSend(EventType.VLSI_CEIP_UPDATE_FAILED, ctx, null);
         throw e;
      }
   }
   
   public void setLoginType(CEIP.CEIPLoginTypeSpec type) {
      CountPerf<String> loginPerf = com.vmware.vdi.ceip.CEIP.getVACLoginPerf();
      // Matching ignores case but counts under the lowercase key, so "JMP" increments "jmp". A
      // null type fails every check and reaches the fault branch.
      if ("leo".equalsIgnoreCase(type.type)) {
         loginPerf.incrementCount("leo");
      } else if ("jmp".equalsIgnoreCase(type.type)) {
         loginPerf.incrementCount("jmp");
      } else if ("helpdesk".equalsIgnoreCase(type.type)) {
         loginPerf.incrementCount("helpdesk");
      } else {
         CEIPCName.CEIPLoginTypeSpecCName cname = new CEIPCName.CEIPLoginTypeSpecCName();
         throw FaultUtil.createInvalidArgument(cname.type,
               "Invalid login type");
      }
   }
}
