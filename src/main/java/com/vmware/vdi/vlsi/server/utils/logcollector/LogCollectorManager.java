/*
 * Handles the server side of log-bundle (DCT) collection: reading and setting component log
 * levels, queuing collect requests, reporting task status, issuing download URLs, and purging or
 * finishing tasks. Every public method first enforces an admin privilege, then works on two record
 * kinds that share one task id, a request record in logCollectorObjectStore and an optional task
 * state record in taskObjectStore. Bulk methods handle each input on its own and collect the
 * results and LogCollectorFaults in a BulkOperationTracker or a mixed list, so one bad item never
 * stops the rest. A PartialFailureFault is raised only after the whole batch has been tried.
 * Success paths also send audit events through a shared ViewAPIEventLogger.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.DataLayerException;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logcollector.LogCollectorADLDSEntityDefn;
import com.vmware.vdi.logcollector.LogCollectorADLDSHelper;
import com.vmware.vdi.logcollector.LogCollectorEntity;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;
import com.vmware.vdi.logcollector.exception.LogCollectorException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.vmware.vdi.vlsi.binding.vdi.fault.LogCollectorFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogCollectorComponentIdentifier;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogCollectorDownloadURLInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogCollectorSpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogCollectorTaskInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogLevelInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector.LogLevelSpec;
import com.vmware.vdi.vlsi.constants.vdi.utils.logcollector.LogCollectorConstants;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.LogCollectorTaskIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.jms.JMSException;

/**
 * Each instance binds its object stores to the DAL context of one ViewAPIContext, so it serves the
 * caller and request that context describes and should not be reused across callers.
 */
public class LogCollectorManager {
   private static final Logger LOG = Logger.getLogger(LogCollectorManager.class);

   /**
    * Lifetime of a download token in milliseconds. getAccessTokenAndNotifySG adds it to the
    * current time, so a token issued at 1,000,000 ms expires at 1,030,000 ms, thirty seconds
    * later.
    */
   public static final long DCT_URL_TTL = 30000L;

   private final ViewAPIContext apiCtx;
   /**
    * Stores task state records keyed by task id. Its LOG_COLLECTOR_TASKINFO_DATA attribute is read
    * to build the LogCollectorTaskInfo objects returned to callers.
    */
   private DALObjectStore taskObjectStore       = null;
   /**
    * Stores the request records (component id and type, initiator, owner, status) that a task is
    * created from. Every task has one, while a task state record may be absent.
    */
   private DALObjectStore logCollectorObjectStore = null;
   private DALObjectStore connectionServerObjStore = null;
   /**
    * Only consulted by checkForDuplicateRequest, which refuses new collect requests when this
    * store holds no entries.
    */
   private DALObjectStore taskParticipatorsObjStore = null;
   private DALObjectStore globalSettingsObjStore = null;
   /**
    * Static and reassigned by every constructor call, so all instances share whichever logger was
    * created last.
    */
   private static ViewAPIEventLogger eventLogger;

