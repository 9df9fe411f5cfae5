package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter walker that rewrites DesktopId value filters into filters on the
 * RDS server farm DN.
 * <p>
 * The desktop to farm mapping is built from a full scan of the desktop
 * entitlements. Only EQ Filters allowed.
 */
public class RDSServerFilterWalker extends DALAttrFilterWalker {

   /**
    * Built lazily on the first DesktopId filter and then reused, so one walker scans the
    * entitlements at most once. Only desktops with a non-empty pool DN are keys.
    */
   private Map<DesktopIdX, String>    desktopIdToFarmDN = null;

   private final ViewAPIContext       context;

   private final AttrDefn<DesktopId>  desktopIdAttrDefn;

   public RDSServerFilterWalker(ViewAPIContext context, AttrDefn<DesktopId> desktopIdAttrDefn) {
      this.context = context;
      this.desktopIdAttrDefn = desktopIdAttrDefn;
   }

   @Override
   protected AttrFilter handleValueFilter(AttrFilter filter) throws DALQueryHandler.NoPossibleResults {
      AttrFilter.AttrValueFilter<?> valueFilter = filter.getValueFilter();
      if (valueFilter.getAttrDefn() != desktopIdAttrDefn) {
         // not the attrDef we're interested in
         return filter;
      }

      // Only equality kinds can map to one farm DN. This check runs before the entitlement scan.
      enforceFilterType(filter, "Must be Equals filter",
                        AttrFilter.AttrFilterKind.EQUALS,
                        AttrFilter.AttrFilterKind.EQUALS_IGNORE_CASE);
      if (desktopIdToFarmDN == null) {
         // initialize the map.
         desktopIdToFarmDN = populateDesktopNameToFarmMap(context.getDALContext());
      }

      if (valueFilter.getValue() == null) {
         // no desktop is mapped to a farm
         if (desktopIdToFarmDN.isEmpty()) {
            // A null desktop with no desktop mapped to a farm leaves nothing to exclude, so no
            // farm filter is produced.
            return null;
         }

         // select all those whose farm dn is not mapped to any desktop.
         // Not(Or(farmDN=="dn1", farmDN=="dn2", ...))
         List<AttrFilter> filterList = new ArrayList<AttrFilter>();
         // For example, with desktops A->dn1 and B->dn2 this yields Not(Or(farmDN==dn1,
         // farmDN==dn2)). If several desktops share a farm DN, the same term appears more than
         // once.
         for (DesktopIdX desktopIdX : desktopIdToFarmDN.keySet()) {
            AttrFilter farmCNFilter = buildFarmIdQueryFilter(desktopIdX);
            filterList.add(farmCNFilter);
         }
         return AttrFilter.Not(AttrFilter.Or(filterList));
      } else {
         if (!desktopIdToFarmDN.isEmpty()) {
            // if the desktop exists and is mapped to a farm, generate an
            // equals filter on the corresponding farm dn
            DesktopIdX desktopIdX = new DesktopIdX((DesktopId) valueFilter.getValue());
            // A desktop with no entitlement entry, or with an empty pool DN, fails this lookup and
            // falls through to NoPossibleResults.
            if (desktopIdToFarmDN.containsKey(desktopIdX)) {
               return buildFarmIdQueryFilter(desktopIdX);
            }
         }

         // If there are no RDS Hosts or the desktop doesn't exist,
         // throw NoPossibleResults so that the caller returns an
         // empty result.
         throw new DALQueryHandler.NoPossibleResults();
      }

   }

   /**
    * The key must be present in the map, otherwise farmDN is null. The farm DN is matched ignoring
    * case.
    */
   private AttrFilter buildFarmIdQueryFilter(DesktopIdX desktopIdX) {
      String farmDN = desktopIdToFarmDN.get(desktopIdX);
      return AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, farmDN);
   }

   /**
    * Entries with a null or empty pool DN are skipped. If two entitlements give the same desktop
    * id, the later one listed wins.
    */
   private static Map<DesktopIdX, String> populateDesktopNameToFarmMap(DALContext context) {
      DALContext dalContext = context;
      DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(dalContext);
      Map<DesktopIdX, String> desktopToFarm = new HashMap<DesktopIdX, String>();
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.list();) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            DesktopIdX desktopId = new DesktopIdX(po.getObjectId());
            String farmDN = po.get(DesktopEntityDefinition.POOL_DN);
            if (!StringUtils.isEmpty(farmDN)) {
               desktopToFarm.put(desktopId, farmDN);
            }
         }
      }
      return desktopToFarm;
   }
}
