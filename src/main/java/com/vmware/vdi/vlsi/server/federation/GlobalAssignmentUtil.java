/*
 * Keeps global assignment records in the global directory in step with global entitlements and
 * pods, and reads them back. Each record holds a global entitlement DN plus either a user SID or a
 * local entitlement value of the form "podCN:poolOrApplicationDN". Each pod entry separately keeps
 * a set of the global entitlement DNs active on it. The pod-related writers change both the
 * assignment records and that pod set. The readers find records by the local pod GUID prefix, by
 * exact local entitlement value, by member SID or by entitlement DN, and split the stored value
 * with the colon helpers near the end.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the only field is the logger, so each call works solely from the
 * context it is passed.
 */
public class GlobalAssignmentUtil {
	private static final Logger log = Logger.getLogger(GlobalAssignmentUtil.class);
	/**
	 * Wraps the single pod in a one-element array so both overloads share one deletion path; a
	 * null podId still gives a one-element array, so it reaches the PodIdX conversion instead of
	 * the empty-input return.
	 */
	public static void clearUserAssignedPods(
         final ViewAPIContext ctx,
         final PodId podId
   ) {
	  final PodId[] podIds = new PodId[] { podId };
      clearUserAssignedPods(ctx, podIds);
   }
   /**
    * Deletes every user-pod assignment entry whose pod DN matches one of the given pods. A null or
    * empty array returns before the context is checked, so a null context is rejected only when
    * there is work to do.
    */
   public static void clearUserAssignedPods(
         final ViewAPIContext ctx,
         final PodId[] podIds
   ) {
      if (podIds == null || podIds.length == 0) {
         return;
      }

      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext is null.");
      }

      final DALObjectStore upaObjStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      
      AttrFilter finalFilter = null;
      
