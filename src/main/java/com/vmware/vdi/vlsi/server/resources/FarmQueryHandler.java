/*
 * Base for farm queries that must link farms to RDS desktops. setup runs in a fixed order. It
 * first reads every desktop entitlement entry into two per-query maps stored in the query context:
 * farm CN to desktop info, and desktop id to farm CN. It then rewrites filters on
 * desktopIdAttrDefn into farm-name filters, limits results to pool types 8, 16 or 19, and adds the
 * POOL_VIEW folder privilege check. The rewrite reads the desktop map, so the maps must be
 * populated first. While results are built, the static protocol helpers look up desktop info by
 * farm object id through the context map.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public abstract class FarmQueryHandler<T> extends DALQueryHandler<T> {


   /**
    * Snapshot of one desktop's display name and protocol settings, taken from its entitlement
    * entry while setup builds the maps.
    */
   protected static class RDSDesktopInfo {
      public final DesktopIdX desktopId;
      public final String     desktopDisplayName;
      public final String     defaultProtocol;
      public final Boolean    allowOverride;

      public RDSDesktopInfo(final DesktopIdX desktopId, final DALObjectStore.DALPartialObject po) {
         this.desktopId = desktopId;
         this.desktopDisplayName = po.get(DesktopEntityDefinition.A_DISPLAY_NAME);
         this.defaultProtocol = po.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
         this.allowOverride = po.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE);
      }

   }


   /**
    * Farm-to-desktop map, compared case-insensitively on farm CN.
    */
   private static final ViewAPIContext.Key<Map<String, RDSDesktopInfo>> FARM_TO_DESKTOP_MAP_KEY = new ViewAPIContext.Key<>();
   /**
    * Desktop-to-farm map that the desktop id filter rewrite relies on.
    */
   private static final ViewAPIContext.Key<Map<DesktopIdX, String>>     DESKTOP_TO_FARM_MAP_KEY = new ViewAPIContext.Key<>();

   /**
    * Subclass-supplied: the farm name attribute that desktop filters are rewritten into.
    */
   private final AttrDefn<String>                        farmNameAttrDefn;
   /**
    * Subclass-supplied: filter terms on this exact attribute definition are the ones rewritten.
    */
   private final AttrDefn<DesktopId>                     desktopIdAttrDefn;

   public FarmQueryHandler(final ServerUtil<T> serverUtil, final DALEntityDefinition entityDefinition, final AttrDefn<String> farmNameAttrDefn,
         final AttrDefn<DesktopId> desktopIdAttrDefn) {
      super(serverUtil, entityDefinition);
      this.farmNameAttrDefn = farmNameAttrDefn;
      this.desktopIdAttrDefn = desktopIdAttrDefn;
   }

   @Override
   protected final void setup(final QueryContext ctx) throws NoPossibleResults {
      populateContextQueryMap(ctx);
      AttrFilter filter = applyRDSDesktopFilter(ctx);
      // The rewritten filter has to be stored before applyRDSFarmFilter, because that method reads
      // ctx.getFilter.
      ctx.setFilter(filter);

      filter = applyRDSFarmFilter(ctx);
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW,
         FarmEntityDefinition.FARMINFO_FOLDER_DN, filter, "Insufficient privilege to query Farms"));
   }

   private AttrFilter applyRDSDesktopFilter(final QueryContext ctx) throws NoPossibleResults {
      final FarmQueryFilter filterTransform = new FarmQueryFilter(ctx);
      return filterTransform.transform(ctx.getFilter());
   }

   /**
    * Returns null when the map was never stored in the context or when no desktop references the
    * farm.
    */
   protected static RDSDesktopInfo getRDSDesktopInfo(final QueryContext context, final String farmCN) {
      final Map<String, RDSDesktopInfo> farmToDesktopMap = context.getQueryObject(FarmQueryHandler.FARM_TO_DESKTOP_MAP_KEY);
      if (farmToDesktopMap != null) {
         return farmToDesktopMap.get(farmCN);
      } else {
         return null;
      }
   }

   /**
    * Public and static so other handlers can apply the same pool type limit; with no existing
    * filter, the pool type Or alone is returned.
    */
   public static AttrFilter applyRDSFarmFilter(final QueryContext ctx) {
      final AttrFilter filter = ctx.getFilter();
      final AttrFilter manualFarmFilter = AttrFilter.Equals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE, 8);
      final AttrFilter automatedFarmFilter = AttrFilter.Equals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE, 16);

      final AttrFilter automatedICFarmFilter = AttrFilter.Equals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE, 19);

      final AttrFilter rdsServerPoolFilter = AttrFilter.Or(AttrFilter.Or(manualFarmFilter, automatedFarmFilter), automatedICFarmFilter);
      if (filter == null) {
         return rdsServerPoolFilter;
      } else {
         return AttrFilter.And(filter, rdsServerPoolFilter);
      }
   }

   /**
    * Entries with an empty pool DN are skipped. When several desktops reference the same farm, the
    * farm map keeps only the last one read, while the desktop map keeps all of them. The TreeMap's
    * case-insensitive order also merges farm CNs that differ only in case.
    */
   private void populateContextQueryMap(final QueryContext ctx) {
      final Map<String, RDSDesktopInfo> farmToDesktopMap = new TreeMap<String, RDSDesktopInfo>(String.CASE_INSENSITIVE_ORDER);
      final Map<DesktopIdX, String> desktopToFarmMap = new HashMap<DesktopIdX, String>();

      final DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(ctx.getDALContext());
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.list()) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            final String farmDN = po.get(DesktopEntityDefinition.POOL_DN);
            if (!StringUtils.isEmpty(farmDN)) {
               final String farmCN = LocalLDAPObjectStoreFactories.FARM.getObjectId(farmDN);
               final DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());

               desktopToFarmMap.put(desktopIdX, farmCN);
               farmToDesktopMap.put(farmCN, new RDSDesktopInfo(desktopIdX, po));
            }
         }
      }
      ctx.setQueryObject(FARM_TO_DESKTOP_MAP_KEY, farmToDesktopMap);
      ctx.setQueryObject(DESKTOP_TO_FARM_MAP_KEY, desktopToFarmMap);

   }

   private class FarmQueryFilter extends DALAttrFilterWalker {

      private final Map<DesktopIdX, String> desktopToFarmMap;

      public FarmQueryFilter(final QueryContext context) {
         desktopToFarmMap = context.getQueryObject(FarmQueryHandler.DESKTOP_TO_FARM_MAP_KEY);
      }

      @Override
      protected AttrFilter handleValueFilter(final AttrFilter filter) throws NoPossibleResults {
         // Compares by reference, so only this exact attribute definition object triggers a
         // rewrite.
         if (filter.getValueFilter().getAttrDefn() != desktopIdAttrDefn) {
            return filter; // Do not touch
         }

         // Only equality is supported, because each desktop id maps to exactly one farm name.
         if (filter.getFilterKind() != AttrFilter.AttrFilterKind.EQUALS && filter.getFilterKind() != AttrFilter.AttrFilterKind.EQUALS_IGNORE_CASE) {
            throw FaultUtil.createInvalidQuery("Must be Equals filter");
         }
         // A null desktop id selects farms with no desktop. With {D1→farmA, D2→farmB} the term
         // becomes Not(Or(name=farmA, name=farmB)). When no desktop links any farm, null is
         // returned instead of building an empty Or.
         if (filter.getValueFilter().getValue() == null) {
            if (desktopToFarmMap.isEmpty()) {
               return null;
            }

            final List<AttrFilter> filterList = new ArrayList<>();
            for (final String farmCN : desktopToFarmMap.values()) {
               final AttrFilter farmCNFilter = AttrFilter.EqualsIgnoreCase(farmNameAttrDefn, farmCN);
               filterList.add(farmCNFilter);
            }
            return AttrFilter.Not(AttrFilter.Or(filterList));
         }

         // A known desktop id becomes a case-insensitive match on its farm name, for example D1
         // becomes name=farmA. An unknown id, or an empty map, throws NoPossibleResults, so the
         // query returns nothing.
         if (!desktopToFarmMap.isEmpty()) {
            final DesktopId desktopId = (DesktopId) filter.getValueFilter().getValue();
            final DesktopIdX desktopIdX = new DesktopIdX(desktopId);

            if (desktopToFarmMap.containsKey(desktopIdX)) {
               final String farmCN = desktopToFarmMap.get(desktopIdX);
               return AttrFilter.EqualsIgnoreCase(farmNameAttrDefn, farmCN);
            }
         }

         throw new NoPossibleResults();
      }
   }

   /**
    * Looks up by the row's object id, which is the farm CN; returns null when no desktop
    * references the farm.
    */
   public static String getDefaultProtocol(final DALObjectStore.DALPartialObject po) {
      final RDSDesktopInfo info = FarmQueryHandler.getRDSDesktopInfo(getContext(), po.getObjectId());
      return (info == null) ? null : info.defaultProtocol;
   }

   public static Boolean getAllowProtocolOverride(final DALObjectStore.DALPartialObject po) {
      final RDSDesktopInfo info = FarmQueryHandler.getRDSDesktopInfo(getContext(), po.getObjectId());
      return (info == null) ? null : info.allowOverride;
   }

}
