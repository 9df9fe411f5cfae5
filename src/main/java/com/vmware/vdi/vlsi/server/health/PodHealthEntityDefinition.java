/*
 * Declares the DAL attribute and entity definitions that read pod endpoint health and pod
 * round-trip time out of the tracker named LmvHealth. Raw tracker attributes are first read as
 * strings or longs, then chained through transforms into API fields: the endpoint tracker id
 * becomes an internal id and then a PodEndpointId, and the state string goes through a lookup map.
 * Both entity definitions sit on the same tracker. Static initialisers then link endpoint health
 * to the pod endpoint entity through the internal id, and to the round-trip-time definition
 * through the pod cn. Java runs static fields and static blocks in textual order, so each map
 * entry and link is added only after the fields it uses exist.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.PodMonitor;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.tracker.TrackerAttrDefn;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.linkedmode.ILinkedModeUtils;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.cname.vdi.federation.PodEndpointCName;
import com.vmware.vdi.vlsi.cname.vdi.health.PodHealthCName;
import com.vmware.vdi.vlsi.server.entity.PodEndpointIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;

public class PodHealthEntityDefinition {

   public static final PodEndpointCName.PodEndpointInfoCName PodEnpointInfoCN = new PodEndpointCName.PodEndpointInfoCName();
   public static final PodHealthCName.PodEndpointHealthDataCName PodEndpointHealthCN = new PodHealthCName.PodEndpointHealthDataCName();

   /**
    * Both POD_ENDPOINT_HEALTH_DEF and POD_RTT_DEF open their store on this same tracker name.
    */
   public static final String POD_HEALTH_TRACKER_NAME = "LmvHealth";
   public static final String TRACKER_ATTR_NAME_POD_ID = PodMonitor.TrackerAttributes.ATTR_POD_ID.toString();
   public static final String TRACKER_ATTR_NAME_POD_ENDPOINT_ID = PodMonitor.TrackerAttributes.ATTR_ID.toString();
   public static final String TRACKER_ATTR_NAME_ENDPOINT_STATE = PodMonitor.TrackerAttributes.ATTR_ENDPOINT_STATE.toString();
   public static final String TRACKER_ATTR_NAME_RTT = PodMonitor.TrackerAttributes.ATTR_POD_ROUND_TRIP_TIME.toString();

   public static final TrackerAttrDefn<String> ATTR_TRACKER_POD_ID =
         new TrackerAttrDefn<String >(TRACKER_ATTR_NAME_POD_ID, TrackerAttrTransform.STRING);
   /**
    * The pod cn serves as the filter key in PodHealthManager and as the join key from endpoint
    * health to POD_RTT_DEF.
    */
   public static final AttrDefn<String> AD_TO_POD_CN =
         new AttrDefn<String>("$podCn", ATTR_TRACKER_POD_ID);

   public static final TrackerAttrDefn<String> ATTR_TRACKER_ENDPOINT_ID =
         new TrackerAttrDefn<String >(TRACKER_ATTR_NAME_POD_ENDPOINT_ID, TrackerAttrTransform.STRING);
   public static final AttrDefn<String> AD_POD_ENDPOINT_TO_ID =
         new AttrDefn<String>("$podEndpointTrackerId", ATTR_TRACKER_ENDPOINT_ID);
   /**
    * Chained transforms: the raw tracker id is turned into the internal id here, and
    * AD_POD_ENDPOINT_ENTITY_ID then turns that internal id into the PodEndpointId exposed as
    * endpointInfo.id.
    */
   public static final AttrDefn<String> AD_POD_ENDPOINT_INTERAL_ID =
         new AttrDefn<String>("$podEndpointInternalId",
               new PodEndpointIdX.PodEndpointTrackerIdTransform(AD_POD_ENDPOINT_TO_ID));
   public static final AttrDefn<PodEndpointId> AD_POD_ENDPOINT_ENTITY_ID =
         new AttrDefn<PodEndpointId>(PodEndpointHealthCN.endpointInfo.id.cname(),
                            new PodEndpointIdX.PodEndpointIdTransform(AD_POD_ENDPOINT_INTERAL_ID));

   public static final TrackerAttrDefn<String> ATTR_TRACKER_ENDPOINT_STATE =
         new TrackerAttrDefn<String >(TRACKER_ATTR_NAME_ENDPOINT_STATE, TrackerAttrTransform.STRING);
   // Transform tracker saved strings to PodEndpointHealth PodEndpointState strings
   public static final AttrDefn<String> AD_POD_ENDPOINT_TO_STATE =
         new AttrDefn<String>("$podEndpointState", ATTR_TRACKER_ENDPOINT_STATE);
   public static MapTransform<String, String> ENDPOINT_STATE_TRANSFORM =
         new MapTransform<String,String>(AD_POD_ENDPOINT_TO_STATE);
   static {
      // Only the three tracker strings ONLINE, OFFLINE and UNCHECKED get entries, each mapped to
      // the string form of the matching EndpointState constant.
      ENDPOINT_STATE_TRANSFORM.add("ONLINE", ILinkedModeUtils.EndpointState.ONLINE.toString());
      ENDPOINT_STATE_TRANSFORM.add("OFFLINE", ILinkedModeUtils.EndpointState.OFFLINE.toString());
      ENDPOINT_STATE_TRANSFORM.add("UNCHECKED", ILinkedModeUtils.EndpointState.UNCHECKED.toString());

   }
   /**
    * Exposes the mapped state string, not the raw tracker value, as the state field of the health
    * data.
    */
   public static final AttrDefn<String> AD_POD_ENDPOINT_STATE =
         new AttrDefn<String>(PodEndpointHealthCN.state.cname(), ENDPOINT_STATE_TRANSFORM);

   public static final TrackerAttrDefn<Long> ATTR_TRACKER_RTT_MS =
         new TrackerAttrDefn<Long>(TRACKER_ATTR_NAME_RTT, TrackerAttrTransform.LONG);

   public static final AttrDefn<Long> AD_POD_RTT_MS =
         new AttrDefn<Long>(PodEndpointHealthCN.roundTripTime.cname(), ATTR_TRACKER_RTT_MS);

   /**
    * Built through HealthUtil and stored under the tracker attribute HEALTH_LAST_UPDATE_TIME as a
    * long. It is private because it is reachable only through POD_ENDPOINT_HEALTH_DEF.
    */
   private static final AttrDefn<Long> POD_ENDPOINT_HEALTH_LAST_UPDATE_TIME_STORED =
         HealthUtil.createHealthAttrDefn(PodEndpointHealthCN.lastUpdatedTimestamp,
               "HEALTH_LAST_UPDATE_TIME", TrackerAttrTransform.LONG);
   /**
    * AD_POD_ENDPOINT_TO_ID and AD_POD_ENDPOINT_TO_STATE are not listed here; they are read only
    * through the transforms of the listed attributes that wrap them.
    */
   public static final DALEntityDefinition POD_ENDPOINT_HEALTH_DEF =
      new DALEntityDefinition(new TrackerObjectStoreFactory(POD_HEALTH_TRACKER_NAME),
                              new AttrDefn[] { AD_TO_POD_CN,
                                               AD_POD_ENDPOINT_INTERAL_ID,
                                               AD_POD_ENDPOINT_ENTITY_ID,
                                               AD_POD_ENDPOINT_STATE,
                                               POD_ENDPOINT_HEALTH_LAST_UPDATE_TIME_STORED });

   /**
    * Holds only the pod cn and round-trip time, so one row per pod can be joined onto each
    * endpoint health row that shares the same pod cn.
    */
   public static final DALEntityDefinition POD_RTT_DEF =
         new DALEntityDefinition(new TrackerObjectStoreFactory(POD_HEALTH_TRACKER_NAME),
                                 new AttrDefn[] { AD_TO_POD_CN,
                                                  AD_POD_RTT_MS });
   static {
      // Joins endpoint health to the global pod endpoint entity on the internal id, marked
      // OPTIONAL. PodHealthManager reads the endpoint object GUID through this join.
      POD_ENDPOINT_HEALTH_DEF.addEntityDefinition(PodEndpointHealthCN.endpointInfo.cname(),
                                                  PodHealthEntityDefinition.AD_POD_ENDPOINT_INTERAL_ID,
                                                  DALEntityDefinition.ForeignKeyType.OPTIONAL,
                                                  GlobalDataEntityDefinition.PodEndpointEntityDefinition.POD_ENDPOINT_ENTITY_DEF);
      // Joins on the pod cn to pull in the round-trip time, also marked OPTIONAL.
      POD_ENDPOINT_HEALTH_DEF.addEntityDefinition(PodHealthEntityDefinition.AD_TO_POD_CN,
                                                  DALEntityDefinition.ForeignKeyType.OPTIONAL,
                                                  PodHealthEntityDefinition.POD_RTT_DEF);
   }
}
