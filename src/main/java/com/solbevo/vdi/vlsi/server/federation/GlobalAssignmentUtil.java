/*
 * Manages global assignment records in the global data store. Each record links a global
 * entitlement DN either to a local pool or application, stored as "podCn:poolDn" in the
 * local-entitlement attribute, or to a user SID in the member attribute. The create, modify and
 * delete paths also keep each pod object's multi-valued set of active global entitlement DNs in
 * step with those records. updateGlobalAssignmentLdapAttributeForGeAndPool either creates a record
 * or delegates to modifyGlobalAssignmentForGeAndPool. Before delegating, it finds the pool's
 * existing record and checks whether another local pool still uses the old entitlement. Lookups
 * filter records by pod-CN prefix, by exact local-entitlement value, by entitlement DN or by
 * member SID, and split the stored value at its first colon.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.DALPagedResultControls;
import com.solbevo.vdi.dal.exception.DataLayerException;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helper: every member is static and the only field is the logger.
 */
public class GlobalAssignmentUtil {

   private static final Logger log = Logger.getLogger(GlobalAssignmentUtil.class);

    /**
     * Wraps the single id in a one-element array, so the call takes the equality-filter branch of
     * the array overload.
     */
    public static void clearUserAssignedPods(ViewAPIContext ctx, PodId podId) {
        clearUserAssignedPods(ctx, new PodId[]{podId});
    }

    /**
     * Deletes every user-pod assignment whose pod DN attribute matches one of the given pods. A
     * null or empty array returns before the context is checked, so a null context is rejected
     * only when there is work to do.
     */
    public static void clearUserAssignedPods(ViewAPIContext ctx, PodId[] podIds) {
        if (podIds == null || podIds.length == 0) {
            return;
        }

        if (ctx == null) {
            throw new IllegalArgumentException("ViewAPIContext is null.");
        }

        DALObjectStore upaObjStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
        AttrFilter finalFilter = null;
        // One pod needs a plain equality filter. Several pods are OR'd together, so two pods give
        // Or(eq(dn1), eq(dn2)) and match records of either.
        if (1 == podIds.length) {
            // The assignment stores the pod's full DN, not its CN, so each id is turned into its
            // internal CN and then into the global pod DN before comparing.
            String podCn = new PodIdX(podIds[0]).getInternalId();
            String podDn = GlobalLDAPObjectStoreFactories.POD.getDN(podCn);
            finalFilter = AttrFilter.checkIsEquals(UserPodAssignmentEntityDefinition.AD_PA_POD_DN, podDn);
        } else {
            List<AttrFilter> podCnFilterList = new ArrayList<>();
            for (PodId podId : podIds) {
                String podCn = new PodIdX(podId).getInternalId();
                String podDn = GlobalLDAPObjectStoreFactories.POD.getDN(podCn);
                podCnFilterList.add(AttrFilter.checkIsEquals(UserPodAssignmentEntityDefinition.AD_PA_POD_DN, podDn));
            }
            finalFilter = AttrFilter.Or(podCnFilterList);
        }

        // try-with-resources closes the paged search even if a delete throws part way through.
        try (var result = upaObjStore.filter(finalFilter)) {
            while (result.hasMore()) {
                // Fetches pages of up to 2000 records and deletes each record before asking for
                // the next page.
                List<DALObjectStore.DALPartialObject> objs = result.next(2000);
                for (DALObjectStore.DALPartialObject obj : objs) {
                    obj.delete();
                }
            }
        }
    }

   /**
    * Creates a pool-side global assignment, then adds geDN to the local pod's active entitlement
    * set if it is not already there. The record is created first, and the pod lookup and set
    * update follow it.
    */
   public static void createGlobalAssignmentForGeAndPool(DALContext dalCtx, String geDN, String poolApplicationDN, String localPodCN) {
      DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(dalCtx);
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
      // A random UUID is the record id, so each call adds a new record. This method makes no check
      // for an existing one; updateGlobalAssignmentLdapAttributeForGeAndPool looks one up before
      // calling it.
      String uuid = UUID.randomUUID().toString();

      final DALObjectStore.DALPartialObject po = gaStore.createPartialObject(uuid);
      po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
      // Stored as "podCN:poolDN", for example "pod1:cn=p1,ou=x". getPodCn and
      // getLocalEntitlementDn later split this at the first colon, and the pod-prefix filters
      // depend on the pod CN coming first.
      po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, localPodCN + ":" + poolApplicationDN);
      po.create();

