package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Farm query filter handler base class to convert between {@link FarmEntityDefinition} attributes and
 * DALObjectStore.
 *
 * @param <T> Farm resource instance type.
 */
public abstract class FarmQueryHandler<T> extends DALQueryHandler<T> {

   /**
    * Stores desktop information associated with Farm.
    */
   protected static class RDSDesktopInfo {

      /**
       * Values are copied once from the entitlement object when the query is set up.
       */
      public final DesktopIdX desktopId;
      public final String desktopDisplayName;
      public final String defaultProtocol;
      public final Boolean allowOverride;

      public RDSDesktopInfo(DesktopIdX desktopId, DALObjectStore.DALPartialObject po) {
         this.desktopId = desktopId;
         this.desktopDisplayName = (String) po.get(DesktopEntityDefinition.A_DISPLAY_NAME);
         this.defaultProtocol = (String) po.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
         this.allowOverride = (Boolean) po.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE);
      }
   }

   /**
    * The key to store the mapping between farm entity and desktop entity.
    */
   private static final ViewAPIContext.Key<Map<String, RDSDesktopInfo>> FARM_TO_DESKTOP_MAP_KEY = new ViewAPIContext.Key<>();

   /**
    * Reverse of FARM_TO_DESKTOP_MAP_KEY, used to turn desktop id filters into farm name filters.
    */
   private static final ViewAPIContext.Key<Map<DesktopIdX, String>> DESKTOP_TO_FARM_MAP_KEY = new ViewAPIContext.Key<>();

   /**
    * The attribute of the LDAP farm entity on which the desktop is mapped.
    */
   private final AttrDefn<String> farmNameAttrDefn;

   /**
    * Filters on this attribute are rewritten into filters on farmNameAttrDefn.
    */
   private final AttrDefn<DesktopId> desktopIdAttrDefn;

   /**
    * @param serverUtil      Server utility object.
    * @param entityDef       Entity definition to be used for the query.
    * @param farmNameAttrDefn The attribute attr defn to be converted to farm CN.
    * @param desktopIdAttrDefn The desktop id attr defn to be converted to farm CN.
    */
   public FarmQueryHandler(final ServerUtil<T> serverUtil, final DALEntityDefinition entityDef,
                           final AttrDefn<String> farmNameAttrDefn, AttrDefn<DesktopId> desktopIdAttrDefn) {
      super(serverUtil, entityDef);
      this.farmNameAttrDefn = farmNameAttrDefn;
      this.desktopIdAttrDefn = desktopIdAttrDefn;
   }

   @Override
   protected final void setup(DALQueryHandler.QueryContext ctx) throws NoPossibleResults {
      // Must run first: FarmQueryFilter reads the desktop-to-farm map from the context in its
      // constructor.
      populateContextQueryMap(ctx);
      AttrFilter filter;

      // Translate filter to entity definition based on CN
      filter = applyRDSDesktopFilter(ctx);
      // Stored before the next step because applyRDSFarmFilter reads its input from the context,
      // not from a parameter.
      ctx.setFilter(filter);

      filter = applyRDSFarmFilter(ctx);

      // If admin has folder level privilege on folders, build filter to limit results on these folders.
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, FarmEntityDefinition.FARMINFO_FOLDER_DN,
              filter, "Insufficient privilege to query Farms"));
   }

   private AttrFilter applyRDSDesktopFilter(DALQueryHandler.QueryContext ctx) throws NoPossibleResults {
      final FarmQueryFilter filterTransform = new FarmQueryFilter(ctx);
      // A NoPossibleResults thrown while walking ends the query with no results.
      return filterTransform.transform(ctx.getFilter());
   }

   /**
    * Returns RDS desktop info from the DAL query context.
    *
    * @param context
    * @param farmCN
    * @return
    */
   protected static RDSDesktopInfo getRDSDesktopInfo(DALQueryHandler.QueryContext context, String farmCN) {
      final Map<String, RDSDesktopInfo> farmToDesktopMap = context.getQueryObject(FARM_TO_DESKTOP_MAP_KEY);
      // The map is absent when setup has not run on this context; callers then get null.
      if (null != farmToDesktopMap) {
         return farmToDesktopMap.get(farmCN);
      }
      return null;
   }

   /**
    * Creates a filter on Farm type farms. It allows all managed farms to be returned from
    * query in the absence of any other filter.
    *
    * @param ctx
    * @return
    */
   public static AttrFilter applyRDSFarmFilter(final DALQueryHandler.QueryContext ctx) {
      final AttrFilter filter = ctx.getFilter();

      final AttrFilter manualFarmFilter = AttrFilter.checkIsEquals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE,
              8);
      final AttrFilter automatedFarmFilter = AttrFilter.checkIsEquals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE,
              16);
      final AttrFilter automatedICFarmFilter = AttrFilter.checkIsEquals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE,
              19);

      final AttrFilter automatedAWSFarmFilter = AttrFilter.checkIsEquals(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE,
              24);

      // Matches the four pool type values that FarmManagerUtil.validate accepts.
      final AttrFilter rdsServerPoolFilter = AttrFilter.Or(
              AttrFilter.Or(manualFarmFilter, automatedFarmFilter),
              automatedICFarmFilter, automatedAWSFarmFilter);

      if (null == filter) {
         return rdsServerPoolFilter;
      } else {

         // TODO: What if the filter has already against serverPoolType?
         return AttrFilter.And(filter, rdsServerPoolFilter);
      }
   }

   private class FarmQueryFilter extends DALAttrFilterWalker {

      private final Map<DesktopIdX, String> desktopToFarmMap;

      public FarmQueryFilter(DALQueryHandler.QueryContext context) {
         this.desktopToFarmMap = context.getQueryObject(DESKTOP_TO_FARM_MAP_KEY);
      }

      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) throws NoPossibleResults {
         // Compared by reference, so only this exact AttrDefn instance is rewritten.
         if (filter.getValueFilter().getAttrDefn() != desktopIdAttrDefn) {
            // Pass through the filters which are not on rdsDesktopId attribute
            return filter;
         }

         // Only equality can be mapped to a single farm name; any other filter kind is rejected.
         if (filter.getFilterKind() != AttrFilter.AttrFilterKind.EQUALS && filter.getFilterKind() != AttrFilter.AttrFilterKind.EQUALS_IGNORE_CASE) {
            throw FaultUtil.createInvalidQuery("Must be Equals filter");
         }

         if (null == filter.getValueFilter().getValue()) {
            // Return farms which are not associated to a desktop.
            if (this.desktopToFarmMap.isEmpty()) {
               // If there is no desktop, there will be no farms with properties
               // So returns all farms.
               return null;
            }

            // If there are any farms with properties, need to remove them from the result.
            final List<AttrFilter> filterList = new ArrayList<>();
            // Example: with desktops d1 on farmA and d2 on farmB, the result is Not(Or(name =
            // farmA, name = farmB)).
            for (String farmCN : this.desktopToFarmMap.values()) {
               final AttrFilter farmCNFilter = AttrFilter.EqualsIgnoreCase(farmNameAttrDefn, farmCN);
               filterList.add(farmCNFilter);
            }
            return AttrFilter.Not(AttrFilter.Or(filterList));
         }

         // With an empty map no desktop id can match, so control falls through to
         // NoPossibleResults.
         if (!this.desktopToFarmMap.isEmpty()) {
            final DesktopId desktopId = (DesktopId) filter.getValueFilter().getValue();
            final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
            if (this.desktopToFarmMap.containsKey(desktopIdX)) {
               final String farmCN = this.desktopToFarmMap.get(desktopIdX);
               // Matched case-insensitively, the same way the farm-to-desktop map compares names.
               return AttrFilter.EqualsIgnoreCase(farmNameAttrDefn, farmCN);
            }
         }

         // Since the desktop id does not exists, nothing would match the query
         throw new NoPossibleResults();
      }
   }

   /**
    * Populate the map to store farm to desktop info map and desktop to farm map.
    *
    * @param ctx
    */
   private void populateContextQueryMap(final DALQueryHandler.QueryContext ctx) {
      // store info on all farm to desktop/desktopId, desktop to farm maps in context for future use.
      final Map<String, RDSDesktopInfo> farmToDesktopMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      final Map<DesktopIdX, String> desktopToFarmMap = new HashMap<>();

      // Every entitlement is listed on each query setup, not only those matching the filter.
      final DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(ctx.getDALContext());

      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.list()) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            // Determine pool DN. Entitlement could be associated to a desktop if its is a RDS Desktop entitlement
            final String farmDN = (String) po.get(DesktopEntityDefinition.POOL_DN);
            // Entitlements without a pool DN are skipped.
            if (!StringUtils.isEmpty(farmDN)) {
               final String farmCN = LocalLDAPObjectStoreFactories.FARM.getObjectId(farmDN);
               final DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());
               desktopToFarmMap.put(desktopIdX, farmCN);
               farmToDesktopMap.put(farmCN, new RDSDesktopInfo(desktopIdX, po));
            }
         }
      }
      // Kept on the query context so buildResult-time lookups such as getDefaultProtocol can reach
      // them.
      ctx.setQueryObject(FARM_TO_DESKTOP_MAP_KEY, farmToDesktopMap);
      ctx.setQueryObject(DESKTOP_TO_FARM_MAP_KEY, desktopToFarmMap);
   }

   /**
    * Get default protocol associated to a desktop for given Farm PO.
    *
    * @param po
    * @return
    */
   public static String getDefaultProtocol(final DALObjectStore.DALPartialObject po) {
      // The farm's object id is used as the CN key; null is returned when the farm has no desktop.
      final RDSDesktopInfo info = FarmQueryHandler.getRDSDesktopInfo(FarmQueryHandler.getContext(), po.getObjectId());
      return null == info ? null : info.defaultProtocol;
   }

   /**
    * Get allow protocol override attribute for a desktop associated to a Farm.
    *
    * @param po
    * @return
    */
   public static Boolean getAllowProtocolOverride(final DALObjectStore.DALPartialObject po) {
      final RDSDesktopInfo info = FarmQueryHandler.getRDSDesktopInfo(FarmQueryHandler.getContext(), po.getObjectId());
      return null == info ? null : info.allowOverride;
   }
}
