package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.solbevo.vdi.vlsi.cname.vdi.resources.FarmCName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.AccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Farm utility class to get Farm resources.
 */
public class FarmManagerUtil {

   private static final FarmCName.FarmInfoCName FARM_INFO_CNAME = new FarmCName.FarmInfoCName();

   /**
    * Two stores from different entity definitions: this one is read only for the RDS server DN
    * list, while readObjectStore serves the folder DN, pool type and getFarmPO reads.
    */
   private final DALObjectStore serverDNsObjectStore;
   private final DALObjectStore readObjectStore;
   private final ViewAPIContext apiCtx;

   public FarmManagerUtil(ViewAPIContext context) {
      this.apiCtx = context;
      this.serverDNsObjectStore = FarmEntityDefinition.FARM_INFO_RDS_SERVER_DNS_ENTITY.getObjectStore(context.getDALContext());
      this.readObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
   }

   /**
    * It returns list of RDSServer DNs associated to a farm.
    *
    * @param farmIdX
    * @return
    */
   List<String> getRDSServerDNs(final FarmIdX farmIdX) {
      // Fetch all attributes of interest
      final Collection<AttrDefn<?>> attrDefns = new HashSet<>();
      attrDefns.add(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);

      try {
         // Only FARMINFO_RDS_SERVER_DNS is requested, so the returned object holds just that
         // attribute.
         DALObjectStore.DALPartialObject po = this.serverDNsObjectStore.get(farmIdX.getInternalId(), attrDefns);
         return (List<String>) po.get(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);

      } catch (ObjectNotFound e) {
         // A missing farm is reported as EntityNotFound for the given id rather than passing
         // ObjectNotFound up.
         throw FaultUtil.createEntityNotFound(farmIdX, "Requested entity does not exist");
      }
   }

