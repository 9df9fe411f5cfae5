/*
 * Maps log-collection task records held in a tracker object store to typed values through DAL
 * attribute definitions, and to a whole LogCollectorTaskInfo. Raw tracker attributes (strings,
 * longs, a string list) are declared first. Typed attributes then wrap them in transforms: stored
 * longs become Calendar values, stored strings become task or user ids, and one stored component
 * id, read together with its stored component type, becomes the matching entity id.
 * LogCollectorTaskInfoTransform reads these typed attributes from one partial object to assemble
 * the task info. The entity definitions at the end bind the attributes to tracker stores and to
 * local LDAP stores. Field order matters, because each typed attribute and the composite transform
 * read static fields that must already be initialized above them.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskTrackerAttr;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogCollectorComponentIdentifier;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogCollectorTaskInfo;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.utils.logcollector.LogCollectorCName.LogCollectorSpecCName;
import com.vmware.vdi.vlsi.cname.vdi.utils.logcollector.LogCollectorCName.LogCollectorTaskInfoCName;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.LogCollectorTaskIdX.LogCollectorTaskIdTransform;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX.UserOrGroupIdTransform;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;

import java.util.Calendar;
import java.util.List;

public class LogCollectorEntityDefinition {

    /**
     * These CName instances supply the property-name keys that the typed attributes and the task
     * state are registered under.
     */
    private static final LogCollectorTaskInfoCName    LOG_COLLECTOR_TASK_INFO_CNAME = new LogCollectorTaskInfoCName();
    private static final LogCollectorSpecCName       LOG_COLLECTOR_SPEC_CNAME = new LogCollectorSpecCName();

    /**
     * Builds an attribute keyed by the CName's name, with the tracker attribute name taken from
     * the enum constant's toString. Here it is used only for the task state.
     */
    private static <T> AttrDefn<T> getTrackerAttrDefn(final CName<?> cName,
                  final Enum<?> enumParam,
                  final TrackerAttrTransform<T> transform)
    {
       return new AttrDefn<T>(cName.cname(),
                              enumParam.toString(),
                              transform);
    }

    /**
     * A DAL transform that converts a stored Long to a Calendar and vice
     * versa.
     */
    private static class DateTimeTransform extends AbstractTransform<Calendar> {
        /**
         * The raw epoch-millisecond attribute that this transform reads and writes on the partial
         * object.
         */
        private AttrDefn<Long> transformAttr;

        /**
         * Hands the raw long attribute to the base transform and also keeps it for get and set.
         */
        private DateTimeTransform(final AttrDefn<Long> logCollectorTaskStartTime) {
           super(logCollectorTaskStartTime);
           this.transformAttr = logCollectorTaskStartTime;
        }
        @Override
        public Calendar get(final DALPartialObject po) {
           // A missing stored value stays null rather than becoming the epoch. A stored 86400000
           // yields a Calendar one day after the epoch, in the default time zone.
           Long val = po.get(transformAttr);
           Calendar returnVal = null;
           if(val != null) {
              returnVal = Calendar.getInstance();
              returnVal.setTimeInMillis(val);
           }
           return returnVal;
        }
        @Override
        public void set(final DALPartialObject po, final Calendar value) {
           // A null Calendar is passed through as a null long. Otherwise the instant is stored as
           // epoch milliseconds, so the time zone is not kept.
           Long longVal = null;
           if(value != null) {
              longVal = value.getTimeInMillis();
           }
           po.set(transformAttr, longVal);
        }
     }

    /**
     * Raw task id string under the TASK_ID tracker attribute. The typed task id attribute below
     * reads it through LogCollectorTaskIdTransform.
     */
    public static final AttrDefn<String>                  LOG_COLLECTOR_TASK_IDENTIFIER = new AttrDefn<String>("$logCollectorTaskId",
          LogCollectorTaskTrackerAttr.TASK_ID.toString(), TrackerAttrTransform.STRING);

    /**
     * Typed task id keyed by the task info id name. Its value is converted from and to the raw
     * string above.
     */
    public static final AttrDefn<LogCollectorTaskId>
                                                     LOG_COLLECTOR_TASK_IDENTIFIER_TRACKER_ATTR =
             new AttrDefn<LogCollectorTaskId>(LOG_COLLECTOR_TASK_INFO_CNAME.id.cname(),
                                         new LogCollectorTaskIdTransform(LOG_COLLECTOR_TASK_IDENTIFIER));

    /**
     * Private raw start time in milliseconds, exposed to callers only as a Calendar through the
     * attribute below.
     */
    private static final AttrDefn<Long>            LOG_COLLECTOR_TASK_START_TIME = new AttrDefn<Long>("$logCollectorStartTimeAttr",
                                                      LogCollectorTaskTrackerAttr.START_TIME.toString(), TrackerAttrTransform.LONG);

    public static final AttrDefn<Calendar>                LOG_COLLECTOR_TASK_START_TIME_TRACKER_ATTR = new AttrDefn<Calendar>(LOG_COLLECTOR_TASK_INFO_CNAME.startTime.cname(),
                                                    new DateTimeTransform(LOG_COLLECTOR_TASK_START_TIME));

    /**
     * Private raw end time in milliseconds, exposed only through the Calendar attribute below in
     * the same way as the start time.
     */
    private static final AttrDefn<Long>                   LOG_COLLECTOR_TASK_END_TIME = new AttrDefn<Long>("$logCollectorEndTimeAttr",
                                                      LogCollectorTaskTrackerAttr.END_TIME.toString(), TrackerAttrTransform.LONG);

    public static final AttrDefn<Calendar>                LOG_COLLECTOR_TASK_END_TIME_TRACKER_ATTR = new AttrDefn<Calendar>(LOG_COLLECTOR_TASK_INFO_CNAME.endTime.cname(),
                                                    new DateTimeTransform(LOG_COLLECTOR_TASK_END_TIME));

    /**
     * Raw initiator string, which UserOrGroupIdTransform converts for the typed attribute below.
     */
    public static final AttrDefn<String>                  LOG_COLLECTOR_TASK_INITIATED_BY = new AttrDefn<String>("$logComponentTaskInitiatedBy",
          LogCollectorTaskTrackerAttr.INITIATED_BY.toString(),TrackerAttrTransform.STRING);

    public static final AttrDefn<UserOrGroupId>           LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR = new AttrDefn<UserOrGroupId>(LOG_COLLECTOR_TASK_INFO_CNAME.initiatedBy.cname(),
                                                                new UserOrGroupIdTransform(LOG_COLLECTOR_TASK_INITIATED_BY));

    /**
     * Plain string response code. It is listed among the composite transform's attributes, but its
     * get does not copy it into the task info.
     */
    public static final AttrDefn<String>                  LOG_COLLECTOR_TASK_RESPONSE_CODE = new AttrDefn<String>("$LOG_COLLECTOR_TASK_INFO_CNAME.logCollectorFaultCode",
          LogCollectorTaskTrackerAttr.TASK_RESPONSE_CODE.toString(), TrackerAttrTransform.STRING);

    /**
     * Task state stays a plain string and is keyed directly by the task info state name.
     */
    public static final AttrDefn<String>                  LOG_COLLECTOR_TASK_STATE = getTrackerAttrDefn(LOG_COLLECTOR_TASK_INFO_CNAME.logCollectorTaskState,
          LogCollectorTaskTrackerAttr.TASK_STATE, TrackerAttrTransform.STRING);

    /**
     * Filter types are stored as a string list keyed under the spec's CName rather than the task
     * info's. Only the entity definition lists this attribute.
     */
    public static final AttrDefn<List<String>>     LOG_COLLECTOR_TASK_DCT_FILTER = new AttrDefn<List<String>>(LOG_COLLECTOR_SPEC_CNAME.logCollectorFilter.logCollectorFilterType.cname(),
                                                      LogCollectorTaskTrackerAttr.DCT_FILTER.toString(), 
                                                      TrackerAttrTransform.STRING_LIST);
    /**
     * One raw component id string is shared by all three EntityIdX attributes. The stored
     * component type decides which id class it becomes.
     */
    public static final AttrDefn<String>                  LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN = new AttrDefn<String>("$logComponentTaskCN",
          LogCollectorTaskTrackerAttr.LOG_COMPONENT_ID.toString(), TrackerAttrTransform.STRING);

    /**
     * Interprets one stored id string according to a second stored attribute that holds a
     * LogComponentType name, so both must be present on the same partial object.
     */
    public static final class EntityIdxTransform<EntityIdx> extends AbstractTransform<EntityIdX> {
        private final AttrDefn<String> componentType;
        private final AttrDefn<String> transformAttr;

         public EntityIdxTransform(final AttrDefn<String> transformAttr, final AttrDefn<String> logComponentType) {
            super(transformAttr);
            this.transformAttr = transformAttr;
            this.componentType = logComponentType;
         }

        /* (non-Javadoc)
         * @see com.vmware.vdi.dal.transform.AbstractTransform#get(com.vmware.vdi.dal.DALObjectStore.DALPartialObject)
         */
        @Override
        public EntityIdX get(final DALPartialObject po) {
              String storedValue = po.get(transformAttr);
              // With no stored type, get returns null even if an id is stored. A type string that
              // names no LogComponentType constant makes valueOf throw IllegalArgumentException
              // out of get.
              String componentTypeStr = po.get(componentType);
              if (null == componentTypeStr) {
                 return null;
              }
              final LogComponentType componentType = LogComponentType.valueOf(componentTypeStr);
              // For example, type "AGENT_RDS" with stored id "abc" yields an RDSServerIdX built
              // from "abc". The class depends only on the stored type, not on which attribute is
              // read.
              switch (componentType) {
              case AGENT:
                 return new MachineIdX(storedValue);

              case AGENT_RDS:
                 return new RDSServerIdX(storedValue);

              case CONNECTION_SERVER:
                 return new ConnectionServerIdX(storedValue);

              // Any other component type gives no entity id.
              default:
                 break;
              }
              return null;
        }

        /* (non-Javadoc)
         * @see com.vmware.vdi.dal.transform.AbstractTransform#set(com.vmware.vdi.dal.DALObjectStore.DALPartialObject, java.lang.Object)
         */
        @Override
        public void set(final DALPartialObject po, final EntityIdX value) {
           // A null value writes nothing, so any stored id is left as it was rather than cleared.
           if(value == null) {
              return;
           }

           // The component type must already be stored on the partial object. A null or unknown
           // type makes valueOf throw, the exception is caught, and nothing is written.
           String componentTypeStr = po.get(componentType);
           LogComponentType componentType = null;
           try {
              componentType = LogComponentType.valueOf(componentTypeStr);
           } catch (final Exception ex) {
              return;
           }
              // The internal id is written only when the value's class matches the stored type.
              // For instance, a ConnectionServerIdX under type AGENT is ignored without error.
              switch (componentType) {
              case AGENT:
                 if (value instanceof MachineIdX) {
                    po.set(transformAttr, value.getInternalId());
                 }
                 break;

              case AGENT_RDS:
                 if (value instanceof RDSServerIdX) {
                    po.set(transformAttr, value.getInternalId());
                 }
                 break;

              case CONNECTION_SERVER:
                 if (value instanceof ConnectionServerIdX) {
                    po.set(transformAttr, value.getInternalId());
                 }
                 break;

              default:
                 break;
              }
        }
     }

    /**
     * The component type string serves both as a task info field and as the type that decides the
     * class of each EntityIdX attribute.
     */
    public static final AttrDefn<String>                  LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR = new AttrDefn<String>(LOG_COLLECTOR_TASK_INFO_CNAME.logCollectorComponentId.logCollectorComponentType.cname(),
    LogCollectorTaskTrackerAttr.LOG_COMPONENT_TYPE.toString(), TrackerAttrTransform.STRING);

    /**
     * The three EntityIdX attributes share the same raw id and type attributes and differ only in
     * their key. Reading this one under type AGENT therefore returns a MachineIdX.
     */
    public static final AttrDefn<EntityIdX>               LOG_COLLECTOR_TASK_CS_ID_TRACKER_ATTR = new AttrDefn<EntityIdX>(LOG_COLLECTOR_TASK_INFO_CNAME.logCollectorComponentId.csId.cname(),
                                                                 new EntityIdxTransform<EntityIdX>(LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN, LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR));

    public static final AttrDefn<EntityIdX>               LOG_COLLECTOR_TASK_MACHINE_ID_TRACKER_ATTR = new AttrDefn<EntityIdX>(LOG_COLLECTOR_TASK_INFO_CNAME.logCollectorComponentId.machineId.cname(),
                                                                   new EntityIdxTransform<EntityIdX>(LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN, LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR));

    public static final AttrDefn<EntityIdX>               LOG_COLLECTOR_TASK_RDS_SERVER_ID_TRACKER_ATTR = new AttrDefn<EntityIdX>(LOG_COLLECTOR_TASK_INFO_CNAME.logCollectorComponentId.rdsServerId.cname(),
                                                                   new EntityIdxTransform<EntityIdX>(LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN, LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR));

    /**
     * Relative path of the log bundle, kept as a raw string. It appears only in the entity
     * definition.
     */
    public static final AttrDefn<String>                  DCT_RELATIVE_PATH_TRACKER_ATTR = new AttrDefn<String>("$logBundleRelativePath",
          LogCollectorTaskTrackerAttr.DCT_RELATIVE_PATH.toString(), TrackerAttrTransform.STRING);

    /**
     * Static initializers run in textual order, and the transform's constructor reads the
     * attributes declared above. Moving this field earlier would hand it null attributes.
     */
    public static final AttrDefn<LogCollectorTaskInfo>    LOG_COLLECTOR_TASKINFO_DATA = new AttrDefn<LogCollectorTaskInfo>(LOG_COLLECTOR_TASK_INFO_CNAME.cname(),
                                                                                              new LogCollectorTaskInfoTransform());

    private static class LogCollectorTaskInfoTransform extends
           AbstractTransform<LogCollectorTaskInfo> {

       public LogCollectorTaskInfoTransform() {
          // Passes the base class every attribute that get reads, plus the response code.
          super(LOG_COLLECTOR_TASK_START_TIME_TRACKER_ATTR, LOG_COLLECTOR_TASK_END_TIME_TRACKER_ATTR,
                LOG_COLLECTOR_TASK_STATE, LOG_COLLECTOR_TASK_IDENTIFIER_TRACKER_ATTR,
                LOG_COLLECTOR_TASK_RESPONSE_CODE, LOG_COLLECTOR_TASK_CS_ID_TRACKER_ATTR,
                LOG_COLLECTOR_TASK_MACHINE_ID_TRACKER_ATTR, LOG_COLLECTOR_TASK_RDS_SERVER_ID_TRACKER_ATTR,
                LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR, LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR);
       }

       /* (non-Javadoc)
        * @see com.vmware.vdi.dal.transform.AbstractTransform#get(com.vmware.vdi.dal.DALObjectStore.DALPartialObject)
        */
       @Override
       public LogCollectorTaskInfo get(final DALPartialObject po) {
          // Builds a fresh task info on each call and fills each field from its typed attribute,
          // so the conversions defined above apply.
          LogCollectorTaskInfo info = new LogCollectorTaskInfo();
          info.id = po.get(LOG_COLLECTOR_TASK_IDENTIFIER_TRACKER_ATTR);
          info.startTime = po.get(LOG_COLLECTOR_TASK_START_TIME_TRACKER_ATTR);
          info.endTime = po.get(LOG_COLLECTOR_TASK_END_TIME_TRACKER_ATTR);
          info.logCollectorTaskState = po.get(LOG_COLLECTOR_TASK_STATE);
          info.initiatedBy = po.get(LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR);
          info.logCollectorComponentId = new LogCollectorComponentIdentifier();
          info.logCollectorComponentId.logCollectorComponentType = po.get(LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR);
          String componentType = info.logCollectorComponentId.logCollectorComponentType;

          // Each branch casts to the class EntityIdxTransform returns for the same type string, so
          // at most one of csId, machineId or rdsServerId is set. A null or other type leaves all
          // three unset.
          if ("CONNECTION_SERVER".equals(componentType)) {
             info.logCollectorComponentId.csId = (ConnectionServerIdX) po.get(LOG_COLLECTOR_TASK_CS_ID_TRACKER_ATTR);
          } else if ("AGENT".equals(componentType)) {
             info.logCollectorComponentId.machineId = (MachineIdX) po.get(LOG_COLLECTOR_TASK_MACHINE_ID_TRACKER_ATTR);
          } else if ("AGENT_RDS".equals(componentType)) {
             info.logCollectorComponentId.rdsServerId = (RDSServerIdX) po.get(LOG_COLLECTOR_TASK_RDS_SERVER_ID_TRACKER_ATTR);
          }

          return info;
       }

       /* (non-Javadoc)
        * @see com.vmware.vdi.dal.transform.AbstractTransform#set(com.vmware.vdi.dal.DALObjectStore.DALPartialObject, java.lang.Object)
        */
       @Override
       public void set(final DALPartialObject po, final LogCollectorTaskInfo value) {
          // The composite is read-only. Writes have to go through the individual attributes
          // instead.
          throw new UnsupportedOperationException("Use DALPartialObject.write() instead.");
       }
    }

    /**
     * Task records live in the tracker store named LOG_COLLECTOR_TRACKER. This definition lists
     * the task id attribute first, followed by the composite, typed and raw attributes.
     */
    public static final DALEntityDefinition LOG_COLLECTOR_TASK_INFO_ENTITY_DEFN = new DALEntityDefinition(
          new TrackerObjectStoreFactory("LOG_COLLECTOR_TRACKER"),
          LOG_COLLECTOR_TASK_IDENTIFIER_TRACKER_ATTR,
          LOG_COLLECTOR_TASKINFO_DATA,
          LOG_COLLECTOR_TASK_START_TIME_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_END_TIME_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_STATE,
          LOG_COLLECTOR_TASK_RESPONSE_CODE,
          LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_CS_ID_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_MACHINE_ID_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_RDS_SERVER_ID_TRACKER_ATTR,
          DCT_RELATIVE_PATH_TRACKER_ATTR,
          LOG_COLLECTOR_TASK_DCT_FILTER);

    /**
     * A separate tracker store for task participators, with no attributes declared here.
     */
    public static final DALEntityDefinition LOG_COLLECTOR_TASK_PARTICIPATORS = new DALEntityDefinition(
          new TrackerObjectStoreFactory("LOG_COLLECTOR_PARTICIPATORS_TRACKER"));

    /**
     * Exposes the server FQHN from the local LDAP server-properties store.
     */
    public static final DALEntityDefinition CONNECTION_SERVER_ENTITY = new DALEntityDefinition(
          LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
          ConnectionServerEntityDefinition.FQHN);

    /**
     * Exposes the global flag that disables agent log collection, read from the local LDAP
     * common-config store.
     */
    public static final  DALEntityDefinition GLOBALSETTINGS_ENTITY = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.COMMON_CONFIG,
         GlobalSettingsEntityDefinition.DISABLE_AGENT_LOG_COLLECTION);


 }