      // One pod gets a plain equality filter; several pods get an OR of equalities, e.g. pods A
      // and B give Or(Equals(dnA), Equals(dnB)), so all matching entries come back in one search.
      if (podIds.length == 1) {
    	  String podCn = new PodIdX(podIds[0]).getInternalId();
    	  // Assignment entries store the pod's full DN, not its CN, so the internal id must be
    	  // turned into a DN before it can be compared.
    	  String podDn = GlobalLDAPObjectStoreFactories.POD.getDN(podCn);
    	  finalFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.AD_PA_POD_DN, podDn);
      }
      else {
    	  List<AttrFilter> podCnFilterList = new ArrayList<AttrFilter>();
	      for (PodId podId : podIds) {
	    	  String podCn = new PodIdX(podId).getInternalId();
	    	  String podDn = GlobalLDAPObjectStoreFactories.POD.getDN(podCn);
	    	  podCnFilterList.add(AttrFilter.Equals(GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.AD_PA_POD_DN, podDn));
	      }
	      finalFilter = AttrFilter.Or(podCnFilterList);
      }
      
      // delete all user pod assignments of the given pods
      try (final DALObjectStore.DALPagedResult result = upaObjStore.filter(finalFilter)) {
         while (result.hasMore()) {
            // Reads in pages of up to 2000 and deletes each entry as it goes; the loop ends once
            // the paged result reports nothing more.
            List<DALObjectStore.DALPartialObject> objs = result.next(2000);
            for (DALObjectStore.DALPartialObject obj : objs) {
               obj.delete();
            }
         }
      }
   }
   
   /**
    * Creates a pool-backed assignment under a fresh random UUID, then records geDN in the local
    * pod's active entitlement set. The assignment is created before the pod is looked up, so a
    * missing pod raises the not-found fault after the new record already exists.
    */
   public static void createGlobalAssignmentForGeAndPool(DALContext dalCtx, String geDN, String poolApplicationDN, String localPodCN) {
	   DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(dalCtx);
	   DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);

	   String uuid = UUID.randomUUID().toString();
	   DALObjectStore.DALPartialObject po = gaStore.createPartialObject(uuid);
	   po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
	   // The local entitlement is stored as "podCN:DN", e.g. pod "p1" and pool DN "cn=pool1,ou=x"
	   // give "p1:cn=pool1,ou=x"; getPodCn and getLocalEntitlementDn later split it at the first
	   // colon.
	   po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, localPodCN + ":" + poolApplicationDN);
	   po.create();
	   
	   // Update the pod entry
	     DALObjectStore.DALPartialObject podObject = null;
	     try {
	            podObject = podStore.get(localPodCN);
	     } catch (ObjectNotFound e) {
	            throw FaultUtil.createEntityNotFound(new PodIdX(localPodCN), "Local pod was not found");
	     }
	    
	     ChangeTrackingSet<String> activeGeDnList = podObject.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN);
	     if(activeGeDnList != null ) {
	    	 // When the set already holds geDN nothing is written, so repeated calls do not
	    	 // rewrite the pod entry.
	    	 if (activeGeDnList.contains(geDN)) {
	    		 // pod is already associated with geDN
	    		 return;
	    	 } else {
		    	 activeGeDnList.add(geDN);
	    	 }
	     } else {
	    	 activeGeDnList = new HashChangeTrackingSet<String>();
	    	 activeGeDnList.add(geDN);
	     }
	     
	     // The write is made from a new partial object for the same pod, on which only the
	     // entitlement set has been set, instead of the object just read.
	     podObject = podStore.createPartialObject(localPodCN);
	     podObject.set(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);
	     podObject.write();
   }
   
   /**
    * Creates a user-backed assignment under a random UUID that holds only the entitlement DN and
    * the user SID; no local entitlement value is set and no pod entry is touched.
    */
   public static void createGlobalAssignmentForGeAndUser(DALContext dalCtx, String geDN, String userSid) {
	   DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
	   
	   // create global assignment object
	   String uuid = UUID.randomUUID().toString();
	   DALObjectStore.DALPartialObject po = gaStore.createPartialObject(uuid);
	   po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
	   po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER, userSid);
	   po.create();
   }
   
   /**
    * Repoints or removes an existing pool assignment po and brings the pod's active entitlement
    * set in line. foundAnotherPool must say whether another pool of this pod still uses
    * existingGEDN; when it is true the old entitlement stays in the pod set, because that other
    * assignment still needs it.
    */
   public static void modifyGlobalAssignmentForGeAndPool(DALContext dalCtx, String geDN, String localPodCN, String existingGEDN,
		   DALPartialObject po, boolean foundAnotherPool) {
	   DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(dalCtx);
	   DALObjectStore.DALPartialObject podObject = null;
	   try {
		   podObject = podStore.get(localPodCN);
	   } catch (ObjectNotFound e) {
		   throw FaultUtil.createEntityNotFound(new PodIdX(localPodCN), "Local pod was not found");
	   }

	   ChangeTrackingSet<String> activeGeDnList = podObject.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN);
	   // The pod object read above only supplies the current set; any later write goes through
	   // this fresh partial object for the same CN.
	   podObject = podStore.createPartialObject(localPodCN);
	   // A null geDN means the pool leaves its entitlement, so the assignment is deleted outright
	   // rather than cleared.
	   if ( geDN == null ) {
		   // This is cleanup for pool no longer in any global entitlement
		   // delete po
		   po.delete();
		   if (activeGeDnList != null
				   && !foundAnotherPool
				   && activeGeDnList.contains(existingGEDN)) {
			   // existing pool is not in any global entitlement active for this pod
			   // update pod to remove this global entitlement
			   activeGeDnList.remove(existingGEDN);
			   podObject.set(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);
			   podObject.write();
		   }
	   } else {
		   // Modify PO to update to current gedn 
		   po.set(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
		   po.write();
		   
		   // Update the pod entry
		   boolean write = false;
		   // write records whether the set changed; e.g. if the old entitlement is kept because
		   // another pool uses it and the new one is already listed, the pod write is skipped.
		   if(activeGeDnList != null ) {
			   if (!foundAnotherPool && activeGeDnList.contains(existingGEDN)) {
				   activeGeDnList.remove(existingGEDN);
				   write=true;
			   }

			   if(!activeGeDnList.contains(geDN)) {
				   activeGeDnList.add(geDN);
				   write=true;
			   }
		   } else {
			   activeGeDnList = new HashChangeTrackingSet<String>();
			   activeGeDnList.add(geDN);
			   write = true;
		   }

		   if(write) {
			   podObject.set(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);
			   podObject.write();
		   }
	   }
   }
   
   /**
    * Builds the DN from the internal id alone; nothing here checks that the entry exists.
    */
   public static String getGlobalEntitlementDNFromId(GlobalEntitlementIdX geIdX) {
	   return GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(geIdX.getInternalId());
   }
   
   public static String getGlobalApplicationEntitlementDNFromId(GlobalApplicationEntitlementIdX gaeIdX) {
	   return GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeIdX.getInternalId());
   }
   
   /**
    * Fetches the entitlement only to learn whether it exists; ObjectNotFound becomes an
    * entity-not-found fault carrying the id, and the fetched object is discarded.
    */
   public static void enforceGlobalEntitlementExists(DALContext ctx, GlobalEntitlementIdX geIdX) {
		try {
		   DALObjectStore geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx);
	       geStore.get(geIdX.getInternalId());
	   } catch (ObjectNotFound e) {
	       throw FaultUtil.createEntityNotFound(
	             geIdX,
	             "Cannot resolve to a GlobalEntitlement with GlobalEntitlementId: %s",
	             geIdX.getId());
	   }
	}
   
   /**
    * Same existence check as for desktop entitlements, made against the application entitlement
    * store.
    */
   public static void enforceGlobalApplicationEntitlementExists(DALContext ctx, GlobalApplicationEntitlementIdX gaeIdX) {
		try {
		   DALObjectStore geStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx);
	       geStore.get(gaeIdX.getInternalId());
	   } catch (ObjectNotFound e) {
	       throw FaultUtil.createEntityNotFound(
	             gaeIdX,
	             "Cannot resolve to a GlobalApplicationEntitlement with GlobalApplicationEntitlementId: %s",
	             gaeIdX.getId());
	   }
	}
   
    /*
     * Cleans up Global Assignments which are referring to the pod
     *  and the corresponding tracking info in pod 
     */
    public static final void cleanUpGlobalAssignmentForPod(PodId podId, ViewAPIContext ctx) {
        // Both arguments are checked before any store is opened; matching below is by prefix of
        // the local entitlement value, which begins with the pod CN.
        if (podId == null) {
            throw new IllegalArgumentException("PodId is required.");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("ViewAPIContext is required.");
        }

        DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx.getDALContext());
        
        String podCn = new PodIdX(podId).getInternalId();
        AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);
        try (final DALObjectStore.DALPagedResult result = gaStore.filter(filter)) {
            // The pod entry is read only when at least one assignment refers to the pod; the get
            // here is not wrapped, so a missing pod lets ObjectNotFound leave this method.
            if (result.hasMore()) {
                DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
                DALObjectStore.DALPartialObject podObject = null;
                podObject = podStore.get(podCn);
                
                ChangeTrackingSet<String> activeGeDnList = podObject.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN);
                if (activeGeDnList != null && !activeGeDnList.isEmpty()) {
                    // The whole set is cleared rather than edited, since every assignment of this
                    // pod is about to be deleted; an absent or empty set is left alone so no
                    // needless write is made.
                    podObject.set(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN, null);
                    podObject.write();
                }
                
                // delete the Global Assignments for the given pod
                while (result.hasMore()) {
                    // Deletes in pages of 100 until the result is exhausted.
                    List<DALObjectStore.DALPartialObject> localEntObjs = result.next(100);
                    for ( DALObjectStore.DALPartialObject obj : localEntObjs) {
                        obj.delete();
                    }
                }
            }
        }
        
    }
    
   /**
    * Maps each local pool named by this pod's assignments to the CN of its global entitlement.
    * Records without a usable local entitlement are skipped; if two records name the same pool,
    * the later one in the iteration replaces the earlier in the map.
    */
   public static Map<DesktopIdX, GlobalEntitlementIdX> getLocalDesktopToGeMap(DALContext ctx) {
	   Map<DesktopIdX, GlobalEntitlementIdX> retVal = new HashMap<DesktopIdX, GlobalEntitlementIdX>();
	   DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx);
	      
	   String podCn = FederationUtil.getLMVLocalPodGuid();
	   // The local pod GUID is the prefix of the "podCN:DN" value, so this finds only assignments
	   // made for this pod.
	   AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);
	   try (DALPagedResult result = gaStore.filter(filter)) {
	       for (DALPartialObject obj : result) {
	    	   String localPoolDn = getLocalEntitlementDn(obj);
	    	   String geDn = getGeDn(obj);
	    	   if (!StringUtils.isEmpty(localPoolDn)) {
	    		   DesktopIdX desktopIdX = new DesktopIdX(FederationUtil.getCnFromDn(localPoolDn));
	    		   GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(FederationUtil.getCnFromDn(geDn));
	    		   retVal.put(desktopIdX, geIdX);
	    	   }
	       }
	  }
	   
	   return retVal;
   }
   
   /**
    * Returns the local pools whose assignments point at geId. The entitlement id is built for
    * every record, even ones later skipped, and ids are compared ignoring case, so "GE1" and "ge1"
    * match.
    */
   public static List<DesktopId> getLocalDesktopsForGE(DALContext ctx, GlobalEntitlementId geId) {
	   List<DesktopId> desktops = new ArrayList<DesktopId>();
	   DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx);
	      
	   String podCn = FederationUtil.getLMVLocalPodGuid();
	   AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);
	   try (DALPagedResult result = gaStore.filter(filter)) {
	       for (DALPartialObject obj : result) {
	    	   String localPoolDn = getLocalEntitlementDn(obj);
	    	   String geDn = getGeDn(obj);
	    	   GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(FederationUtil.getCnFromDn(geDn));
	    	   if (!StringUtils.isEmpty(localPoolDn)
	    			   && geId.getId().equalsIgnoreCase(geIdX.getId())) {
	    		   DesktopIdX desktopIdX = new DesktopIdX(FederationUtil.getCnFromDn(localPoolDn));
	    		   desktops.add(desktopIdX);
	    	   }
	       }
	  }
	   return desktops;
   }
   
   /**
    * Same walk as getLocalDesktopToGeMap, but wraps each pool DN's CN as an application id and the
    * entitlement CN as an application entitlement id.
    */
   public static Map<ApplicationIdX, GlobalApplicationEntitlementIdX> getLocalApplicationToGaeMap(DALContext ctx) {
	   Map<ApplicationIdX, GlobalApplicationEntitlementIdX> retVal = new HashMap<ApplicationIdX, GlobalApplicationEntitlementIdX>();
	   DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(ctx);
	      
	   String podCn = FederationUtil.getLMVLocalPodGuid();
	   AttrFilter filter = AttrFilter.StartsWith(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE, podCn);
	   try (DALPagedResult result = gaStore.filter(filter)) {
	       for (DALPartialObject obj : result) {
	    	   String localPoolDn = getLocalEntitlementDn(obj);
	    	   String gaeDn = getGeDn(obj);
	    	   if (!StringUtils.isEmpty(localPoolDn)) {
	    		   ApplicationIdX applicationIdX = new ApplicationIdX(FederationUtil.getCnFromDn(localPoolDn));
	    		   GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(FederationUtil.getCnFromDn(gaeDn));
	    		   retVal.put(applicationIdX, gaeIdX);
	    	   }
	       }
	  }
	   
	   return retVal;
   }
   
   /**
    * Finds the assignment for this pod and the given pool or application DN, compared ignoring
    * case, or returns null when there is none.
    */
   public static DALPartialObject getGlobalAssignmentPOForOUApplicationDN(DALContext dalCtx, String poolApplicationDN){
       DALPartialObject retVal = null;
       
       DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
       String localPodCN = FederationUtil.getLMVLocalPodGuid();

       AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(
             GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE,
             localPodCN +":"+poolApplicationDN);

        DALPagedResultControls controls = new DALPagedResultControls();
        // A limit of 2 is enough to detect a duplicate without reading further: the first result
        // is returned, and a second one only triggers the error log.
        controls.setLimit(2);
        try (final DALPagedResult results = gaStore.filter(idFilter, controls)) {
           if (!results.hasMore()) {
              return null;
           }
           retVal = results.next(1).get(0);
           if (results.hasMore()) {
              log.error("More than one GE refers to pool: "+poolApplicationDN);
           }
        }
        return retVal;
   }
   
