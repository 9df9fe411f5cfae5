/*
 * Builds and caches per-query lookup tables used while producing RDS server results. Each populate
 * method loads one map through the DAL context and stores it in the query context under a private
 * key. The matching getter reads that map back by id, so within one query the populate call must
 * come before its getter. The farm summary map links each farm's name to the desktop entitled to
 * that farm and is built from two full scans. getSummaryInfo gives the same summary for a single
 * farm without scanning.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.solbevo.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RDSServerQueryUtil {
   /**
    * Holds a farm's display name and, when an entitlement points to the farm, that desktop's id
    * and display name. The desktop fields stay null otherwise.
    */
   public static class SummaryInfo {
      DesktopIdX     desktopId;
      String         farmName;
      String         desktopName;
   }

   /**
    * The keys are private, so other classes reach these maps only through the getters below.
    */
   private static final ViewAPIContext.Key<Map<FarmIdX, SummaryInfo>>                          SUMMARY_MAP_KEY = new ViewAPIContext.Key<Map<FarmIdX, SummaryInfo>>();
   private static final ViewAPIContext.Key<Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo>>  STREAM_MAP_KEY  = new ViewAPIContext.Key<Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo>>();
   private static final ViewAPIContext.Key<Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo>>   TAG_MAP_KEY  = new ViewAPIContext.Key<Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo>>();

   public static void populateSummaryInfoMap(DALQueryHandler.QueryContext context) {
      Map<FarmIdX, SummaryInfo> summaryMap = populateMap(context.getDALContext());
      context.setQueryObject(SUMMARY_MAP_KEY, summaryMap);
   }
   
   public static void populateTagInfoMap(DALQueryHandler.QueryContext context) {
      Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo> tagMap = ImageManagementTagManager.getImageManagementTagInfoMap(context.getDALContext());
      context.setQueryObject(TAG_MAP_KEY, tagMap);
   }

   public static void popolateStreamInfoMap(DALQueryHandler.QueryContext context) {
      Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo> streamMap = ImageManagementStreamManager.getImageManagementStreamInfoMap(context.getDALContext());
      context.setQueryObject(STREAM_MAP_KEY, streamMap);
   }

   /**
    * Requires populateSummaryInfoMap to have run on this context first. Returns null for a farm
    * that was not present when the map was built.
    */
   public static SummaryInfo getSummaryInfoFromQueryContext(DALQueryHandler.QueryContext context, FarmId farmId) {
      Map<FarmIdX, SummaryInfo> summaryMap = context.getQueryObject(SUMMARY_MAP_KEY);
      FarmIdX farmIdX = new FarmIdX(farmId);
      return summaryMap.get(farmIdX);
   }

   /**
    * Requires popolateStreamInfoMap to have run on this context first.
    */
   public static ImageManagementStream.ImageManagementStreamInfo getIMStreamInfoFromQueryContext(DALQueryHandler.QueryContext context,
          ImageManagementStreamId imStreamId) {
       Map<ImageManagementStreamId, ImageManagementStream.ImageManagementStreamInfo> streamMap = context.getQueryObject(STREAM_MAP_KEY);
       return streamMap.get(imStreamId);
    }
   
   /**
    * Requires populateTagInfoMap to have run on this context first.
    */
   public static ImageManagementTag.ImageManagementTagInfo getIMTagInfoFromQueryContext(DALQueryHandler.QueryContext context,
           ImageManagementTagId tagId) {
        Map<ImageManagementTagId, ImageManagementTag.ImageManagementTagInfo> tagMap = context.getQueryObject(TAG_MAP_KEY);
        return tagMap.get(tagId);
    }


   private static Map<FarmIdX, SummaryInfo> populateMap(DALContext dalContext) {
      // collect the farm names, then attach the desktop of each farm
      Map<FarmIdX, SummaryInfo> summaryMap = new HashMap<FarmIdX, SummaryInfo>();
      // Only the farm name attribute is requested, which keeps the farm scan narrow.
      Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(FarmEntityDefinition.FARMINFO_NAME);
      DALObjectStore farmObjectStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(dalContext, attrDefns);
      // try-with-resources closes the paged result even if the loop throws.
      try (DALObjectStore.DALPagedResult pagedResult = farmObjectStore.list()) {
         for (DALObjectStore.DALPartialObject farmPO : pagedResult) {
            FarmIdX farmIdX = new FarmIdX(farmPO.getObjectId());
            String farmName = farmPO.get(FarmEntityDefinition.FARMINFO_NAME);
            SummaryInfo info = new SummaryInfo();
            info.farmName = farmName;
            summaryMap.put(farmIdX, info);
         }
      }

      // The farms are loaded first so that this pass only attaches desktops to farms that exist.
      // An entitlement with an empty or null pool DN is skipped, and one whose DN resolves to a
      // farm not found above is ignored.
      DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(dalContext);
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.list()) {
         for (DALObjectStore.DALPartialObject desktopPO : pagedResult) {
            String farmDN = desktopPO.get(DesktopEntityDefinition.POOL_DN);
            if (!StringUtils.isEmpty(farmDN)) {
               // Converts the DN into the farm's object id so it matches the keys made from
               // farmPO.getObjectId().
               FarmIdX farmIdX = new FarmIdX(LocalLDAPObjectStoreFactories.FARM.getObjectId(farmDN));
               SummaryInfo info = summaryMap.get(farmIdX);
               if (info != null) {
                  // If several entitlements name the same farm, each one overwrites the previous,
                  // so the last one listed wins.
                  info.desktopId = new DesktopIdX(desktopPO.getObjectId());
                  info.desktopName = desktopPO.get(DesktopEntityDefinition.A_DISPLAY_NAME);
               } 
            }
         }
      }

      return summaryMap;
   }

   /**
    * Single-farm form of populateMap. It fetches the farm directly and asks FarmManager for its
    * desktop instead of scanning all farms and entitlements. If no desktop is associated, only
    * farmName is set.
    */
   public static SummaryInfo getSummaryInfo(DALContext dalContext, FarmIdX farmIdX) {
      SummaryInfo info = new SummaryInfo();
      Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(FarmEntityDefinition.FARMINFO_NAME);
      DALObjectStore farmObjectStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(dalContext, attrDefns);
      DALObjectStore.DALPartialObject farmPO = farmObjectStore.get(farmIdX.getInternalId());
      info.farmName = farmPO.get(FarmEntityDefinition.FARMINFO_NAME);
      DALObjectStore.DALPartialObject desktopPO = FarmManager.getAssociatedRDSDesktopPO(dalContext, farmIdX);
      if (desktopPO != null) {
         info.desktopId = new DesktopIdX(desktopPO.getObjectId());
         info.desktopName = desktopPO.get(DesktopEntityDefinition.A_DISPLAY_NAME);
      }
      
      return info;
   }
}