    try {
      /*
       * Update the pod to store the entitled global entitlements.
       */
      DALObjectStore.DALPartialObject podObject;
      // A pod that cannot be found is reported as an entity-not-found fault for that pod id
      // instead of ObjectNotFound.
      try {
        podObject = podStore.get(localPodCN);
      } catch (ObjectNotFound e) {
        throw FaultUtil.createEntityNotFound(new PodIdX(localPodCN), "Local pod was not found");
      }

      // Get the current list of entitled global entitlements for the pod.
      @SuppressWarnings("unchecked")
      ChangeTrackingSet<String> activeGeDnList = (ChangeTrackingSet<String>)
              podObject.get(PodEntityDefinition.AD_POD_GE_DN);

      // When the DN is already in the set, the method returns with no pod write. Otherwise the DN
      // is added to the existing set, or to a new set when the pod has none.
      if (null != activeGeDnList) {
        // Check if the DN is already in the pod's entitled global entitlements list.
        if (activeGeDnList.contains(geDN)) {
          // If the DN is already in the pod's entitled global entitlements list, we are done.
          return;
        }

        // Add the new entitled global entitlements DN to the pod's entitled global entitlements list.
        activeGeDnList.add(geDN);
      } else {
        // Create the pod's entitled global entitlements list
        activeGeDnList = new HashChangeTrackingSet<>();
        activeGeDnList.add(geDN);
      }

      // Update the pod's entitled global entitlements list.
      podObject = podStore.createPartialObject(localPodCN);
      // The set is written through a new partial object created for the same pod CN, not through
      // the object read above.
      podObject.set(PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);

      podObject.write();

        }catch(DataLayerException ex){
            // This exception is thrown when the number of entitled global entitlements
            // for the pod is greater than the maximum value for a multi-value attribute.
            // We will log the error and ignore the fact that the pod doesn't know
            // about the GE for this pool pair. Reads will use the cache instead of the
            // pod entitled global entitlement values.
            Throwable cause = ex.getCause();
            // A DataLayerException from the lookup or write is swallowed. It is logged at trace
            // level only when it has a cause; otherwise nothing is recorded and the new assignment
            // stays.
            if (cause != null) {
                log.trace("pae-ActiveGlobalEntitlementDN multi-value has likely hit MSFT set limits {}. Reads will use GE cache.", localPodCN, cause);
            }
        }
   }

    /**
     * User-side assignment: sets the entitlement DN and the user SID but no local entitlement, and
     * does not touch any pod's entitlement set.
     */
    public static void createGlobalAssignmentForGeAndUser(DALContext dalCtx, String geDN, String userSid) {
        DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
        String uuid = UUID.randomUUID().toString();

        final DALObjectStore.DALPartialObject po = gaStore.createPartialObject(uuid);
        po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
        po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER, userSid);
        po.create();
    }

    /**
     * With a null geDN, deletes the existing record po. The old DN leaves the pod's set only when
     * foundAnotherPool is false and the set contains it. With a non-null geDN, the record is
     * repointed to geDN and the pod's set swaps old for new. foundAnotherPool is worked out by the
     * caller.
     */
    public static void modifyGlobalAssignmentForGeAndPool(DALContext dalCtx, String geDN, String localPodCN,
            String existingGEDN, DALPartialObject po, boolean foundAnotherPool) {
        DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(dalCtx);

        /*
         * Update the pod to store the entitled global entitlement.
         */
        DALObjectStore.DALPartialObject podObject;
        try {
            podObject = podStore.get(localPodCN);
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(new PodIdX(localPodCN), "Local pod was not found");
        }

        // Get the current entitled global entitlements for the pod.
        @SuppressWarnings("unchecked")
        ChangeTrackingSet<String> activeGeDnList = (ChangeTrackingSet<String>)
                podObject.get(PodEntityDefinition.AD_POD_GE_DN);
        // The set read on the previous lines is kept; later writes go through this new partial
        // object for the pod.
        podObject = podStore.createPartialObject(localPodCN);

        if (geDN == null) {
            po.delete();
            // The pod is written only when a set exists, no other local pool still uses the old
            // entitlement, and the old DN is actually in the set.
            if ((null != activeGeDnList) && !foundAnotherPool) {
                if (activeGeDnList.contains(existingGEDN)) {
                    activeGeDnList.remove(existingGEDN);
                    podObject.set(PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);
                    podObject.write();
                }
            }
        } else {
            // update the existing GA.

            po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
            // The assignment's entitlement DN is updated before the pod set is changed, so a
            // pod-write failure below leaves the record already repointed.
            po.write();

            // Pod object has no GE list set for it.
            if (activeGeDnList == null) {
                // Create a new one.
                activeGeDnList = new HashChangeTrackingSet<>();
            }

            // the existing GEDN must be different from the new one and the pool is not used by another active GE.
            boolean removedExisting = !foundAnotherPool && existingGEDN != null && activeGeDnList.contains(existingGEDN);
            // removedExisting is true only when the old DN is really in the set and is about to be
            // dropped. For example, with set {A}, old A, new B and no other pool, A is removed and
            // B added, so {B} is written. If another pool still uses A, the set becomes {A, B}.
            if (!foundAnotherPool && existingGEDN != null) {
                activeGeDnList.remove(existingGEDN);
            }

            // If the new GEDN doesn't exist in the pod's list of entitled global entitlements, add it.
            if (!activeGeDnList.contains(geDN) || removedExisting) {
                // When removedExisting is true but geDN is already present, the add does nothing,
                // yet the write still runs so that the removal is saved.
                activeGeDnList.add(geDN);
                // The pod is written only when geDN was not already on its list or the old GE DN was removed.
                try{
                    podObject.set(PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);

                    podObject.write();
                }catch(DataLayerException ex){
                    // This exception is thrown when the number of entitled global entitlements
                    // for the pod is greater than the maximum value for a multi-value attribute.
                    // We will log the error and ignore the fact that the pod doesn't know
                    // about the GE for this pool pair. Reads will use the cache instead of the
                    // pod entitled global entitlement values.
                    Throwable cause = ex.getCause();
                    // Same handling as in the create path: the failure is logged at trace level
                    // only when a cause is present, and the updated assignment record stays.
                    if (cause != null) {
                        log.trace("pae-ActiveGlobalEntitlementDN multi-value has likely hit MSFT set limits {}. Reads will use GE cache.", localPodCN, cause);
                    }
                }
            }
        }

    }

    /**
     * Builds the global entitlement DN from the id's internal value using the global entitlement
     * store factory.
     */
    public static String getGlobalEntitlementDNFromId(GlobalEntitlementIdX geIdX) {
        return GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(geIdX.getInternalId());
    }

    /**
     * Same as the entitlement version, but uses the global application entitlement store factory.
     */
    public static String getGlobalApplicationEntitlementDNFromId(GlobalApplicationEntitlementIdX gaeIdX) {
        return GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeIdX.getInternalId());
    }

    /**
     * Existence check only: the fetched object is thrown away. ObjectNotFound becomes an
     * entity-not-found fault quoting the public id, and other data-layer failures pass through
     * unchanged.
     */
    public static void enforceGlobalEntitlementExists(DALContext ctx, GlobalEntitlementIdX geIdX) {
        try {
            DALObjectStore geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx);
            geStore.get(geIdX.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(geIdX, "Cannot resolve to a GlobalEntitlement with GlobalEntitlementId: %s", geIdX.getId());
        }
    }

    /**
     * Same check against the application entitlement store, with its own fault message.
     */
    public static void enforceGlobalApplicationEntitlementExists(DALContext ctx, GlobalApplicationEntitlementIdX gaeIdX) {
        try {
            DALObjectStore geStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx);
            geStore.get(gaeIdX.getInternalId());
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(gaeIdX, "Cannot resolve to a GlobalApplicationEntitlement with GlobalApplicationEntitlementId: %s", gaeIdX.getId());
        }
    }
   
   /**
    * Deletes Global Assignments for local entitlements of this Pod.
    * Clears the pod's entitled global entitlements list.
    * 
    * @param podId
    * @param ctx
    */
   public static final void cleanUpGlobalAssignmentForPod(PodId podId, ViewAPIContext ctx) {
      if (podId == null) {
         throw new IllegalArgumentException("PodId is required.");
      }
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is required.");
      }
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      String podCn = new PodIdX(podId).getInternalId();
      // A prefix match on the local-entitlement value selects the records written as "podCn:..."
      // for this pod.
      AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);

      try (final var result = gaStore.filter(filter)) {
        // The pod's entitlement set is touched only when at least one matching assignment exists.
        // The pod get here has no ObjectNotFound handling, so a missing pod propagates.
        if (result.hasMore()) {
          /*
           * Delete all of the pod's entitled global entitlements.
           */
          DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
          final DALPartialObject podObject = podStore.get(podCn);
          @SuppressWarnings("unchecked")
          final ChangeTrackingSet<String> activeGeDnList = (ChangeTrackingSet<String>)podObject.get(PodEntityDefinition.AD_POD_GE_DN);
          // Setting the attribute to null clears it. The write is skipped when the set is already
          // absent or empty.
          if ((null != activeGeDnList) && !activeGeDnList.isEmpty()) {
            // Delete the pod's entitled global entitlements list.
            podObject.set(PodEntityDefinition.AD_POD_GE_DN, null);
            podObject.write();
          }

          //Delete these local entitlements global assignment
          while (result.hasMore()) {
            // Deletes the matching records in pages of 100 until the search is exhausted.
            List<DALPartialObject> localEntObjs = result.next(100);
            for(DALPartialObject obj : localEntObjs) {
               obj.delete();
            }
          }
        }
      }
   }

   /**
    * Maps each local pool on this pod to its global entitlement. Records missing either the pool
    * DN or the entitlement DN are skipped. If two records name the same pool, the one read later
    * replaces the earlier entry.
    */
   public static Map<DesktopIdX, GlobalEntitlementIdX> getLocalDesktopToGeMap(DALContext ctx) {
      Map<DesktopIdX, GlobalEntitlementIdX> retVal = new HashMap<>();
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx);
      String podCn = FederationUtil.getLMVLocalPodGuid();
      AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);

      try (final var result = gaStore.filter(filter)) {
        for (DALObjectStore.DALPartialObject obj : result) {
          String localPoolDn = getLocalEntitlementDn(obj);
          String geDn = getGeDn(obj);
          if (StringUtils.isEmpty(localPoolDn) || StringUtils.isEmpty(geDn)) {
            continue;
          }
          // Example: "pod1:cn=pool7,ou=x" gives pool DN "cn=pool7,ou=x", and the desktop id is
          // built from that DN's CN.
          DesktopIdX desktopIdX = new DesktopIdX(FederationUtil.getCnFromDn(localPoolDn));
          GlobalEntitlementIdX geIdX = GlobalEntitlementIdX.getGEIDX(FederationUtil.getCnFromDn(geDn));
          retVal.put(desktopIdX, geIdX);
        }
      }
      return retVal;
   }

   /**
    * Lists local pools on this pod whose record names the given entitlement. Entitlement ids are
    * compared ignoring case.
    */
   public static List<DesktopId> getLocalDesktopsForGE(DALContext ctx, GlobalEntitlementId geId) {
      List<DesktopId> desktops = new ArrayList<>();
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx);
      String podCn = FederationUtil.getLMVLocalPodGuid();
      AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);

      try (final var result = gaStore.filter(filter)) {
        for (DALObjectStore.DALPartialObject obj : result) {
          String localPoolDn = getLocalEntitlementDn(obj);
          String geDn = getGeDn(obj);
          GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(FederationUtil.getCnFromDn(geDn));
          // The entitlement id is built before this check, so a record with an empty pool DN is
          // still parsed for its entitlement before being skipped.
          if (StringUtils.isEmpty(localPoolDn) || !geId.getId().equalsIgnoreCase(geIdX.getId())) {
            continue;
          }
          DesktopIdX desktopIdX = new DesktopIdX(FederationUtil.getCnFromDn(localPoolDn));
          desktops.add(desktopIdX);
        }
      }
      return desktops;
   }

   /**
    * Same walk as getLocalDesktopToGeMap, but keyed by application id. The application entitlement
    * DN is read from the same entitlement DN attribute through getGeDn.
    */
   public static Map<ApplicationIdX, GlobalApplicationEntitlementIdX> getLocalApplicationToGaeMap(DALContext ctx) {
      Map<ApplicationIdX, GlobalApplicationEntitlementIdX> retVal = new HashMap<>();
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx);
      String podCn = FederationUtil.getLMVLocalPodGuid();
      AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);

      try (final var result = gaStore.filter(filter)) {
        for (DALObjectStore.DALPartialObject obj : result) {
          String localPoolDn = getLocalEntitlementDn(obj);
          String gaeDn = getGeDn(obj);
          if (StringUtils.isEmpty(localPoolDn) || StringUtils.isEmpty(gaeDn)) {
            continue;
          }
          ApplicationIdX applicationIdX = new ApplicationIdX(FederationUtil.getCnFromDn(localPoolDn));
          GlobalApplicationEntitlementIdX gaeIdX = GlobalApplicationEntitlementIdX.getGAEIDX(FederationUtil.getCnFromDn(gaeDn));
          retVal.put(applicationIdX, gaeIdX);
        }
      }
      return retVal;
   }
   
   /**
    * Finds this pod's record for one pool or application by comparing
    * "localPodCN:poolApplicationDN" ignoring case. Returns null when there is none.
    */
   public static DALPartialObject getGlobalAssignmentPOForOUApplicationDN(DALContext dalCtx, String poolApplicationDN) {
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
      String localPodCN = FederationUtil.getLMVLocalPodGuid();

      AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, localPodCN + ":" + poolApplicationDN);
      DALPagedResultControls controls = new DALPagedResultControls();
      // The limit of 2 fetches just enough to notice a second match without reading every
      // duplicate.
      controls.setLimit(2);

      try (final var results = gaStore.filter(idFilter, controls)) {
        if (!results.hasMore()) {
          return null;
        }
        // The first record is returned. If the search still has more, a second record names the
        // same pool; that is logged as an error and the first record is still used.
        DALPartialObject retVal = results.next(1).get(0);
        if (results.hasMore()) {
          log.error("More than one GE refers to pool: " + poolApplicationDN);
        }
        return retVal;
      }
   }

    /**
     * Reads the user's assignments one record at a time. It keeps those whose entitlement DN has a
     * common name equal to geCn, compared case-sensitively, unlike the lookups that ignore case.
     * Returning inside the try still closes the search.
     */
    public static List<DALPartialObject> getGlobalAssignmentForGeAndUser(ViewAPIContext apiCtx, String geCn, String userSid) {
        final List<DALPartialObject> retVals = new ArrayList<>();

        try (var globalAssignments = getGlobalAssignmentsForUser(apiCtx, userSid)) {
            while (globalAssignments.hasMore()) {
                final var globalAssignment = globalAssignments.next(1).get(0);

                String curGeDn = GlobalAssignmentUtil.getGeDn(globalAssignment);
                if (geCn.equals(LDAPObjectStoreFactories.getCommonName(curGeDn))) {
                    retVals.add(globalAssignment);
                }
            }

            return retVals;
        }
    }

   /**
    * Update GA for local app to reflect the global app the local entitlement is part
    * of.
    * @param dalCtx
    * @param poolApplicationDN the OU app DN of local desktop/app pool
    * @param geDN the global entitlement DN of GE that has the local pool
    */
   public static void updateGlobalAssignmentLdapAttributeForGeAndPool(DALContext dalCtx, String poolApplicationDN, String geDN) {
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
      String localPodCN = FederationUtil.getLMVLocalPodGuid();
      // The existing record, if any, decides the path: create when there is none, modify when
      // there is one. A null geDN with no record leaves nothing to do.
      final DALPartialObject globalAssignment = GlobalAssignmentUtil.getGlobalAssignmentPOForOUApplicationDN(dalCtx, poolApplicationDN);
      if (globalAssignment == null) {
         if (geDN == null) {
            return;
         }
         GlobalAssignmentUtil.createGlobalAssignmentForGeAndPool(
              dalCtx, geDN, poolApplicationDN, localPodCN);
      } else {
         // assignment exists, update it
         String existingGEDN = GlobalAssignmentUtil.getGeDn(globalAssignment);
         // The record id is kept so that a new writable partial object for the same record can be
         // passed to modifyGlobalAssignmentForGeAndPool.
         String uuid = globalAssignment.getObjectId();

            /* geDN is null if removing from global assignement or the geDN stored on the pool is different from the existing GEDN.
             * In any case other active pools needs to be checked.
             */
         if (existingGEDN.equalsIgnoreCase(geDN)) {
            // equalsIgnoreCase is false for a null geDN, so a removal always goes on to the
            // shared-pool check below.
            return; //same GE, return
         }


              /*
               * Check if the old GEDN (corresponding pool) is still in use by another pool. (We will check
               * all GAs that refer to this old GEDN and find out if it is associated with another pool)
               */
         boolean foundAnother = false;
         // Records on the old entitlement are scanned to learn whether another local pool still
         // uses it. That answer decides whether the old DN may leave the pod's set.
         final AttrFilter geFilter = AttrFilter.checkIsEquals(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, existingGEDN);
         // The count is checked first, so no paged search is opened when no record uses the old
         // entitlement.
         if (gaStore.countWithFilter(geFilter) > 0) {
            try (final var assignments = gaStore.filter(geFilter)) {
              // The loop stops at the first qualifying record, reading one record per page.
              while (assignments.hasMore() && !foundAnother) {
                List<DALPartialObject> gaList = assignments.next(1);
                for (DALPartialObject ga : gaList) {
                  String localEntitlement = (String) ga.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE);
                  // A record counts when it is not this pool's own key and its value contains the
                  // local pod CN. For example, if old entitlement A has "pod1:cn=p1" and
                  // "pod1:cn=p2", updating p1 finds p2, so A stays in pod1's set.
                  if ((localEntitlement != null) && !localEntitlement.equalsIgnoreCase(localPodCN + ":" + poolApplicationDN) && localEntitlement.contains(localPodCN)) {
                    foundAnother = true;
                    break;
                  }
                }
              }
            }
         }

            // update the existing GA or delete it.

         DALObjectStore.DALPartialObject po = gaStore.createPartialObject(uuid);
            // Hands the new DN, the old DN, the scan result and the record's writable partial
            // object to the shared modify logic.
            GlobalAssignmentUtil.modifyGlobalAssignmentForGeAndPool(dalCtx,
                    geDN, localPodCN, existingGEDN, po, foundAnother);
      }
   }

   /**
    * Turns the server group CN into its local desktop entitlement DN and resolves that through its
    * global assignment. Returns the entitlement's internal id, or null when the group has no
    * assignment.
    */
   public static String getGeCnForServerGroupCn(DALContext dalCtx, String serverGroupCn) {
      // Look up the GE through the global assignment of the server group's DN.
      String serverGroupDn = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(serverGroupCn);
      GlobalEntitlementIdX geIdX = GlobalAssignmentUtil.getGlobalEntitlementIdForPool(dalCtx, serverGroupDn);
      if(geIdX != null) {
         return geIdX.getInternalId();
      }

      return null;
   }
   
   /**
    * Fetches by internal id. A missing object surfaces as ObjectNotFound from get, the same
    * exception the existence checks above catch.
    */
   public static DALPartialObject getGlobalEntitlementPO(DALContext dalCtx, GlobalEntitlementIdX geIdX) {
      DALObjectStore geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(dalCtx);
      DALObjectStore.DALPartialObject gePo = geStore.get(geIdX.getInternalId());
      return gePo;
   }

    /**
     * Application counterpart of getGlobalEntitlementPO, using the application entitlement store.
     */
    public static DALPartialObject getGlobalApplicationEntitlementPO(DALContext dalCtx, GlobalApplicationEntitlementIdX gaeIdX) {
        DALObjectStore gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(dalCtx);
        DALObjectStore.DALPartialObject gaePo = gaeStore.get(gaeIdX.getInternalId());
        return gaePo;
    }

    /**
     * A null object becomes an unexpected fault. If the stored attribute is null, auto-unboxing
     * the Boolean throws NullPointerException.
     */
    public static boolean isGlobalEntitlementForDedicatedDesktop(DALPartialObject gePo) {
        if (gePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
        }
        return (Boolean) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_DEDICATED);
    }


    /**
     * Returns the stored set through an unchecked cast, with no copy made here.
     */
    public static Set<String> getGlobalEntitlementDisplayProtocols(DALPartialObject gePo) {
        if (gePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
        }
        return (Set<String>) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_SUPPORTED_PROTOCOLS);
    }

    /**
     * Returns the attribute as stored; the value is null when it is unset.
     */
    public static String getGlobalEntitlementDefaultDisplayProtocol(DALPartialObject gePo) {
        if (gePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
        }
        return (String) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_DEFAULT_PROTOCOL);
    }

    /**
     * Reads the protocol set from the application entitlement object through an unchecked cast.
     */
    public static Set<String> getGlobalApplicationEntitlementDisplayProtocols(DALPartialObject gaePo) {
        if (gaePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalApplicationEntitlement object is null.");
        }
        return (Set<String>) gaePo.get(GlobalApplicationEntitlementEntityDefinition.AD_GAE_SUPPORTED_PROTOCOLS);
    }

    /**
     * Auto-unboxes the stored Boolean, so this needs the attribute to be present.
     */
    public static boolean getGlobalEntitlementProtocolOverrideAllow(DALPartialObject gePo) {
        if (gePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
        }
        return (Boolean) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_PROTOCOL_ORIDE_ALLOWED);
    }

    /**
     * Application counterpart; it also auto-unboxes the stored value.
     */
    public static boolean getGlobalApplicationEntitlementProtocolOverrideAllow(DALPartialObject gaePo) {
        if (gaePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalApplicationEntitlement object is null.");
        }
        return (Boolean) gaePo.get(GlobalApplicationEntitlementEntityDefinition.AD_GAE_PROTOCOL_ORIDE_ALLOWED);
    }

    /**
     * Auto-unboxes the reset-allowed flag, so this needs the attribute to be present.
     */
    public static boolean getGlobalEntitlementMachineResetAllow(DALPartialObject gePo) {
        if (gePo == null) {
            throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
        }
        return (Boolean) gePo.get(GlobalEntitlementEntityDefinition.AD_GE_RESET_ALLOWED);
    }

   /**
    * Null when the pool has no global assignment on this pod; otherwise the id is built from the
    * entitlement DN's CN.
    */
   public static GlobalEntitlementIdX getGlobalEntitlementIdForPool(DALContext dalCtx, String localDesktopDN) {
      String geCN = getGlobalEntitlementCN(dalCtx, localDesktopDN);
      GlobalEntitlementIdX geId = geCN == null ? null : new GlobalEntitlementIdX(geCN);
      return geId;
   }

   /**
    * Uses the same lookup as desktop pools, since both kinds of record are keyed by "localPod:DN".
    */
   public static GlobalApplicationEntitlementIdX getGlobalApplicationEntitlementIdForApplication(DALContext dalCtx, String localApplicationDN) {
      String gaeCN = getGlobalEntitlementCN(dalCtx, localApplicationDN);
      GlobalApplicationEntitlementIdX gaeId = gaeCN == null ? null : new GlobalApplicationEntitlementIdX(gaeCN);
      return gaeId;
   }

   /**
    * Finds the record for the DN on the local pod and takes the CN of the entitlement DN stored in
    * it.
    */
   private static String getGlobalEntitlementCN(DALContext ctx, String ouApplicationDN) {
      DALPartialObject globalAssignment = getGlobalAssignmentPOForOUApplicationDN(ctx, ouApplicationDN);
      if (globalAssignment == null) {
         return null;
      }
      final String geDN = getGeDn(globalAssignment);
      String geCN = FederationUtil.getCnFromDn(geDN);
      return geCN;
   }

   /**
    * Returns an open paged result matched case-insensitively on the entitlement DN; the caller
    * must close it. Any exception from looking up the store or starting the search is wrapped as
    * an unexpected fault.
    */
   public static DALObjectStore.DALPagedResult getGlobalAssignmentsForGE(ViewAPIContext apiCtx, String geDN) {
      try {
         DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());
         AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);

         DALObjectStore.DALPagedResult results = gaStore.filter(idFilter);
         return results;
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to read from global ldap");
      }
   }

   /**
    * Exact match on the member SID with no exception wrapping; the caller must close the returned
    * result.
    */
   public static DALObjectStore.DALPagedResult getGlobalAssignmentsForUser(ViewAPIContext apiCtx, String userSid) {
      DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());
      AttrFilter idFilter = AttrFilter.checkIsEquals(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER, userSid);

      DALObjectStore.DALPagedResult results = gaStore.filter(idFilter);
      return results;
   }

   /**
    * An empty or missing DN is logged as an error but still returned, so callers must handle null
    * or empty values themselves.
    */
   public static String getGeDn(DALPartialObject po) {
      final String geDn = (String)po.get(GlobalAssignmentEntityDefinition.AD_GA_GEDN);
      if (StringUtils.isEmpty(geDn)) {
         // TODO  Handle bad data.
         log.error("Global entitlement dn must be present in global assignment: " + po.getObjectId());
      }
      return geDn;
   }

   public static String getMember(DALPartialObject po) {
      String entitledUserSid = (String)po.get(GlobalAssignmentEntityDefinition.AD_GA_MEMBER);
      return entitledUserSid;
   }

   /**
    * Text before the first colon. For example, "pod1:cn=p1,ou=x" gives "pod1". Null when the value
    * is empty or has no colon.
    */
   public static String getPodCn(DALPartialObject po) {
      final String localEntitlement = (String)po.get(GlobalAssignmentEntityDefinition.AD_GA_LE);
      if (StringUtils.isEmpty(localEntitlement)) {
         // TODO  Handle bad data.
         return null;
      }

      int colon = localEntitlement.indexOf(":");
      if (colon == -1) {
         log.error("Invalid format of pae-LocalEntitlement in global assignment: " + po.getObjectId());
         return null;
      }
      String podCn = localEntitlement.substring(0, colon);

      return podCn;
   }

   /**
    * Text after the first colon. For example, "pod1:cn=p1,ou=x" gives "cn=p1,ou=x", and any later
    * colons stay in the result.
    */
   public static String getLocalEntitlementDn(DALObjectStore.DALPartialObject po) {
      final String localEntitlement = (String)po.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE);
      if (StringUtils.isEmpty(localEntitlement)) {
         // TODO  Handle bad data.
         return null;
      }

      int colon = localEntitlement.indexOf(":");
      if (colon == -1) {
         log.error("Invalid format of pae-LocalEntitlement in global assignment: " + po.getObjectId());
         return null;
      }
      String localEntitlementDn = localEntitlement.substring(colon + 1);

      return localEntitlementDn;
   }

   /**
    * Deletes every record for the entitlement DN, one at a time, while collecting the pod CNs of
    * pool-side records. User-side records have no local entitlement, so they are deleted without
    * naming a pod. Each collected pod then has the DN removed from its set. The set of pod CNs
    * removes duplicates, so each pod is written at most once.
    */
   private static void deleteGlobalAssignments(ViewAPIContext apiCtx, String geDN) {
      try (DALObjectStore.DALPagedResult results = getGlobalAssignmentsForGE(apiCtx, geDN)) {
        Set<String> podSet = new HashSet<>();

        while (results.hasMore()) {
          DALPartialObject po = results.next(1).get(0);
          String podCN = getPodCn(po);
          if (!StringUtils.isEmpty(podCN)) {
            podSet.add(podCN);
          }

          po.delete();
        }

        if (!podSet.isEmpty()) {
          /*
           * Remove the global entitlement DN from each of the pod's list of entitled global entitlements.
           */
          DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());

          for (String podCN : podSet) {
            final DALPartialObject podObject = podStore.get(podCN);
            @SuppressWarnings("unchecked")
            final ChangeTrackingSet<String> activeGeDnList = (ChangeTrackingSet<String>)
                    podObject.get(PodEntityDefinition.AD_POD_GE_DN);
            // A pod is written only when its set actually contains the DN. Any failure here,
            // including a missing pod, is wrapped as an unexpected fault.
            if (null != activeGeDnList && activeGeDnList.contains(geDN)) {
              activeGeDnList.remove(geDN);
              podObject.set(PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);
              podObject.write();
            }
          }
        }
      } catch (Exception e) {
        throw FaultUtil.createUnexpectedFault(e, "Failed to read from global ldap");
      }
   }

   /**
    * Converts the id to its DN and runs the shared deletion, which also cleans the entitlement out
    * of each pod's set.
    */
   public static void deleteGlobalAssignmentsForGE(ViewAPIContext apiCtx, GlobalEntitlementIdX geIdX) {
      String geDN = GlobalAssignmentUtil.getGlobalEntitlementDNFromId(geIdX);
      deleteGlobalAssignments(apiCtx, geDN);
   }

   /**
    * Application entitlements use the same deletion, because their DN is stored in the same
    * entitlement DN attribute.
    */
   public static void deleteGlobalAssignmentsForGAE(ViewAPIContext apiCtx, GlobalApplicationEntitlementIdX gaeIdX) {
      String gaeDN = GlobalAssignmentUtil.getGlobalApplicationEntitlementDNFromId(gaeIdX);
      deleteGlobalAssignments(apiCtx, gaeDN);
    }
}
