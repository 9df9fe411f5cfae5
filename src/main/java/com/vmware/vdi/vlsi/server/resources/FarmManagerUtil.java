/*
 * Looks up and checks farm records in Local LDAP through DAL object stores. Two of those stores
 * are bound to the caller's DAL context when the object is built, and the static helpers build
 * their own. Reads of a farm's RDS server DN list or folder DN turn ObjectNotFound into an
 * entity-not-found fault that names the farm. RDS server entries are matched to a farm by a
 * case-insensitive comparison of their farm DN attribute, both to list them and to count them.
 * Validation accepts only farms whose server pool type is 8, 16 or 19 and reports any other farm
 * as not found.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.cname.vdi.resources.FarmCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FarmManagerUtil {

   private static final FarmCName.FarmInfoCName        FARM_INFO_CNAME = new FarmCName.FarmInfoCName();

   private final ViewAPIContext                        apiCtx;
   /**
    * Both stores are fetched once from the context of apiCtx, so an instance is only good for that
    * context's lifetime.
    */
   private final DALObjectStore                        serverDNsObjectStore;
   /**
    * Used for farm attribute reads here and by getFarmPO.
    */
   private final DALObjectStore                        readObjectStore;

   public FarmManagerUtil(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      this.serverDNsObjectStore = FarmEntityDefinition.FARM_INFO_RDS_SERVER_DNS_ENTITY.getObjectStore(apiCtx.getDALContext());
      this.readObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(apiCtx.getDALContext());
   }

   /**
    * Requests only the RDS server DN attribute and returns that attribute's list as stored, with
    * no copy or filtering.
    */
   List<String> getRDSServerDNs(final FarmIdX farmIdX) {
      final Collection<AttrDefn<?>> attrDefns = new HashSet<AttrDefn<?>>();
      attrDefns.add(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);
      try {
         final DALObjectStore.DALPartialObject po = this.serverDNsObjectStore.get(farmIdX.getInternalId(), attrDefns);
         return po.get(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmIdX, "Requested entity does not exist");
      }
   }

   /**
    * Returns the RDS servers in Local LDAP that are associated with the given farm, or those not
    * associated with any farm when farmId is null.
    */
   public List<RDSServerIdX> getRDSServersFromLDAP(final FarmIdX farmId) {
      final DALContext dalContext = this.apiCtx.getDALContext();
      final DALObjectStore rdsServerObjectStore = RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY.getObjectStore(dalContext);

      // The farm DN is derived from the farm's internal id through the FARM factory, so the match
      // works from the id alone, without reading the farm first.
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, (farmId != null) ? LocalLDAPObjectStoreFactories.FARM
            .getDN(farmId.getInternalId()) : null);

      final List<RDSServerIdX> rdsServerIds = new ArrayList<RDSServerIdX>();

      // try-with-resources closes the paged result even if building an id throws partway through
      // iteration.
      try (DALObjectStore.DALPagedResult pagedResult = rdsServerObjectStore.filter(attrFilter)) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            final RDSServerIdX idx = new RDSServerIdX(po.getObjectId());
            rdsServerIds.add(idx);
         }
      }
      return rdsServerIds;
   }

   /**
    * Checks in Local LDAP and returns the number of rds servers associated with a farm.
    */
   public int countRDSServersAssociatedWithFarm(final FarmIdX farmId) {
      // Same filter as getRDSServersFromLDAP, but the store does the counting, so no id list is
      // built.
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, (farmId != null) ? LocalLDAPObjectStoreFactories.FARM
            .getDN(farmId.getInternalId()) : null);
      final DALContext dalContext = this.apiCtx.getDALContext();
      final DALObjectStore rdsServerObjectStore = RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY.getObjectStore(dalContext);
      return rdsServerObjectStore.countWithFilter(attrFilter);
   }

   /**
    * The folder DN is used directly as the access group id for the farm's folder.
    */
   AccessGroupIdX getFarmFolderId(final FarmIdX farmIdX) {
      final Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(new AttrDefn[] { FarmEntityDefinition.FARMINFO_FOLDER_DN });
      try {
         final DALObjectStore.DALPartialObject po = this.readObjectStore.get(farmIdX.getInternalId(), attrDefns);
         final String folderDN = po.get(FarmEntityDefinition.FARMINFO_FOLDER_DN);
         return new AccessGroupIdX(folderDN);
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmIdX, "Requested entity does not exist");
      }
   }

   /**
    * ObjectNotFound from this get is not caught here, unlike in the static overload below, so the
    * caller receives it unchanged.
    */
   public void validate(final FarmId id) {
      final FarmIdX idX = new FarmIdX(id);
      final DALObjectStore.DALPartialObject po = this.readObjectStore.get(idX.getInternalId());
      validate(id, po);
   }

   /**
    * A missing (null) pool type fails all three equals checks, so it is reported as not found too;
    * for example a type of 16 passes and a type of 4 throws.
    */
   public static void validate(final FarmId id, final DALObjectStore.DALPartialObject po) {
      final Integer serverPoolType = po.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE);

      if (!Integer.valueOf(8).equals(serverPoolType) &&
            !Integer.valueOf(16).equals(serverPoolType) &&
            !Integer.valueOf(19).equals(serverPoolType)) {
         throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
      }
   }

   public static void validate(final ViewAPIContext ctx, final FarmId id) {
      // Creates its own store that requests only the pool type attribute, so this check needs no
      // FarmManagerUtil instance.
      final DALObjectStore store = LocalLDAPObjectStoreFactories.FARM.createObjectStore(ctx.getDALContext(),
            AttrDefn.asList(new AttrDefn[] { FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE }));
      final FarmIdX idX = new FarmIdX(id);
      try {
         final DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());

         validate(id, po);
      } catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
      }
   }

   /**
    * Checks each requested server against the unassigned list and stops at the first one already
    * assigned, with an entity-in-use fault naming the owning farm. Otherwise it appends the
    * server's DN to the caller's rdsServerDNs in place and returns the added ids. A null array
    * gives an empty list and leaves rdsServerDNs unchanged. DNs appended before a fault stay in
    * the list: for ids [A, B] with only A unassigned, A's DN is added and then B fails. A repeated
    * id is added twice, because the unassigned list is fetched once and never updated.
    */
   public List<RDSServerIdX> populateUpdatedRDSServerDNsForFarm(final RDSServerId[] rdsServerIds,
         final List<String> rdsServerDNs,
         final RDSServerManagerUtil rdsServerManagerUtil) {
      final List<RDSServerIdX> rdsServersAdded = new ArrayList<>();
      if (rdsServerIds != null) {
         // One LDAP query up front; contains relies on RDSServerIdX equality.
         final List<RDSServerIdX> unassignedRDSServerIds = getRDSServersFromLDAP(null); // Check LDAP
         for (final RDSServerId rdsServerId : rdsServerIds) {
            final RDSServerIdX rdsServerIdX = new RDSServerIdX(rdsServerId);
            if (!unassignedRDSServerIds.contains(rdsServerIdX)) {
               // If RDS Server id is not in unassignedRDSServerIds, then the RDS Server is already
               // assigned to a farm
               // Get the Id of Farm to which this RDS server is assigned
               final FarmIdX usedByFarmId = rdsServerManagerUtil.getFarmId(rdsServerIdX);
               throw FaultUtil.createEntityInUse(rdsServerIdX, usedByFarmId,
                     "Failed to add RDSServers to Farm. RDSServer %s is assigned to another Farm %s.",
                     rdsServerIdX.getInternalId(),
                     usedByFarmId.getInternalId());
            }
            rdsServersAdded.add(rdsServerIdX);
            // RDS server DNs are built with the PM factory from the internal id.
            final String rdsServerDN = LocalLDAPObjectStoreFactories.PM.getDN(rdsServerIdX.getInternalId());
            rdsServerDNs.add(rdsServerDN);
         }
      }
      return rdsServersAdded;
   }

   /**
    * Returns the raw partial object with only the requested attributes; ObjectNotFound is not
    * translated here.
    */
   public DALObjectStore.DALPartialObject getFarmPO(final FarmIdX farmIdX, final AttrDefn<?>... attrDefns) {
      return this.readObjectStore.get(farmIdX.getInternalId(), AttrDefn.asList(attrDefns));
   }
}