/**
 * Collects every assignment of userSid whose entitlement DN has the CN geCn, fetching one record
 * per page; the CN comparison is case-sensitive and no match gives an empty list.
 */
public static List<DALObjectStore.DALPartialObject> getGlobalAssignmentForGeAndUser(ViewAPIContext apiCtx, String geCn, String userSid) {
		List<DALObjectStore.DALPartialObject> retVals = new ArrayList<DALObjectStore.DALPartialObject>();
		try (DALPagedResult globalAssignments = getGlobalAssignmentsForUser(apiCtx, userSid)) {
			while (globalAssignments.hasMore()) {
				DALObjectStore.DALPartialObject globalAssignment = globalAssignments.next(1).get(0);
				String curGeDn = getGeDn(globalAssignment);
				if (geCn.equals(LDAPObjectStoreFactories.getCommonName(curGeDn))) {
					retVals.add(globalAssignment);
				}
			}
		}
		return retVals;
	}
	
   
   		/* Update the global assignment with the given geDn.
   		 * If the given geDN is null, it will remove the attribute and delete the po
   		 */
	   public static void updateGlobalAssignmentLdapAttributeForGeAndPool(DALContext dalCtx, String poolApplicationDN, String geDN) {
	       // No assignment and a null geDN does nothing; no assignment and a geDN creates one; an
	       // assignment with the same DN, ignoring case, does nothing; otherwise it is repointed
	       // or, for a null geDN, deleted. A null geDN never equals the stored DN, so it always
	       // reaches the modify step.
	       DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(dalCtx);
	       String localPodCN = FederationUtil.getLMVLocalPodGuid();
	       
	       DALPartialObject globalAssignment = getGlobalAssignmentPOForOUApplicationDN(dalCtx, poolApplicationDN);
	       if (globalAssignment == null) {
	    	   if (geDN == null) {
	    		   // Nothing to do
	    		   return;
	    	   }
	    	   createGlobalAssignmentForGeAndPool(dalCtx, geDN, poolApplicationDN, localPodCN);
	       } else {
	    	   String existingGEDN = getGeDn(globalAssignment);
	    	   String uuid = globalAssignment.getObjectId();
	    	   if (existingGEDN.equalsIgnoreCase(geDN)) {
	    		   // Nothing to do
	    		   return;
	    	   }
	    	   // Decides whether the pod keeps existingGEDN: it does if another assignment of that
	    	   // entitlement, for a different pool, sits on this pod. Example: pools P and Q on
	    	   // pod A are both in GE1; moving P to GE2 finds Q, so pod A keeps GE1 and gains GE2.
	    	   boolean foundAnother = false;
	    	   // See if another assignment exists with the existingGEDN in this pod
	    	   // Search all assignments of this GE but mark found
	    	   // Go through assignments and see if this pod is found in any LE
	    	   // Update pod
	    	   AttrFilter geFilter = AttrFilter.Equals(
	    	             GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN,
	    	             existingGEDN);
	    	   // The count avoids opening a paged search when the old entitlement has no
	    	   // assignments at all.
	    	   if (gaStore.countWithFilter(geFilter) > 0) {
	    		   try (final DALPagedResult assignments = gaStore.filter(geFilter)) {
	    			   // Pages hold one record each, and the loop stops at the first record that
	    			   // counts as another pool.
	    			   while (assignments.hasMore() && !foundAnother) {
	    				   List<DALObjectStore.DALPartialObject> gaList = assignments.next(1);
	    				   for (DALPartialObject ga : gaList) {
	    					   String localEntitlement = ga.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE);
	    					   // The pod test is a substring check on the stored value, so it
	    					   // matches the local pod CN anywhere in it, not only as the prefix.
	    					   if (localEntitlement != null
	    							   && !localEntitlement.equalsIgnoreCase(localPodCN + ":" + poolApplicationDN)
	    							   && localEntitlement.contains(localPodCN)) {
	    						   foundAnother = true;
	    						   break;
	    					   }
	    				   }
	    			   }
	    		   }
	    	   }
		   	   // A new partial object with the found id is passed on, so the modify step writes or
		   	   // deletes by id without reusing the searched object.
		   	   DALObjectStore.DALPartialObject po = gaStore.createPartialObject(uuid);
		   	   GlobalAssignmentUtil.modifyGlobalAssignmentForGeAndPool(dalCtx, geDN, localPodCN, existingGEDN, po, foundAnother);
	       }
	   }

	   /**
	    * Turns a server group CN into a local desktop entitlement DN and returns the internal id
	    * of its global entitlement, or null when no assignment names it.
	    */
	   public static String getGeCnForServerGroupCn(final DALContext dalCtx, final String serverGroupCn) {
		   String serverGroupDn = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(serverGroupCn);
		   GlobalEntitlementIdX geIdX = getGlobalEntitlementIdForPool(dalCtx, serverGroupDn);
		   if ( geIdX != null) {
			   return geIdX.getInternalId();
		   }
		   return null;
	   }
	   
	   /**
	    * Unlike enforceGlobalEntitlementExists, a missing entitlement is not turned into a fault
	    * here; whatever the store's get throws reaches the caller.
	    */
	   public static DALPartialObject getGlobalEntitlementPO(final DALContext dalCtx, GlobalEntitlementIdX geIdX) {
		   DALObjectStore geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(dalCtx);
		   DALPartialObject gePo = geStore.get(geIdX.getInternalId());
		   return gePo;
	   }
	   
	   public static DALPartialObject getGlobalApplicationEntitlementPO(final DALContext dalCtx, GlobalApplicationEntitlementIdX gaeIdX) {
		   DALObjectStore gaeStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(dalCtx);
		   DALPartialObject gaePo = gaeStore.get(gaeIdX.getInternalId());
		   return gaePo;
	   }
	   
	   /**
	    * This and the accessors below reject a null object with an unexpected fault and otherwise
	    * return the stored attribute as read.
	    */
	   public static boolean isGlobalEntitlementForDedicatedDesktop(DALPartialObject gePo) {
		   if(gePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
		   }
		   return gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DEDICATED);
	   }
	   
	   public static Set<String> getGlobalEntitlementDisplayProtocols(DALPartialObject gePo) {
		   if(gePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
		   }
		   return gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_SUPPORTED_PROTOCOLS);
	   }
	   
	   public static String getGlobalEntitlementDefaultDisplayProtocol(DALPartialObject gePo) {
		   if(gePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
		   }
		   return gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DEFAULT_PROTOCOL);
	   }
	   
	   public static Set<String> getGlobalApplicationEntitlementDisplayProtocols(DALPartialObject gaePo) {
		   if(gaePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalApplicationEntitlement object is null.");
		   }
		   return gaePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_SUPPORTED_PROTOCOLS);
	   }
	   
	   public static boolean getGlobalEntitlementProtocolOverrideAllow(DALPartialObject gePo) {
		   if(gePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
		   }
		   return gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_PROTOCOL_ORIDE_ALLOWED);
	   } 
	   
	   public static boolean getGlobalApplicationEntitlementProtocolOverrideAllow(DALPartialObject gaePo) {
		   if(gaePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalApplicationEntitlement object is null.");
		   }
		   return gaePo.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_PROTOCOL_ORIDE_ALLOWED);
	   }
	   
	   public static boolean getGlobalEntitlementMachineResetAllow(DALPartialObject gePo) {
		   if(gePo == null) {
			   throw FaultUtil.createUnexpectedFault("GlobalEntitlement object is null.");
		   }
		   return gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_RESET_ALLOWED);
	   }
	   
	   /**
	    * Returns null when no assignment names the DN, otherwise wraps the entitlement CN.
	    */
	   public static GlobalEntitlementIdX getGlobalEntitlementIdForPool(final DALContext dalCtx, final String localDesktopDN) {
		   String geCN = getGlobalEntitlementCN(dalCtx, localDesktopDN);
		   GlobalEntitlementIdX geId = geCN == null ? null : new GlobalEntitlementIdX(geCN);
		   return geId;
	   }
	   
	   public static GlobalApplicationEntitlementIdX getGlobalApplicationEntitlementIdForApplication(final DALContext dalCtx, final String localApplicationDN) {
		   String gaeCN = getGlobalEntitlementCN(dalCtx, localApplicationDN);
		   GlobalApplicationEntitlementIdX gaeId = gaeCN == null ? null : new GlobalApplicationEntitlementIdX(gaeCN);
		   return gaeId;
	   }
	   
	   /**
	    * Serves both desktop and application lookups: the same local-pod assignment search is
	    * used, and the CN of that assignment's entitlement DN is returned.
	    */
	   private static String getGlobalEntitlementCN(final DALContext ctx, final String ouApplicationDN) {
		    DALPartialObject globalAssignment = getGlobalAssignmentPOForOUApplicationDN(ctx, ouApplicationDN);
		    if (globalAssignment == null) {
		    	return null;
		    }
		    String geDN = getGeDn(globalAssignment);
		    String geCN = FederationUtil.getCnFromDn(geDN);
		    return geCN;
	   }
	   
	   /**
	    * Returns an open paged result that the caller must close; a failure while opening the
	    * search is rethrown as an unexpected fault, and the DN match ignores case.
	    */
	   public static DALPagedResult getGlobalAssignmentsForGE(ViewAPIContext apiCtx, String geDN) {
		   try {
			   	DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());

			   	AttrFilter idFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDN);
			   	DALPagedResult results = gaStore.filter(idFilter);
			   	return results;
		   } catch (Exception e) {
			   throw FaultUtil.createUnexpectedFault(e, "Failed to read from global ldap");
		   }
	   }
	   
	   /**
	    * Exact match on the member SID; the returned paged result is open and must be closed by
	    * the caller, as getGlobalAssignmentForGeAndUser does with try-with-resources.
	    */
	   public static DALPagedResult getGlobalAssignmentsForUser(ViewAPIContext apiCtx, String userSid) {
		   	DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.GA_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());
		   	
		   	AttrFilter idFilter = AttrFilter.Equals(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER, userSid);
		   	DALPagedResult results = gaStore.filter(idFilter);
		   	return results;
	   }
	   
	   // Extract GE DN
	   public static String getGeDn(DALPartialObject po) {
		   // A missing DN is logged but still returned as null or empty, so callers must cope with
		   // it.
		   String geDn = po.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN);

		   if(StringUtils.isEmpty(geDn)) {
				log.error("Global entitlement dn must be present in global assignment: " + po.getObjectId());
		   }
		   return geDn;
	   }
	   
	   // Extract SID
	   public static String getMember(DALPartialObject po) {
		   // Returns null for pool-backed assignments, which are created without a member.
		   String entitledUserSid = po.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER);
		   return entitledUserSid;
	   }
	   
	   
	   // Extract POD CN
	   public static String getPodCn(DALPartialObject po) {
		   // Returns the part before the first colon, e.g. "p1:cn=pool1,ou=x" gives "p1"; an empty
		   // value gives null, and a value without a colon gives null and is logged.
		   String localEntitlement = po.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE);
		   if (StringUtils.isEmpty(localEntitlement)) {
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
	   
	   // Extract Pool Entitlement Dn
	   public static String getLocalEntitlementDn(DALPartialObject po) {
		   // Returns everything after the first colon, so colons inside the DN survive:
		   // "p1:cn=a:b" gives "cn=a:b"; empty or colon-free values give null as in getPodCn.
		   String localEntitlement = po.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_LE);
		   if (StringUtils.isEmpty(localEntitlement)) {
			   return null;
		   }
		   int colon = localEntitlement.indexOf(":");
		   if (colon == -1) {
				log.error("Invalid format of pae-LocalEntitlement in global assignment: " + po.getObjectId());
			    return null;
		   }
		   String localEntitlementDn = localEntitlement.substring(colon+1);
		   return localEntitlementDn;
	   }
	   
	   /**
	    * Deletes every assignment of the given entitlement DN one record at a time, gathering
	    * distinct pod CNs on the way, then removes the DN from each of those pods' active sets.
	    * User-backed records yield no pod CN and add nothing to the set. Any failure, including a
	    * missing pod, surfaces as an unexpected fault.
	    */
	   private static void deleteGlobalAssignments(ViewAPIContext apiCtx, String geDN) {
			try (DALPagedResult results = GlobalAssignmentUtil.getGlobalAssignmentsForGE(apiCtx, geDN)) {

				Set<String> podSet = new HashSet<String>();
				while (results.hasMore()) {
					DALPartialObject po = results.next(1).get(0);
					String podCN = GlobalAssignmentUtil.getPodCn(po);
					if (!StringUtils.isEmpty(podCN)) {
						podSet.add(podCN);
					}
					po.delete();
				}
				if ( !podSet.isEmpty()) {
					// delete old tracking info from the associated Pods
					DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(apiCtx.getDALContext());
					for (String podCN : podSet) {
						// Update the pod entry
						DALObjectStore.DALPartialObject podObject = podStore.get(podCN);
						ChangeTrackingSet<String> activeGeDnList = podObject.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN);
						// Pods whose set lacks the DN are not rewritten.
						if (activeGeDnList != null && activeGeDnList.contains(geDN)) {
							activeGeDnList.remove(geDN);
							
							podObject.set(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_GE_DN, activeGeDnList);
							podObject.write();
						}

					}
				}
			} catch (Exception e) {
				throw FaultUtil.createUnexpectedFault(e, "Failed to read from global ldap");
			}
	   }
	   
	   /**
	    * Resolves the entitlement id to its DN, then removes its assignments and the matching pod
	    * tracking.
	    */
	   public static void deleteGlobalAssignmentsForGE(ViewAPIContext apiCtx, GlobalEntitlementIdX geIdX) {
		   String geDN = GlobalAssignmentUtil.getGlobalEntitlementDNFromId(geIdX);
		   deleteGlobalAssignments(apiCtx, geDN);
	   }
	   
	   /**
	    * Application entitlements share the same assignment records and pod sets, so only the DN
	    * lookup differs.
	    */
	   public static void deleteGlobalAssignmentsForGAE(ViewAPIContext apiCtx, GlobalApplicationEntitlementIdX gaeIdX) {
		   String gaeDN = GlobalAssignmentUtil.getGlobalApplicationEntitlementDNFromId(gaeIdX);
		   deleteGlobalAssignments(apiCtx, gaeDN);
	   }
	   
}