   /**
    * Get the rdsServerIds which are associated to a farm.
    *
    * @param farmId
    * @return list of rdsServer Ids.
    */
   public List<RDSServerIdX> getRDSServersFromLDAP(final FarmIdX farmId) {
      final DALContext dalContext = this.apiCtx.getDALContext();
      final DALObjectStore rdsServerObjectStore = RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY.getObjectStore(dalContext);

      // A null farmId puts a null farm DN into the filter; populateUpdatedRDSServerDNsForFarm
      // calls this with null to get the servers not assigned to any farm.
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null == farmId ? null : LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()));
      final List<RDSServerIdX> rdsServerIds = new ArrayList<>();

      // The paged result is closed by try-with-resources, even when reading a page throws.
      try (DALObjectStore.DALPagedResult pagedResult = rdsServerObjectStore.filter(attrFilter)) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            RDSServerIdX idx = new RDSServerIdX(po.getObjectId());
            rdsServerIds.add(idx);
         }
      }

      // Returns an empty list, never null, when no server matches.
      return rdsServerIds;
   }

   /**
    * Returns number of rds servers which are associated with specified Farm.
    *
    * @param farmId
    * @return
    */
   public int countRDSServersAssociatedWithFarm(final FarmIdX farmId) {
      // Same filter as getRDSServersFromLDAP, so the count and the listed ids agree for the same
      // farmId, null included.
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null == farmId ? null : LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()));
      final DALContext dalContext = this.apiCtx.getDALContext();
      final DALObjectStore rdsServerObjectStore = RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY.getObjectStore(dalContext);
      return rdsServerObjectStore.countWithFilter(attrFilter);
   }

   /**
    * It returns ID of folder to which Farm belongs.
    *
    * @param farmIdX
    * @return
    */
   AccessGroupIdX getFarmFolderId(final FarmIdX farmIdX) {
      // Fetch all attributes of interest
      final Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(FarmEntityDefinition.FARMINFO_FOLDER_DN);

      try {
         DALObjectStore.DALPartialObject po = this.readObjectStore.get(farmIdX.getInternalId(), attrDefns);
         // The folder DN is used directly as the access group id.
         final String folderDN = (String) po.get(FarmEntityDefinition.FARMINFO_FOLDER_DN);
         return new AccessGroupIdX(folderDN);

      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmIdX, "Requested entity does not exist");
      }
   }

   /**
    * Validate whether the farm is managed farm or not. If this is a not a managed Farm, it raises EntityNotFound
    * exception
    */
   public void validate(FarmId id) {
      final FarmIdX idX = new FarmIdX(id);
      // Unlike the static overload, ObjectNotFound is not caught here and reaches the caller as
      // is.
      DALObjectStore.DALPartialObject po = this.readObjectStore.get(idX.getInternalId());
      validate(id, po);
   }

   /**
    * Validate whether the farm is managed farm or not. If this is a not a managed Farm, it raises EntityNotFound
    * exception
    */
   public static void validate(FarmId id, DALObjectStore.DALPartialObject po) {
      // Unboxing throws NullPointerException if po lacks this attribute, so po must have been read
      // with FARMINFO_SERVERPOOLTYPE.
      int serverPoolType = (Integer) po.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE);
      // Same four pool type values that FarmQueryHandler.applyRDSFarmFilter accepts; keep both
      // lists in step.
      if (8 != serverPoolType && 16 != serverPoolType
              && 19 != serverPoolType
              && 24 != serverPoolType) {
         // A farm of any other type is reported exactly like a missing one.
         throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
      }
   }

   /**
    * Validate whether the farm is managed farm or not. If this is a not a managed Farm, it raises EntityNotFound
    * exception
    */
   public static void validate(ViewAPIContext ctx, FarmId id) {
      // The store reads only the pool type attribute, which is all the two-argument validate
      // needs.
      final DALObjectStore store = LocalLDAPObjectStoreFactories.FARM.createObjectStore(ctx.getDALContext(), AttrDefn.asList(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE));
      final FarmIdX idX = new FarmIdX(id);
      try {
         DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());
         validate(id, po);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
      }
   }

   /**
    * Checks that the supplied RDSServerIds are not associated to any farm and adds their DNs to the given
    * rdsServerDNs list of the farm.
    *
    * @param rdsServerIds
    * @return List<RDSServerIdX> list of rds server Ids which are added successfully to farm.
    * @throws EntityInUse if any of supplied rdsServerId is being used by another farm.
    */
   public List<RDSServerIdX> populateUpdatedRDSServerDNsForFarm(final RDSServerId[] rdsServerIds,
                                                                final List<String> rdsServerDNs,
                                                                final RDSServerManagerUtil rdsServerManagerUtil) {
      // Stays empty, and rdsServerDNs is left untouched, when rdsServerIds is null.
      final List<RDSServerIdX> rdsServersAdded = new ArrayList<>();

      if (null != rdsServerIds) {
         // Get the list of rdsservers unassigned to any farm.
         final List<RDSServerIdX> unassignedRDSServerIds = getRDSServersFromLDAP(null);

         // Iterate through the list of rdsServerIds which needs to be added to farm, to make sure they are not assigned.
         for (RDSServerId rdsServerId : rdsServerIds) {
            final RDSServerIdX rdsServerIdX = new RDSServerIdX(rdsServerId);

            // If rdsServer id is not part of unassigned list, means this rdsServerId is already assigned to another farm.
            if (!unassignedRDSServerIds.contains(rdsServerIdX)) {
               final FarmIdX usedByFarmId = rdsServerManagerUtil.getFarmId(rdsServerIdX);
               throw FaultUtil.createEntityInUse(rdsServerIdX, usedByFarmId,
                       "Failed to add RDSServers to Farm. RDSServer %s is assigned to another Farm %s.",
                       rdsServerIdX.getInternalId(), usedByFarmId.getInternalId());
            }

            // An id repeated in the array passes the check each time and is appended again to both
            // lists.
            rdsServersAdded.add(rdsServerIdX);
            final String rdsServerDN = LocalLDAPObjectStoreFactories.PM.getDN(rdsServerIdX.getInternalId());
            rdsServerDNs.add(rdsServerDN);
         }
      }
      return rdsServersAdded;
   }

   /**
    * It returns farm object with specified attributes.
    *
    * @param farmIdX
    * @param attrDefns
    * @return farm object with specified attributes.
    */
   public DALObjectStore.DALPartialObject getFarmPO(final FarmIdX farmIdX, final AttrDefn<?>... attrDefns) {
      // Only the listed attributes are read; ObjectNotFound propagates to the caller unchanged.
      return this.readObjectStore.get(farmIdX.getInternalId(), AttrDefn.asList(attrDefns));
   }
}