   /**
    * All five stores come from the same DAL context, so reads and writes made by one instance all
    * belong to the caller held in apiCtx.
    */
   public LogCollectorManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      taskObjectStore          = LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_INFO_ENTITY_DEFN.getObjectStore(apiCtx.getDALContext());
      logCollectorObjectStore  = LogCollectorADLDSEntityDefn.LOG_COLLECTOR_OU_ENTITY_DEFN.getObjectStore(apiCtx.getDALContext());
      taskParticipatorsObjStore  = LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_PARTICIPATORS.getObjectStore(apiCtx.getDALContext());
      connectionServerObjStore = LogCollectorEntityDefinition.CONNECTION_SERVER_ENTITY.getObjectStore(apiCtx.getDALContext());
      globalSettingsObjStore = LogCollectorEntityDefinition.GLOBALSETTINGS_ENTITY.getObjectStore(apiCtx.getDALContext());
      eventLogger = new ViewAPIEventLogger();
   }
   /**
    * Enforces the privilege.
    * @param ctx
    * @throws InsufficientPermission
    */
   private static void enforceLogCollectionPrivilege(ViewAPIContext ctx) throws InsufficientPermission {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext cannot be null.");
      }
      PermissionUtil.enforcePrivilege(ctx, getLocalCSId(),
              AdminPrivilege.LOG_COLLECTION,
            "Please contact Horizon View Administrator to provide %s privilege on : %s  for invoking service: %s",
            AdminPrivilege.LOG_COLLECTION,
            ctx.getMethodName(),
            ctx.getServiceName());
   }

   /**
    * Enforces the privilege.
    * @param ctx
    * @throws InsufficientPermission
    */
   private static void enforceFullAdminPrivilege(ViewAPIContext ctx) throws InsufficientPermission {
      if (ctx == null) {
         throw new IllegalArgumentException("ViewAPIContext cannot be null.");
      }
      PermissionUtil.enforcePrivilege(ctx, null,
              AdminPrivilege.ADMINISTRATOR,
            "Please contact Horizon View Administrator to provide %s privilege on : %s  for invoking service: %s",
            AdminPrivilege.ADMINISTRATOR,
            ctx.getMethodName(),
            ctx.getServiceName());
   }

   /**
    * Returns null when the user context has no SID. Callers call getInternalId on the result
    * straight away, so they rely on a SID being present. A WinAuthException is logged briefly at
    * error level and in full at debug level, then becomes an internal server error with no
    * component attached.
    */
   private UserOrGroupIdX getCurrentUserID() throws LogCollectorFault {
      String userSID = null;
      try {
         userSID = apiCtx.getVDIContext().getUserContext().getUserSID();
         return ((userSID == null) ? null : new UserOrGroupIdX(userSID));
      } catch (WinAuthException e) {
         LOG.error("Failed to get user context information: {} ", e.getMessage());
         LOG.debug("Failed to get user context information: ", e);
         throw LogCollectorFaultUtil.createInternalServerError(null);
      }
   }

   /**
    * Gets log levels of component.
    * @param comp
    * @return
    * @throws LogCollectorFault
    */
   public LogLevelInfo getLogLevels(LogCollectorComponentIdentifier comp) throws LogCollectorFault {
      enforceLogCollectionPrivilege(apiCtx);
      LogLevelInfo info = getLogLevelHandler(comp).getLogLevels();
      info.setLogCollectorComponentId(comp);
      return info;
   }

   /**
    * Sets the log levels of component.
    * @param spec
    * @return
    * @throws LogCollectorFault
    */
   public LogLevelInfo setLogLevels(LogLevelSpec spec) throws LogCollectorFault {
      enforceLogCollectionPrivilege(apiCtx);
      LogCollectorComponentIdentifier comp = spec.getComponent();
      LogLevelInfo info = getLogLevelHandler(comp).setLogLevels(spec);
      if (info.getLastModifiedTime() == null) {
         info.setLastModifiedTime(0L);
      }
      info.setLogCollectorComponentId(comp);
      return info;
   }

   /**
    * Requests DCT log bundle collection for each spec.
    * @return
    * @throws PartialFailureFault
    */
   public LogCollectorTaskInfo[] collectDCT(LogCollectorSpec[] logCollectorSpecArray) throws PartialFailureFault ,LogCollectorFault {
      enforceLogCollectionPrivilege(apiCtx);
      BulkOperationTracker<LogCollectorTaskInfo> bulkOperationTracker = new BulkOperationTracker<LogCollectorTaskInfo>(logCollectorSpecArray);
      for (LogCollectorSpec spec : logCollectorSpecArray) {
         createLogCollectorRequest(spec, bulkOperationTracker);
      }
      bulkOperationTracker.checkForFault("Partial fault has occurred in collect log bundle request");
      return bulkOperationTracker.toArray(new LogCollectorTaskInfo[bulkOperationTracker.size()]);
   }

   /**
    * Checks for dupe requests when processing request.
    * @param logComponentId
    * @throws LogCollectorFault
    */
   private void checkForDuplicateRequest(EntityIdX logComponentId)
                                        throws LogCollectorFault {
      if (taskParticipatorsObjStore.count() == 0) {
         throw LogCollectorFaultUtil.createLogCollectorFault("SERVER_BUSY_REJECTS_COLLECT_REQUEST",
                                                             logComponentId,
                                                             null,
                                                             null,
                                                             getCurrentUserID(),
                                                             "Server is busy, has rejected collect logs bundle request");
      }

      try{
         // The match ignores case and does not look at task state. A finished task that has not
         // been purged still blocks a new collect for the same machine or server until its record
         // is removed.
         int resultCount = logCollectorObjectStore.countWithFilter(AttrFilter.EqualsIgnoreCase(LogCollectorADLDSEntityDefn.COMPONENT_ID_ATTR,
                                                                                                               logComponentId.getInternalId()));
         if (resultCount > 0) {
            throw LogCollectorFaultUtil.createLogCollectorFault("SERVER_BUSY_REJECTS_COLLECT_REQUEST",
                                                                logComponentId,
                                                                null,
                                                                null,
                                                                getCurrentUserID(),
                                                                "Server is busy, has rejected collect logs bundle request");
         }
      } catch (DataLayerException ex) {
         LOG.warn("Proceeding to add task in the queue as dupe cannot be checked now. {} ", ex.getMessage());
      }
   }

   /**
    * Checks if agent log collection is disabled.
    * @return true if disabled, else false.
    */
   private boolean isAgentLogCollectionDisabled() {
      DALObjectStore.DALPartialObject po = globalSettingsObjStore.get(null,
            AttrDefn.asList(GlobalSettingsEntityDefinition.DISABLE_AGENT_LOG_COLLECTION));
      return ((Boolean) po.get(GlobalSettingsEntityDefinition.DISABLE_AGENT_LOG_COLLECTION)).booleanValue();
   }

   /**
    * Order matters. The component is resolved and validated, filters and features are parsed,
    * duplicates are checked, agent collection is checked for being disabled, then the request
    * record is filled in and created, then the task state record is written, then the success
    * event is sent. Any LogCollectorFault is recorded as is. Any other exception becomes an
    * internal server error, whose entity is null if resolving the component failed.
    */
   private void createLogCollectorRequest(LogCollectorSpec spec, BulkOperationTracker<LogCollectorTaskInfo> bulkOperationTracker) {
      LogCollectorTaskInfo logCollectorTaskInfo = null;
      EntityIdX entityId = null;
      LogComponentType compType = null;
      try {
         // getComponentId throws for a missing, malformed or unknown component, so entityId is
         // known to be valid once this line passes for the three supported types.
         entityId = getComponentId(spec.logCollectorComponentId);
         List<LogCollectorEnums.LogCollectorFilterType> filters = getListOfDCTFilters(spec);
         Set<String> features = getFeatures(spec);
         checkForDuplicateRequest(entityId);
         // valueOf throws IllegalArgumentException for a type string with no matching enum
         // constant. The generic catch below turns that into an internal server error.
         compType = LogComponentType.valueOf(spec.logCollectorComponentId.logCollectorComponentType);
         // Both kinds of agent (desktop machines and RDS servers) are blocked by the same global
         // setting. Connection server collection is never affected by it.
         if ((LogComponentType.AGENT.equals(compType) || LogComponentType.AGENT_RDS.equals(compType)) && isAgentLogCollectionDisabled()) {
            throw LogCollectorFaultUtil.createLogCollectorFault("AGENT_LOG_COLLECTION_DISABLED",
                                                             entityId,
                                                              null,
                                                              null,
                                                              getCurrentUserID(),
                                                              "Agent logs can not be collected. Agent log collection is disabled on connection servers");
         }
         // This random id becomes the object id of both the request record and the task state
         // record. That shared id is how every later lookup (getTaskId, getTaskPOIfPresent,
         // tempTaskPO) links the two.
         String logCollectorTaskID = UUID.randomUUID().toString();
         //Create Task in DAL layers
         DALObjectStore.DALPartialObject logCollectRequest = logCollectorObjectStore.createPartialObject(logCollectorTaskID);
         // The entity wraps the uncreated partial object. Every setter below writes into it, and
         // nothing is stored until create() is called further down.
         LogCollectorEntity logCollectorEntity = new LogCollectorEntity(logCollectRequest, true);
         logCollectorEntity.setTaskAction(LogCollectorTaskAction.REQUEST);
         logCollectorEntity.setTaskState(LogCollectorTaskStateEnum.IDLE);
         logCollectorEntity.setDCTFilters(filters);
         logCollectorEntity.setFeatures(features);
         logCollectorEntity.setComponentIdentifier(entityId.getInternalId());
         logCollectorEntity.setComponentType(compType);
         
         // An explicit sticky value is honoured. A sticky request is refused only when it targets
         // a connection server other than the local one. A request with no filter or no sticky
         // value is always treated as sticky.
         if (spec.logCollectorFilter != null && spec.logCollectorFilter.stickyLogCollection != null){
        	 Boolean isStickyCollect = spec.logCollectorFilter.stickyLogCollection;
        	 if (isStickyCollect && LogComponentType.CONNECTION_SERVER.equals(compType) && !getLocalCSId().getId().equals(entityId.getId())){
        		 // sticky log collection from other CS not supported
        		 throw LogCollectorFaultUtil.createLogCollectorFault("INTERNAL_SERVER_ERROR",
                         entityId,
                         null,
                         null,
                         null,
                         "Server cannot process sticky log collection of another connection server component.");
        	 }        	 
        	 logCollectorEntity.setStickyLogCollection(isStickyCollect);          
         } 
         else {
        	 // no sticky setting given, logs are always sticky collected
        	 logCollectorEntity.setStickyLogCollection(Boolean.TRUE);  
         }
         
         // For a connection server, sticky is forced on and the download owner is that server
         // itself, which overrides any false the caller sent. For a sticky agent task the owner is
         // the local server. For a non-sticky agent task no download owner is set.
         if (logCollectorEntity.isCS()){
        	 // for CS one cannot disable sticky log collection
        	 logCollectorEntity.setStickyLogCollection(Boolean.TRUE);
        	 //for CS sticky download node will be the CS whose logs are collected
        	 logCollectorEntity.setStickyDownloadOwner(entityId.getInternalId());
         } else if (logCollectorEntity.isStickyLogCollection()){
        	 // for agent, sticky download node is the CS which initiated the task
        	 logCollectorEntity.setStickyDownloadOwner(getLocalCSId().getInternalId());
         }
         
         // Stamps the task with the caller's SID. taskOwnedByUser and finish later compare this
         // value to decide whether a caller may see or act on the task.
         UserOrGroupIdX userIdentifier = getCurrentUserID();
         String userIDValue = userIdentifier.getInternalId();
         logCollectorEntity.setInitiatedBy(userIDValue);
         // The request record is stored here, before the task state record is written. If that
         // later write fails, the request record already exists and the caller still gets a fault
         // for this spec.
         logCollectRequest.create();

         // now persist state for the new task.
         try {
            // The task state record shares the request's id and starts with the IDLE state string.
            // The component type is copied as the raw string from the spec. Reading
            // LOG_COLLECTOR_TASKINFO_DATA afterwards yields the task info that is returned to the
            // caller.
            DALObjectStore.DALPartialObject poTask = taskObjectStore.createPartialObject(logCollectorEntity.getObjectId());
            poTask.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_IDENTIFIER, logCollectorEntity.getObjectId());
            poTask.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_STATE, logCollectorEntity.getTaskState().toString());
            poTask.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN, entityId.getInternalId());
            poTask.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR, spec.logCollectorComponentId.logCollectorComponentType);
            poTask.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_INITIATED_BY, logCollectorEntity.getInitiatedBy());
            logCollectorTaskInfo = (LogCollectorTaskInfo)
                                   poTask.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASKINFO_DATA);
         } catch (ObjectAlreadyExists ex) {
            LOG.error("It should never happen as UUID is unique.");
            throw LogCollectorFaultUtil.createLogCollectorFault("SERVER_BUSY_REJECTS_COLLECT_REQUEST",
                                                                entityId,
                                                                null,
                                                                null,
                                                                getCurrentUserID(),
                                                                "Server is busy, has rejected collect logs bundle request");
         } catch (DataLayerException ex) {
            LOG.error("Datalayer exception while creating new task identifier object {}", ex.getMessage());
            throw LogCollectorFaultUtil.createInternalServerError(entityId);
         }
         // The event carries the raw component type string and a friendly name. The name is the
         // machine name from the desktop tracker for agents, or the internal id for connection
         // servers.
         String identifier = spec.logCollectorComponentId.logCollectorComponentType;
         createEventAndSend(EventType.VLSI_LOG_COLLECTION_INITIATE_TASK_SUCCESS,
                            identifier,
                            getComponentNameForEventLogging(entityId, compType.toString()));
         bulkOperationTracker.addResult(logCollectorTaskInfo);
      } catch (LogCollectorFault logCollectorFault) {
         bulkOperationTracker.addException(logCollectorFault);
      } catch (Exception ex) {
         LOG.error("Error occured while processing the log collector spec {}", entityId, ex);
         bulkOperationTracker.addException(LogCollectorFaultUtil.createInternalServerError(entityId));
      }
   }

   /**
    * Will get the component ID from the spec.
    *
    * @param
    * @return EntityIdX
    * @throws LogCollectorFault
    */
   private EntityIdX getComponentId(LogCollectorComponentIdentifier identifier) throws LogCollectorFault {
      if (identifier.logCollectorComponentType == null) {
         throw LogCollectorFaultUtil.createComponentTypeInvalidFault(null,
                                                                     LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR.getName());
      }
      MachineIdX machineIdX = null;
      RDSServerIdX rdsServerIdx = null;
      ConnectionServerIdX csIdx = null;
      boolean throwComponentNotFoundError = false;
      switch (identifier.logCollectorComponentType) {
         case "AGENT":
            if (identifier.machineId == null) {
               throwComponentNotFoundError = true;
            } else {
               try {
                  machineIdX = new MachineIdX(identifier.machineId);
                  MachineInformation machineInfo =
                     DesktopTracker.getInstance().getMachineInfoByCn(machineIdX.getInternalId());
                  if (machineInfo == null) {
                     throwComponentNotFoundError = true;
                  }
               } catch (IllegalArgumentException | EntityNotFound ex) {
                  throwComponentNotFoundError = true;
               }
            }
            if (throwComponentNotFoundError) {
               throw LogCollectorFaultUtil.createLogCollectorComponentNotFoundFault(identifier.machineId,
                                                                                    LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_MACHINE_ID_TRACKER_ATTR.getName());
            }
            return machineIdX;
         case "AGENT_RDS":
            if (identifier.rdsServerId == null) {
               throwComponentNotFoundError = true;
            } else {
               try {
                  rdsServerIdx = new RDSServerIdX(identifier.rdsServerId);
                  MachineInformation machineInfo =
                     DesktopTracker.getInstance().getMachineInfoByCn(rdsServerIdx.getInternalId());
                  if (machineInfo == null) {
                     throwComponentNotFoundError = true;
                  }
               } catch (IllegalArgumentException | EntityNotFound ex) {
                  throwComponentNotFoundError = true;
               }
            }
            if (throwComponentNotFoundError) {
               throw LogCollectorFaultUtil.createLogCollectorComponentNotFoundFault(identifier.rdsServerId,
                                                                                    LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_RDS_SERVER_ID_TRACKER_ATTR.getName());
            }
            return rdsServerIdx;
         case "CONNECTION_SERVER":
            if (identifier.csId == null) {
               throwComponentNotFoundError = true;
            } else {
               try {
                  // The store read is done only for its ObjectNotFound side effect, which proves
                  // the server exists. The returned object is not used.
                  csIdx = new ConnectionServerIdX(identifier.csId);
                  connectionServerObjStore.get(csIdx.getInternalId());
               } catch (IllegalArgumentException | EntityNotFound | ObjectNotFound ex) {
                  throwComponentNotFoundError = true;
               }
            }
            if (throwComponentNotFoundError) {
               throw LogCollectorFaultUtil.createLogCollectorComponentNotFoundFault(identifier.csId,
                                                                                    LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_CS_ID_TRACKER_ATTR.getName());
            }
            return csIdx;
         // A type string that is a known constant but none of the three handled cases is not
         // rejected: the method falls through and returns null. Only unknown strings give a
         // type-invalid fault.
         default:
            if (!LogCollectorConstants.LogCollectorComponentType.contains(identifier.logCollectorComponentType)) {
               throw LogCollectorFaultUtil.createComponentTypeInvalidFault(null,
                                                                           LogCollectorEntityDefinition. LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR.getName());
            }
      }
      return null;
   }

   /**
    * Will get the list of DCT filter from the spec.
    *
    * @param
    * @return List<LogCollectorEnums.LogCollectorFilterType>
    * @throws LogCollectorFault
    */
   private List<LogCollectorEnums.LogCollectorFilterType> getListOfDCTFilters(LogCollectorSpec spec) throws LogCollectorFault {
      EntityIdX entityId = getComponentId(spec.logCollectorComponentId);
      List<LogCollectorEnums.LogCollectorFilterType> filterTypeList = new ArrayList<LogCollectorEnums.LogCollectorFilterType>();
      if (spec.logCollectorFilter != null) {
      for (String filterTypeStr : spec.logCollectorFilter.logCollectorFilterType) {
         try{
            filterTypeList.add(LogCollectorEnums.LogCollectorFilterType.getEnum(filterTypeStr));
       } catch (LogCollectorException ex) {
          throw LogCollectorFaultUtil.createFilterTypeNotFoundFault(entityId,
                                                                    LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_DCT_FILTER.getName());
         }
      }
      } else {
         // no filter given, use the default filter
         filterTypeList.add(LogCollectorEnums.LogCollectorFilterType.DEFAULT);
      }
      return filterTypeList;
   }
   
   /**
    * 
    * @param spec
    * @return features to be collected
    */
   private Set<String> getFeatures(LogCollectorSpec spec){
	   Set<String> returnSet = null;
	   if (spec.logCollectorFilter != null) {
		   String[] features = spec.logCollectorFilter.getFeatureList();
		   
		   if (null != features)
		   {
			   returnSet = new HashSet<String>(Arrays.asList(features));
		   }
	   }
	   
	   return returnSet;
	   
   }

   /**
    * Returns null instead of throwing when the local id cannot be built. Callers pass the result
    * into permission checks and fault objects that therefore may see a null server id.
    */
   private static ConnectionServerIdX getLocalCSId() {
      try {
         return new ConnectionServerIdX(ConnectionServerIdX.getLocalInternalId());
      } catch (UnexpectedFault ex) {
         return null;
      }
   }

   /**
    * Converts the API task id to the internal id used as the object id in both stores. A malformed
    * or unresolvable id becomes a task-id-not-found fault tagged with the local server.
    */
   private String getTaskId(LogCollectorTaskId logCollectorTaskId)  throws LogCollectorFault {
      String taskId = null;
        try {
            taskId = new LogCollectorTaskIdX(logCollectorTaskId).getInternalId();
            return taskId;
        } catch (IllegalArgumentException | EntityNotFound ex) {
            throw LogCollectorFaultUtil.createTaskIdNotFoundFault(getLocalCSId(),
                                                                  logCollectorTaskId);
      }
   }

   /**
    * Will check for a fault code from task. This is used when a log collector
    * task is accessed.
    *
    * @param taskPO
    * @throws LogCollectorFault
    */
   private void checkForLogCollectorFaultCode(DALObjectStore.DALPartialObject taskPO)
                                              throws LogCollectorFault {
        if ((taskPO != null) && taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_RESPONSE_CODE) != null) {
            throw LogCollectorFaultUtil.createLogCollectorFault((String) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_RESPONSE_CODE),
                    (EntityId) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_CS_ID_TRACKER_ATTR),
                    (LogCollectorTaskId) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_IDENTIFIER_TRACKER_ATTR),
                    (String) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_STATE),
                    (UserOrGroupId) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR),
                    "Log collector task has error");
        }
   }

   /**
    * checks whether the task is owned by the current user
    * @param adldsTaskPO
    * @throws LogCollectorFault
    */
   private void taskOwnedByUser(DALObjectStore.DALPartialObject adldsTaskPO) throws LogCollectorFault {
      String userId = (String) adldsTaskPO.get(LogCollectorADLDSEntityDefn.INITIATED_BY_ATTR);
      String currentUserId = getCurrentUserID().getInternalId();
      if (userId != null && !currentUserId.equals(userId)) {
           throw LogCollectorFaultUtil.createLogCollectorFault("USER_NOT_OWNS_LOG_COLLECTOR_TASK_ID",
                                                                getLogComponentIdFromadldsTaskPO(adldsTaskPO),
                                                                new LogCollectorTaskIdX(adldsTaskPO.getObjectId()),
                                                                null,
                                                                new UserOrGroupIdX(userId),
                                                                "Task is not owned by the user");
      }
   }

   /**
    * Builds the typed component id from a task state record's type string and cn. Any type other
    * than the three known strings gives null, which the callers place directly into fault objects.
    */
   private EntityIdX getLogComponentId(DALObjectStore.DALPartialObject taskPO) {
      String componentType = (String) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR);
      String componentIdentifierName = (String) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN);
      if ("CONNECTION_SERVER".equals(componentType)) {
         return new ConnectionServerIdX(componentIdentifierName);
      } else if ("AGENT".equals(componentType)) {
         return new MachineIdX(componentIdentifierName);
      }  else if ("AGENT_RDS".equals(componentType)) {
         return new RDSServerIdX(componentIdentifierName);
      }
      return null;
   }

   private DALObjectStore.DALPartialObject tempTaskPO(DALObjectStore.DALPartialObject adldsTaskPO) {
      DALObjectStore.DALPartialObject taskPO = taskObjectStore.createPartialObject(adldsTaskPO.getObjectId());
      taskPO.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_IDENTIFIER,
                 adldsTaskPO.getObjectId());
      taskPO.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TRACKER_CN, (String)adldsTaskPO.get(LogCollectorADLDSEntityDefn.COMPONENT_ID_ATTR));
      taskPO.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR, ((LogComponentType)adldsTaskPO.get(LogCollectorADLDSEntityDefn.COMPONENT_TYPE_ATTR)).toString());
      taskPO.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR, new UserOrGroupIdX((String)adldsTaskPO.get(LogCollectorADLDSEntityDefn.INITIATED_BY_ATTR)));
      taskPO.set(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_STATE, ((LogCollectorTaskStateEnum)adldsTaskPO.get(LogCollectorADLDSEntityDefn.TASK_STATUS_ATTR)).toString());
      return taskPO;
   }
   /**
    * Gets the task information of the given tasks.
    * @param taskIdentifiers array of LogCollectorTaskId objects
    * @return LogCollectorTaskInfo[]
    *      the LogCollectorTaskInfo included in this array contains the information about the task
    *      <br>exception 1) taskIdentifier does not match to any record in the system
    *      <br>exception 2) task is not owned by the current user or has an error code
    */
   public LogCollectorTaskInfo [] getTaskInfoById(LogCollectorTaskId[] taskIdentifiers) throws PartialFailureFault {
      enforceLogCollectionPrivilege(apiCtx);
      BulkOperationTracker<LogCollectorTaskInfo> bulkOperationTracker = new BulkOperationTracker<LogCollectorTaskInfo>(taskIdentifiers);
         LogCollectorTaskInfo logCollectorTaskInfo = null;
      for(LogCollectorTaskId logCollectorTaskId : taskIdentifiers) {
         try {
            DALObjectStore.DALPartialObject adldsTaskPO = getAdldsTaskPO(logCollectorTaskId);
            DALObjectStore.DALPartialObject taskPO = getTaskPOIfPresent(adldsTaskPO.getObjectId());
            if (taskPO == null) {
               taskPO = tempTaskPO(adldsTaskPO);
            }
            taskOwnedByUser(adldsTaskPO);
            checkForLogCollectorFaultCode(taskPO);
            logCollectorTaskInfo = (LogCollectorTaskInfo) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASKINFO_DATA);
            bulkOperationTracker.addResult(logCollectorTaskInfo);
         } catch (LogCollectorFault ex) {
            bulkOperationTracker.addException(ex);
         }
      }
      bulkOperationTracker.checkForFault("Partial fault has occurred for the tasks ");
      return bulkOperationTracker.toArray(new LogCollectorTaskInfo[bulkOperationTracker.size()]);
   }

   /**
    * Connection servers are named by their internal id. Agents are looked up in the desktop
    * tracker by the lower-cased internal id, and the machine's name is used. If no machine is
    * found, the internal id is used and an error is logged, so the result is non-null whenever the
    * id is.
    */
   public String getComponentNameForEventLogging(EntityIdX logComponentId, String logComponentType) {
      String componentName = null;
      if(isConnectionServerType(logComponentType)) {
         componentName = logComponentId.getInternalId();
      } else {
         MachineInformation machineInfo =
            DesktopTracker.getInstance().getMachineInfoByCn(logComponentId.getInternalId().toLowerCase());
         if (machineInfo == null) {
            componentName = logComponentId.getInternalId();
            LOG.error("Machine info not found in desktop tracker for {}. " +
                           "Event logging using the machine id instead.",logComponentId.getInternalId());
         } else {
            componentName = machineInfo.getName();
         }
      }
      return componentName;
   }

   /*
    * Builds download URLs for completed tasks. Each URL carries a fresh access token
    * with a short TTL, which is sent to the secure gateway services.
    */

   public LogCollectorDownloadURLInfo[] getDownloadURLInfo(LogCollectorTaskId [] taskIdList) throws PartialFailureFault {
      enforceLogCollectionPrivilege(apiCtx);
      BulkOperationTracker<LogCollectorDownloadURLInfo> bulkOperationTracker = new BulkOperationTracker<LogCollectorDownloadURLInfo>(taskIdList);
      String taskId = null;
      boolean success = false;
      String componentType = null;
      EntityIdX logComponentId = null;
      String taskStatus = null;
      UserOrGroupId userId = null;
      LogCollectorDownloadURLInfo logCollectorDownloadURLInfo = null;
      for (LogCollectorTaskId logCollectorTaskId : taskIdList) {
         // Reset for every task so that the event in the finally block below fires only for the
         // task that just succeeded.
         success = false;
         try {
            taskId = getTaskId(logCollectorTaskId);
            logCollectorDownloadURLInfo = new LogCollectorDownloadURLInfo();
            DALObjectStore.DALPartialObject taskPO = getTaskPOIfPresent(taskId);
            DALObjectStore.DALPartialObject adldsTaskPO  = getAdldsTaskPO(logCollectorTaskId);
            logComponentId = getLogComponentIdFromadldsTaskPO(adldsTaskPO);
            // A task that exists only as a request record has nothing to download. The fault
            // reports the state and initiator read from the request record instead.
            if (taskPO == null) {
               throw LogCollectorFaultUtil.createLogCollectorFault("LOG_BUNDLE_DOWNLOAD_URL_NOT_FOUND",
                                                                     logComponentId,
                                                                     logCollectorTaskId,
                                                                     ((LogCollectorTaskStateEnum)adldsTaskPO.get(LogCollectorADLDSEntityDefn.TASK_STATUS_ATTR)).toString(),
                                                                     new UserOrGroupIdX((String)adldsTaskPO.get(LogCollectorADLDSEntityDefn.INITIATED_BY_ATTR)),
                                                                     "Download URL not found.");
            }
            taskOwnedByUser(adldsTaskPO);
            componentType =
               (String) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR);
            userId = (UserOrGroupId)taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_INITIATED_BY_TRACKER_ATTR);
            logCollectorDownloadURLInfo.logcollectorTaskId = logCollectorTaskId;
            taskStatus = (String)taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_STATE);
            if (!taskStatus.equals("COLLECT_COMPLETE")) {
               throw LogCollectorFaultUtil.createLogCollectorFault("LOG_BUNDLE_DOWNLOAD_URL_NOT_FOUND",
                                                                     logComponentId,
                                                                     logCollectorTaskId,
                                                                     taskStatus,
                                                                     userId,
                                                                     "Download URL not found.");
            }
            String dctRelativePath =
               (String) taskPO.get(LogCollectorEntityDefinition.DCT_RELATIVE_PATH_TRACKER_ATTR);
            // The owner comes from the request record's TASK_OWNER_ATTR. It is used both to look
            // up the host name that goes into the URL and as the name passed to the JMS connection
            // that carries the token.
            String csOwner = (String) adldsTaskPO.get(LogCollectorADLDSEntityDefn.TASK_OWNER_ATTR);
            if (dctRelativePath == null) {
               LOG.error("DCT relative path is not set for {}", logCollectorTaskId);
               throw LogCollectorFaultUtil.createLogCollectorFault("LOG_BUNDLE_DOWNLOAD_URL_NOT_FOUND",
                                                                     logComponentId,
                                                                     logCollectorTaskId,
                                                                     taskStatus,
                                                                     userId,
                                                                     "Server internal error has occured.");
            }

            try {
               DALObjectStore.DALPartialObject csObj = connectionServerObjStore.get(csOwner);
               String fqhn = (String) csObj.get(ConnectionServerEntityDefinition.FQHN);
               String friendlyName = getComponentNameForEventLogging(logComponentId, componentType);
               // getComponentNameForEventLogging falls back to the internal id, so this default
               // applies only when that id itself is null.
               if (friendlyName == null) {
                  friendlyName = "dct";
               }
               boolean isCS = isConnectionServerType(componentType);
               logCollectorDownloadURLInfo.url = buildDownloadURLPath(fqhn, dctRelativePath, friendlyName, csOwner);
               List<String> filters = (List) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_DCT_FILTER);
               // Flags agent bundles whose stored filters are anything other than null or exactly
               // the single DEFAULT entry. For example, an agent task with filters [DEFAULT, X]
               // gets LOG_FILTER_NOT_HONORED. The same filters on a connection server task, or an
               // agent task with null filters, get no flag.
               if(!(filters == null || ((filters.size() == 1) && filters.contains(LogCollectorEnums.LogCollectorFilterType.DEFAULT.toString()) ))
               && !isCS) {
                  logCollectorDownloadURLInfo.logCollectorBundleProfile = new String[]{"LOG_FILTER_NOT_HONORED"};
               }
			   bulkOperationTracker.addResult(logCollectorDownloadURLInfo);
			   success = true;
                success = true;
            } catch(Exception ex) {
               // JMS failures and host-name lookup failures are told apart only in the log. Both
               // produce the same fault for the caller.
               if(ex instanceof JMSException){
                  LOG.error("Secure gateway services was not notified of latest download URL. Reason: {}",ex);
               } else {
                  LOG.error("Connection server FQHN fetch failed {}. Reason: {}",csOwner,ex.getMessage());
               }
               throw LogCollectorFaultUtil.createLogCollectorFault("LOG_BUNDLE_DOWNLOAD_URL_NOT_FOUND",
                                                                   logComponentId,
                                                                   logCollectorTaskId,
                                                                   taskStatus,
                                                                   userId,
                                                                   "Server internal error has occured.");
            }
         } catch (LogCollectorFault ex) {
            bulkOperationTracker.addException(ex);
         } catch (Exception e) {
            LOG.error("Error processing task download URL {}. Reason: {}",taskId, e.getMessage());
            bulkOperationTracker.addException(LogCollectorFaultUtil.createLogCollectorFault("LOG_BUNDLE_DOWNLOAD_URL_NOT_FOUND",
                                                                     logComponentId,
                                                                     logCollectorTaskId,
                                                                     taskStatus,
                                                                     userId,
                                                                     "Server configuration error has occurred."));
         } finally {
            // The download event is sent only after the URL was added as a result. Any fault path
            // leaves success false and skips the event.
            if (success) {
               createEventAndSend(EventType.VLSI_LOG_COLLECTION_DOWNLOAD_TASK_SUCCESS,
                                  componentType,
                                  getComponentNameForEventLogging(logComponentId,
                                                              componentType));
            }
         }
      }
      bulkOperationTracker.checkForFault("Partial failure has occurred while fetching download URL.");
	  return bulkOperationTracker.toArray(new LogCollectorDownloadURLInfo[bulkOperationTracker.size()]);
   }

    /**
     * Builds full path of download URL.
     *
     * @param hostName
     * @param fileName
     * @param logComponentName
     * @param netBIOSName
     * @return
     */
    private static String buildDownloadURLPath(String hostName, String fileName, String logComponentName, String netBIOSName)
                throws JMSException {

        return String.format("https://%s/dct/%s",
                hostName, getAccessTokenAndNotifySG(fileName, logComponentName, netBIOSName));
    }
    
    /*
	 * returns Base64 encoded user access token (UUIDFormat)
	 */
   private static String getAccessTokenAndNotifySG(String dctFileName, String logComponentName, String netBIOSName)throws JMSException{
	   
	   long time = System.currentTimeMillis() + DCT_URL_TTL;
	   String token = UUID.randomUUID().toString();
	   LogCollectorJMSConnection jmsConn = new LogCollectorJMSConnection(netBIOSName);
	   jmsConn.setMapMessage(token, time, dctFileName, logComponentName);
	   jmsConn.send();
	   try {
	         Thread.sleep(1000);
	      } catch (InterruptedException e) {}
	   return Base64.encode(token);
   }
    
   /**
    * Same mapping as getLogComponentId, but it reads the enum type from the request record rather
    * than a type string from the task state record. Any other type gives null.
    */
   private EntityIdX getLogComponentIdFromadldsTaskPO(DALObjectStore.DALPartialObject adldsTaskPO) {
      EntityIdX logComponentId = null;
      String componentId = (String) adldsTaskPO.get(LogCollectorADLDSEntityDefn.COMPONENT_ID_ATTR);
      LogComponentType type = (LogComponentType) adldsTaskPO.get(LogCollectorADLDSEntityDefn.COMPONENT_TYPE_ATTR);
      if ((LogComponentType.CONNECTION_SERVER).equals(type)) {
         logComponentId = new ConnectionServerIdX(componentId);
      } else if ((LogComponentType.AGENT).equals(type)) {
         logComponentId = new MachineIdX(componentId);
      } else if ((LogComponentType.AGENT_RDS).equals(type)) {
         logComponentId = new RDSServerIdX(componentId);
      }
      return logComponentId;
   }

   /**
    * This function returns the set of (task persist) objects based on owner name
    *
    * @param logcomponentName
    * @param filterByTaskOwner
    * @return List<LogCollectorEntity>
    */
   private List<LogCollectorEntity> getTaskList(String logcomponentName, boolean filterByTaskOwner) {
      DALObjectStore.DALPartialObject taskPO = null;
      List<LogCollectorEntity> taskPOList = new ArrayList<LogCollectorEntity>();
      if (logcomponentName != null) {
         AttrDefn<String> defn = (filterByTaskOwner) ?
                                 LogCollectorADLDSEntityDefn.TASK_OWNER_ATTR :
                                 LogCollectorADLDSEntityDefn.COMPONENT_ID_ATTR;
         try (DALObjectStore.DALPagedResult results = logCollectorObjectStore.filter(AttrFilter.EqualsIgnoreCase(defn,
                                                                                                                   logcomponentName))) {

            if (results != null && results.iterator().hasNext()) {
               Iterator<DALObjectStore.DALPartialObject> taskPOIterator = results.iterator();
               while(taskPOIterator.hasNext()) {
                  taskPO = taskPOIterator.next();
                  taskPOList.add(new LogCollectorEntity(taskPO, true));
               }
            }
         }
      }
      return taskPOList;
   }

   private boolean isConnectionServerType(String logComponentType) {
      return "CONNECTION_SERVER".equals(logComponentType);
   }

   /**
    * Requests a purge of the collected DCT tasks of the given components.
    * Only tasks in COLLECT_COMPLETE, COLLECT_TIMED_OUT, ERROR or PURGE state are eligible.
    *
    * @param componentIdentifiers log collector components whose tasks are purged
    * @return task information for the tasks a purge was requested for
    * @throws PartialFailureFault if a component or one of its tasks could not be purged
    */
   public LogCollectorTaskInfo[] purgeDCT(LogCollectorComponentIdentifier[] componentIdentifiers)
                                          throws PartialFailureFault {
      enforceFullAdminPrivilege(apiCtx);
      enforceLogCollectionPrivilege(apiCtx);

      String logComponentName = null;
      boolean isConnectionServer = false;
      BulkOperationTracker<LogCollectorTaskInfo> bulkOperationTracker = new BulkOperationTracker<LogCollectorTaskInfo>(componentIdentifiers);
      if (componentIdentifiers != null) {
         for (LogCollectorComponentIdentifier compIdentifier : componentIdentifiers) {
            EntityIdX entityIDX = null;
            try {
               entityIDX = getComponentId(compIdentifier);
               logComponentName = entityIDX.getInternalId();
               // Decides which attribute getTaskList matches: owner for connection servers,
               // component id for agents.
               isConnectionServer = isConnectionServerType(compIdentifier.getLogCollectorComponentType());
                List<LogCollectorEntity> entityList = getTaskList(logComponentName, isConnectionServer);
                if (entityList.isEmpty()) {
                    bulkOperationTracker.addException(LogCollectorFaultUtil.createLogCollectorFault("SERVER_CLEAN_REJECTS_PURGE_REQUEST",
                                                                                        getLocalCSId(),
                                                                                        null,
                                                                                        null,
                                                                                        null,
                                                                                        "Server is clean and no purge action required."));
                } else {
                    for (LogCollectorEntity entity : entityList) {
                        try {
                            DALObjectStore.DALPartialObject taskPO = taskObjectStore.get(entity.getObjectId());
                            if (taskPO != null) {
                                // Only COLLECT_COMPLETE, COLLECT_TIMED_OUT, ERROR and PURGE states
                                // pass. A task still collecting is reported with its current state
                                // and initiator rather than being purged.
                                if (!isTaskStateEligibleForPurge(taskPO)) {
                                    LogCollectorTaskInfo taskInfo = (LogCollectorTaskInfo) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASKINFO_DATA);
                                    bulkOperationTracker.addException(LogCollectorFaultUtil.createLogCollectorFault("PURGE_ELIGIBLE_LOG_COLLECTOR_TASK_NOT_FOUND",
                                                                                                                    entityIDX,
                                                                                                                    taskInfo.id,
                                                                                                                    taskInfo.logCollectorTaskState,
                                                                                                                    taskInfo.initiatedBy,
                                                                                                                    "Log collector task is not eliglble for purge operation."));
                                } else {
                                    try {
                                        // A task already marked for purge, or still new, is not
                                        // prepared again. Its info is still returned and an event
                                        // is still sent, so repeating a purge request succeeds.
                                        if (!entity.isPurgeAction() && !entity.isNewTask()) {
                                            entity.prepareForTaskAction(LogCollectorTaskAction.PURGE);
                                        } else {
                                            LOG.trace("Redundant log collecor request ignored for purge.");
                                        }
                                        LogCollectorTaskInfo taskInfo = (LogCollectorTaskInfo) taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASKINFO_DATA);
                                        bulkOperationTracker.addResult(taskInfo);
                                        String componentType = compIdentifier.logCollectorComponentType;
                                        createEventAndSend(EventType.VLSI_LOG_COLLECTION_PURGE_TASK_SUCCESS,
                                                           componentType,
                                                           getComponentNameForEventLogging(entityIDX,
                                                                                           compIdentifier.logCollectorComponentType));
                                    } catch(Exception ex) {
                                        LOG.error("Cannot process purge request {}",ex.getMessage());
                                        // The internal error is attributed to the connection
                                        // server that owns the task, not to the component being
                                        // purged.
                                        bulkOperationTracker.addException(LogCollectorFaultUtil.createInternalServerError(new ConnectionServerIdX(entity.getTaskOwner())));
                                    }
                                }
                            } else {
                                bulkOperationTracker.addException(LogCollectorFaultUtil.createLogCollectorFault("PURGE_ELIGIBLE_LOG_COLLECTOR_TASK_NOT_FOUND",
                                                                                                    entityIDX,
                                                                                                    new LogCollectorTaskIdX(entity.getObjectId()),
                                                                                                    entity.getTaskState().toString(),
                                                                                                    new UserOrGroupIdX(entity.getInitiatedBy()),
                                                                                                   "Log collector task is not eliglble for purge operation."));
                            }
                        } catch (ObjectNotFound ex) {
                            // A task whose state record disappeared between listing and reading
                            // gets a not-found fault with no task id.
                            bulkOperationTracker.addException(LogCollectorFaultUtil.createTaskIdNotFoundFault(entityIDX, null));
                        }
                    }
                }
            } catch (LogCollectorFault ex) {
               bulkOperationTracker.addException(ex);
            }
         }
      }
      bulkOperationTracker.checkForFault("Partial failure has occurred while processing purge request.");
      return bulkOperationTracker.toArray(new LogCollectorTaskInfo[bulkOperationTracker.size()]);
   }

   /**
    * Each event is created against apiCtx and carries the component type and name as two separate
    * properties.
    */
   private void createEventAndSend(EventType eventType, String componentType, String componentId) {
      Event event = null;
      event = eventLogger.create(eventType, apiCtx);
      event.put(EventAttribute.PROP_LOG_COLLECTOR_COMPONENT_TYPE, componentType);
      event.put(EventAttribute.PROP_LOG_COLLECTOR_COMPONENT_NAME, componentId);
      eventLogger.send(event);
   }

   /**
    * The stored state string must match an enum constant exactly. Any other value makes valueOf
    * throw rather than return false.
    */
   private boolean isTaskStateEligibleForPurge(DALObjectStore.DALPartialObject taskPO) {
      LogCollectorTaskStateEnum taskState =
         LogCollectorTaskStateEnum.valueOf((String)taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASK_STATE));
      switch(taskState) {
         case COLLECT_COMPLETE:
         case COLLECT_TIMED_OUT:
         case ERROR:
         case PURGE:
            return true;
         default:
            return false;
      }
   }

   /**
    * A task with no owning server can always be aborted. One with an owner can be aborted only
    * while it is in the COLLECT state.
    */
   private boolean isTaskStateEligibleForAbort(LogCollectorTaskStateEnum taskState, String taskOwner) {
      return taskOwner == null || LogCollectorTaskStateEnum.COLLECT.equals(taskState);
   }

   /**
    * Every way of failing to find the request record (bad id, missing object, data layer error)
    * becomes the same task-id-not-found fault, so callers cannot tell them apart.
    */
   private DALObjectStore.DALPartialObject getAdldsTaskPO(LogCollectorTaskId logCollectorTaskId)
                                                          throws LogCollectorFault {
      try {
         String taskId = getTaskId(logCollectorTaskId);
         return logCollectorObjectStore.get(taskId);
      } catch (EntityNotFound | IllegalArgumentException | ObjectNotFound | DataLayerException ex) {
         throw LogCollectorFaultUtil.createTaskIdNotFoundFault(getLocalCSId(),
                                                               logCollectorTaskId);
      }
   }

   /**
    * Returns null both when the task state record is missing and when the data layer fails.
    * Callers read null as "no task state yet" and fall back to the request record.
    */
   private DALObjectStore.DALPartialObject getTaskPOIfPresent(String taskId) {
      try {
         return taskObjectStore.get(taskId);
      } catch (EntityNotFound | ObjectNotFound | DataLayerException ex) {
         return null;
      }
   }

   /**
    * Finishes the given tasks: a task without persisted state is aborted, otherwise
    * the task is purged or aborted depending on its state.
    * @param taskIdentifiers
    * @exception PartialFailure with
    *  logCollectorTaskId invalid
    *  logCollectorTaskId does not exist
    *  task not owned by the current user
    */
   public void finish(LogCollectorTaskId[] taskIdentifiers)
                      throws PartialFailureFault{
      enforceLogCollectionPrivilege(apiCtx);
      BulkOperationTracker<Void> bulkOperationTracker = new BulkOperationTracker<Void>(taskIdentifiers);
      LogCollectorTaskInfo taskInfo = null;
      boolean success = false;
      EntityIdX logComponentID = null;
      LogCollectorTaskAction action = null;
      LogCollectorEntity logCollectorEntity = null;
      for (LogCollectorTaskId logCollectorTaskId : taskIdentifiers) {
         success = false;
         try {
            if (logCollectorTaskId == null) {
               throw LogCollectorFaultUtil.createTaskIdNotFoundFault(getLocalCSId(),
                                                                     logCollectorTaskId);
            }
            String taskId = null;
            try {
               taskId = getTaskId(logCollectorTaskId);
               logCollectorEntity = new LogCollectorADLDSHelper().get(taskId, apiCtx.getDALContext());
            } catch (ObjectNotFound ex) {
               throw LogCollectorFaultUtil.createTaskIdNotFoundFault(getLocalCSId(),
                     logCollectorTaskId);
            }
            DALObjectStore.DALPartialObject taskPO = getTaskPOIfPresent(taskId);
            String userId = logCollectorEntity.getInitiatedBy();
            String currentUserId = getCurrentUserID().getInternalId();
            // Ownership is checked before any action is taken. The fault includes the component
            // only when a task state record exists to derive it from.
            if (userId != null && !currentUserId.equals(userId)) {
               throw LogCollectorFaultUtil.createLogCollectorFault("USER_NOT_OWNS_LOG_COLLECTOR_TASK_ID",
                       (taskPO == null) ? null : getLogComponentId(taskPO),
                       logCollectorTaskId,
                       null,
                       new UserOrGroupIdX(userId),
                       "Task is not owned by the user");
            }
            if (taskPO == null) {
               // no persisted task state, abort the task
               logCollectorEntity.prepareForTaskAction(LogCollectorTaskAction.ABORT);
               bulkOperationTracker.addSuccess();
               success = true;
            } else {
               logComponentID = getLogComponentId(taskPO);
               boolean isForPurge = isTaskStateEligibleForPurge(taskPO);
               // The two checks use different sources. Purge eligibility reads the state string in
               // the task state record, while abort eligibility reads the state and owner in the
               // request entity.
               boolean isForAbort = isTaskStateEligibleForAbort(logCollectorEntity.getTaskState(),
                                                                 logCollectorEntity.getTaskOwner());
               if (isForAbort || isForPurge) {
                  try {
                     action = isForPurge ? LogCollectorTaskAction.PURGE : LogCollectorTaskAction.ABORT;
                     // A task already marked for purge or abort is not prepared again but still
                     // counts as a success, so repeating a finish request does not fail.
                     if (logCollectorEntity.isPurgeAction() || logCollectorEntity.isAbortAction()) {
                        LOG.trace("Redundant log collector clean request ignored.");
                     } else {
                        logCollectorEntity.prepareForTaskAction(action);
                     }
                     bulkOperationTracker.addSuccess();
                     success = true;
                  } catch(Exception ex) {
                     LOG.error("Error occured while processing {} request {}",action, ex.getMessage());
                     LOG.debug("Error occured while processing request ", ex);
                     bulkOperationTracker.addException(LogCollectorFaultUtil.createInternalServerError(logComponentID));
                  } finally {
                     if (taskInfo != null && success) {
                        String componentType =
                           taskInfo.logCollectorComponentId.logCollectorComponentType;
                        EventType eventType = null;
                        eventType = isForPurge ? EventType.VLSI_LOG_COLLECTION_PURGE_TASK_SUCCESS :
                                                 EventType.VLSI_LOG_COLLECTION_ABORT_TASK_SUCCESS;
                        createEventAndSend(eventType,
                                           componentType,
                                           getComponentNameForEventLogging(logComponentID,
                                                                           componentType));
                     }
                  }
               }
            }
         } catch (LogCollectorFault ex) {
            bulkOperationTracker.addException(ex);
         }
      }
      bulkOperationTracker.checkForFault("Partial failure has occurred in processing finish acknowledgement.");
   }

   /**
     * Returns the collection of all the tasks created so far.
     * @return list of all tasks.
     * @throws PartialFailureFault
     */
   public LogCollectorTaskInfo[] fetchAllLogCollectorTaskInfo()
                                           throws PartialFailureFault {
      enforceFullAdminPrivilege(apiCtx);
      enforceLogCollectionPrivilege(apiCtx);
      List<Object> faultResults = new ArrayList<Object>();
      int successCount = 0;
      List<LogCollectorTaskInfo> logCollectorTaskInfoList = new ArrayList<LogCollectorTaskInfo>();
      try (DALObjectStore.DALPagedResult pagedResult = logCollectorObjectStore.list()) {
         LogCollectorTaskInfo logCollectorTaskInfo = null;
         DALObjectStore.DALPartialObject taskPO = null;
         for (Iterator<DALObjectStore.DALPartialObject> iterator = pagedResult.iterator(); iterator.hasNext(); ) {
            try {
               DALObjectStore.DALPartialObject adldsTaskPO = iterator.next();
               taskPO = getTaskPOIfPresent(adldsTaskPO.getObjectId());
               if (taskPO == null) {
                  taskPO = tempTaskPO(adldsTaskPO);
               }
               logCollectorTaskInfo = (LogCollectorTaskInfo)
                                       taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASKINFO_DATA);
               // The info is added to the returned list before the error-code check, so a failed
               // task also appears in the partial-failure results as a fault.
               logCollectorTaskInfoList.add(logCollectorTaskInfo);
               checkForLogCollectorFaultCode(taskPO);
               faultResults.add(logCollectorTaskInfo);
               ++successCount;
            } catch (LogCollectorFault ex) {
               faultResults.add(ex);
            }
         }
      } catch(Exception ex) {
         // A failure while listing or iterating stops the whole walk and adds one internal error,
         // which forces a partial failure even if no task was visited.
         faultResults.add(LogCollectorFaultUtil.createInternalServerError(getLocalCSId()));
      }
      if (successCount != faultResults.size()) {
         throw FaultUtil.createPartialFailureFault(successCount, faultResults,
                                                   "Partial failure has occurred for the tasks ");
      }
      return logCollectorTaskInfoList.toArray(new LogCollectorTaskInfo[logCollectorTaskInfoList.size()]);
   }

   /**
    * gets all task info for a given user.
    * @param userId
    * @return all user tasks information
    * @throws PartialFailureFault
    */
   public LogCollectorTaskInfo[] getTaskInfoByUser(UserOrGroupId userId) throws PartialFailureFault {
      enforceLogCollectionPrivilege(apiCtx);
      List<Object> faultResults = new ArrayList<Object>();
      int successCount = 0;
      List<LogCollectorTaskInfo> alluserTaskInfo = new ArrayList<LogCollectorTaskInfo>();
      String userSID = null;
      try {
         if (userId == null) {
            userSID = apiCtx.getVDIContext().getUserContext().getUserSID();
         } else {
            userSID = new UserOrGroupIdX(userId).getInternalId();
         }
         AttrFilter userSIDFilter = AttrFilter.EqualsIgnoreCase(LogCollectorADLDSEntityDefn.INITIATED_BY_ATTR, userSID);
         try (DALObjectStore.DALPagedResult userTaskPagedResults =
                 logCollectorObjectStore.filter(userSIDFilter)) {
            Iterator<DALObjectStore.DALPartialObject> taskPOIterator = userTaskPagedResults.iterator();
            LogCollectorTaskInfo logCollectorTaskInfo = null;
            DALObjectStore.DALPartialObject taskPO = null;
            while(taskPOIterator.hasNext()) {
               try {
                  DALObjectStore.DALPartialObject adldsTaskPO = taskPOIterator.next();
                  taskPO = getTaskPOIfPresent(adldsTaskPO.getObjectId());
                  if (taskPO == null) {
                     taskPO = tempTaskPO(adldsTaskPO);
                  }
                  logCollectorTaskInfo = (LogCollectorTaskInfo)
                                          taskPO.get(LogCollectorEntityDefinition.LOG_COLLECTOR_TASKINFO_DATA);
                  alluserTaskInfo.add(logCollectorTaskInfo);
                  checkForLogCollectorFaultCode(taskPO);
                  faultResults.add(logCollectorTaskInfo);
                  ++successCount;
               } catch (LogCollectorFault ex) {
                  faultResults.add(ex);
               }
            }
         } catch (Exception e) {
            LOG.error("Unable to process user task information, {}", e.getMessage());
            LOG.debug("Unable to process user task information, ", e);
            faultResults.add(LogCollectorFaultUtil.createInternalServerError(getLocalCSId()));
         }
      } catch (WinAuthException | EntityNotFound | IllegalArgumentException ex) {
         faultResults.add(LogCollectorFaultUtil.createUserIdNotFoundFault(userId,
                                                                         getLocalCSId()));
      }
      if (successCount != faultResults.size()) {
         throw FaultUtil.createPartialFailureFault(successCount, faultResults,
                                                   "Partial failure has occurred for the tasks ");
      }
      return alluserTaskInfo.toArray(new LogCollectorTaskInfo[0]);
   }


   /**
    * getComponentId checks the component exists before a handler is built. Both agent kinds share
    * the agent handler, and any other type string is rejected as invalid.
    */
   private LogLevelHandler getLogLevelHandler(LogCollectorComponentIdentifier comp) throws LogCollectorFault {
      EntityIdX entityId = getComponentId(comp);
      switch (comp.logCollectorComponentType) {
         case "AGENT":
         case "AGENT_RDS":
            return new AgentLogLevelHandler(entityId);
         case "CONNECTION_SERVER":
            return new CSLogLevelHandler(entityId);
         default:
            throw LogCollectorFaultUtil.createComponentTypeInvalidFault(null,
                                          LogCollectorEntityDefinition. LOG_COLLECTOR_TASK_ENTITY_TYPE_TRACKER_ATTR.getName());
      }
   }
}
