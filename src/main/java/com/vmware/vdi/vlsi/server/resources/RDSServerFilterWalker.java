/*
 * Rewrites query filters on the desktop-id attribute into filters on the RDS server's farm DN,
 * because the server objects carry a farm DN rather than a desktop id. handleValueFilter passes
 * filters on any other attribute through unchanged and accepts only equality kinds on the desktop
 * id. The first such filter builds a desktop-id-to-farm-DN map from the entitlement store, and the
 * walker keeps that map for every later filter. buildFarmIdQueryFilter turns a map entry into a
 * case-insensitive equality on the farm DN.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RDSServerFilterWalker extends DALAttrFilterWalker {

   /**
    * Stays null until the first desktop-id filter arrives, so a query that never filters on
    * desktop id never reads the entitlement store.
    */
   private Map<DesktopIdX, String> desktopIdToFarmDN = null;
   private final ViewAPIContext context;
   /**
    * The walker compares this definition by reference, so only this exact instance is rewritten.
    */
   private final AttrDefn<DesktopId> desktopIdAttrDefn;

   public RDSServerFilterWalker(ViewAPIContext context, AttrDefn<DesktopId> desktopIdAttrDefn) {
      this.context  = context;
      this.desktopIdAttrDefn = desktopIdAttrDefn;
   }

   @Override
   protected AttrFilter handleValueFilter(AttrFilter filter) throws DALQueryHandler.NoPossibleResults {
      AttrFilter.AttrValueFilter<?> valueFilter = filter.getValueFilter();
      if (valueFilter.getAttrDefn() != desktopIdAttrDefn) {
         return filter;
      }

      // Only equals or case-insensitive equals can be handled.
      enforceFilterType(filter, "Must be Equals filter", AttrFilter.AttrFilterKind.EQUALS, AttrFilter.AttrFilterKind.EQUALS_IGNORE_CASE);
      // Built once per walker, so a filter tree with several desktop-id terms reads the store only
      // one time.
      if (desktopIdToFarmDN == null) {
         desktopIdToFarmDN = populateDesktopNameToFarmMap(context.getDALContext());
      }

      // A null desktop id matches servers whose farm has no RDS desktop
      if (valueFilter.getValue() == null) {
         if (desktopIdToFarmDN.isEmpty()) {
            return null;   // Nothing
         } else {
            // For example, the map {d1 -> farmA, d2 -> farmB} becomes Not(Or(farmDN
            // equals-ignore-case farmA, farmDN equals-ignore-case farmB)), which keeps servers in
            // no farm or in a farm without a desktop.
            List<AttrFilter> filterList = new ArrayList<AttrFilter>();
            for (DesktopIdX desktopIdX: desktopIdToFarmDN.keySet()) {
               AttrFilter farmCNFilter = buildFarmIdQueryFilter(desktopIdX);
               filterList.add(farmCNFilter);
            }
            // All but those.
            return AttrFilter.Not(AttrFilter.Or(filterList));
         }
      }

      // Simple one value filter
      if (!desktopIdToFarmDN.isEmpty()) {
         // The value is wrapped in DesktopIdX so it matches the key type the map was built with.
         DesktopIdX desktopIdX = new DesktopIdX((DesktopId)(valueFilter.getValue()));
         if (desktopIdToFarmDN.containsKey(desktopIdX)) {
            return buildFarmIdQueryFilter(desktopIdX);
         }
      }
      // Reached when no desktop has a farm, or the id is not in the map, so the whole query can be
      // answered as empty.
      throw new DALQueryHandler.NoPossibleResults();
   }

   private AttrFilter buildFarmIdQueryFilter(DesktopIdX desktopIdX) {
      // Both callers pass only keys taken from the map, so farmDN is never missing here.
      String farmDN = desktopIdToFarmDN.get(desktopIdX);
      return AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, farmDN);
   }

   private static Map<DesktopIdX, String> populateDesktopNameToFarmMap(DALContext context) {
      // Map each desktop id to its farm DN
      DALContext dalContext = context;
      // Each entitlement entry is read as a desktop, with POOL_DN holding the farm DN it is tied
      // to.
      DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(dalContext);
      Map<DesktopIdX, String> desktopToFarm = new HashMap<DesktopIdX, String>();
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.list()) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            DesktopIdX desktopId = new DesktopIdX(po.getObjectId());

            String farmDN = po.get(DesktopEntityDefinition.POOL_DN);
            // Entries with a null or empty POOL_DN are skipped, so desktops not tied to a farm
            // never become keys, and a repeated id keeps the last DN listed.
            if (!StringUtils.isEmpty(farmDN)) {
               desktopToFarm.put(desktopId, farmDN);
            }
         }
      }

      return desktopToFarm;
   }
}
