/*
 * Builds per-query lookup tables and stores them in the query context: farm id to a SummaryInfo
 * with the farm's name and its RDS desktop, image stream id to stream info, and image tag id to
 * tag info. Each populate method writes its map under a private static key, and the matching
 * getter reads it back with the same key. A getter therefore works only after its populate method
 * has run on the same context. getSummaryInfo answers for a single farm by reading the stores
 * directly, with no context.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RDSServerQueryUtil {

   /**
    * desktopId and desktopName stay null when no desktop is tied to the farm.
    */
   public static class SummaryInfo {
      DesktopIdX desktopId;
      String farmName;
      String desktopName;
   }

   /**
    * Key instances are private, so only this class's populate and get methods can reach these maps
    * in the context.
    */
   private static final ViewAPIContext.Key<Map<FarmIdX, SummaryInfo>> SUMMARY_MAP_KEY =
      new ViewAPIContext.Key<Map<FarmIdX, SummaryInfo>>();

   private static final ViewAPIContext.Key<Map<ImageManagementStreamId,
                                               ImageManagementStream.ImageManagementStreamInfo>> STREAM_MAP_KEY =
      new ViewAPIContext.Key<Map<ImageManagementStreamId,
                                 ImageManagementStream.ImageManagementStreamInfo>>();

   private static final ViewAPIContext.Key<Map<ImageManagementTagId,
                                               ImageManagementTag.ImageManagementTagInfo>> TAG_MAP_KEY =
      new ViewAPIContext.Key<Map<ImageManagementTagId,
                                 ImageManagementTag.ImageManagementTagInfo>>();


   public static void populateSummaryInfoMap(DALQueryHandler.QueryContext context) {
      // Reads all farms and all entitlement entries once, so each later lookup is a map access.
      Map<FarmIdX, SummaryInfo> summaryMap = populateMap(context.getDALContext());
      context.setQueryObject(SUMMARY_MAP_KEY, summaryMap);
   }

   public static void populateTagInfoMap(DALQueryHandler.QueryContext context) {
      Map<ImageManagementTagId,
          ImageManagementTag.ImageManagementTagInfo> tagMap =
          ImageManagementTagManager.getImageManagementTagInfoMap(context.getDALContext());
      context.setQueryObject(TAG_MAP_KEY, tagMap);
   }

   public static void popolateStreamInfoMap(DALQueryHandler.QueryContext context) {
      Map<ImageManagementStreamId,
          ImageManagementStream.ImageManagementStreamInfo> streamMap =
          ImageManagementStreamManager.getImageManagementStreamInfoMap(context.getDALContext());
      context.setQueryObject(STREAM_MAP_KEY, streamMap);
   }

   public static SummaryInfo getSummaryInfoFromQueryContext(DALQueryHandler.QueryContext context, FarmId farmId) {
      Map<FarmIdX, SummaryInfo> summaryMap = context.getQueryObject(SUMMARY_MAP_KEY);
      // The raw FarmId is wrapped to match the FarmIdX keys built in populateMap; an unknown farm
      // yields null.
      FarmIdX farmIdX = new FarmIdX(farmId);
      return summaryMap.get(farmIdX);
   }

   public static ImageManagementStream.ImageManagementStreamInfo
                 getIMStreamInfoFromQueryContext(DALQueryHandler.QueryContext context,
                                                 ImageManagementStreamId imStreamId) {
       Map<ImageManagementStreamId,
           ImageManagementStream.ImageManagementStreamInfo> streamMap =
           context.getQueryObject(STREAM_MAP_KEY);
       // Returns null when the stream id is not in the map.
       return streamMap.get(imStreamId);
   }

   public static ImageManagementTag.ImageManagementTagInfo
                 getIMTagInfoFromQueryContext(DALQueryHandler.QueryContext context,
                                              ImageManagementTagId tagId) {
       Map<ImageManagementTagId,
           ImageManagementTag.ImageManagementTagInfo> tagMap =
           context.getQueryObject(TAG_MAP_KEY);
       // Returns null when the tag id is not in the map.
       return tagMap.get(tagId);
   }

   private static Map<FarmIdX, SummaryInfo> populateMap(DALContext dalContext) {
      Map<FarmIdX, SummaryInfo> summaryMap = new HashMap<>();

      // Load all farms
      {
         // Only the farm name attribute is requested, which is all the summary needs.
         Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(FarmEntityDefinition.FARMINFO_NAME);
         DALObjectStore farmObjectStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(dalContext, attrDefns);
         try (DALObjectStore.DALPagedResult pagedResult = farmObjectStore.list()) {
            for (DALObjectStore.DALPartialObject farmPO: pagedResult) {
               FarmIdX farmIdX = new FarmIdX(farmPO.getObjectId());
               String farmName = farmPO.get(FarmEntityDefinition.FARMINFO_NAME);
               SummaryInfo info = new SummaryInfo();
               info.farmName = farmName;
               // Every farm gets an entry here, so a farm without a desktop still has a name in
               // the map.
               summaryMap.put(farmIdX, info);
            }
         }
      }

      // Join all RDS desktops to farm ids
      DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(dalContext);
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.list()) {
         for (DALObjectStore.DALPartialObject desktopPO: pagedResult) {
            String farmDN = desktopPO.get(DesktopEntityDefinition.POOL_DN);
            // Desktops with no pool DN are not farm-based and are skipped.
            if (!StringUtils.isEmpty(farmDN)) {
               // The farm DN is turned into a farm object id so it matches the keys from the first
               // pass.
               FarmIdX farmIdX = new FarmIdX(LocalLDAPObjectStoreFactories.FARM.getObjectId(farmDN));
               SummaryInfo info = summaryMap.get(farmIdX);
               // Desktops that point at a farm missing from the first pass are ignored, and if two
               // desktops name the same farm, the one listed last wins.
               if (info != null) {
                  info.desktopId = new DesktopIdX(desktopPO.getObjectId());
                  info.desktopName = desktopPO.get(DesktopEntityDefinition.A_DISPLAY_NAME);
               }
            }
         }
      }

      return summaryMap;
   }

   /**
    * Single-farm form of the two-pass join in populateMap, for callers with no query context.
    */
   public static SummaryInfo getSummaryInfo(DALContext dalContext, FarmIdX farmIdX) {
      SummaryInfo info = new SummaryInfo();

      // Load farm
      Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(FarmEntityDefinition.FARMINFO_NAME);
      DALObjectStore farmObjectStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(dalContext, attrDefns);
      // The farm is fetched by its internal id with only the name attribute loaded.
      DALObjectStore.DALPartialObject farmPO = farmObjectStore.get(farmIdX.getInternalId());
      info.farmName = farmPO.get(FarmEntityDefinition.FARMINFO_NAME);

      // Load associated RDS Desktop if any
      DALObjectStore.DALPartialObject desktopPO = FarmManager.getAssociatedRDSDesktopPO(dalContext, farmIdX);

      // With no associated desktop, only farmName is set on the result.
      if (desktopPO != null) {
         info.desktopId = new DesktopIdX(desktopPO.getObjectId());
         info.desktopName = desktopPO.get(DesktopEntityDefinition.A_DISPLAY_NAME);
      }

      return info;
   }
}
