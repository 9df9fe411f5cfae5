/*
 * Fetches detail records for a list of audit event ids from the events database. The id count is
 * checked first, then each non-negative id gets an empty Event that the database layer fills with
 * its stored arguments, and each event is copied field by field into an API record. An event that
 * comes back with none of the checked fields set becomes a null entry in the returned array.
 * Connection failures become unexpected faults with error codes, and once the database object is
 * created it is closed in the finally block.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditEventManager {
    private static final Logger logger = Logger.getLogger(AuditEventManager.class);
    private final ViewAPIContext apiCtx;
    private VDIContext ctx = null;
    /**
     * Upper bound on ids per request, checked by validate before any database work.
     */
    private static int MAX_EVENT_DETAILS = 2000;
    
    public AuditEventManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
        this.ctx = apiCtx.getVDIContext();
    }

    /**
     * API to get AuditEventDetails list based on eventsid provided
     * 
     * @param eventsId
     * @return auditEventDetailsList
     */
    public AuditEvent.AuditEventDetailsRecord[] auditEventDetails(int[] eventsId) {
        // Validation runs outside the try, so its invalid-request fault reaches the caller without
        // the rewrapping done below.
        validate(eventsId);
        VlsiAuditDatabase db = null;
        try {
            EventsDatabase dbConfig = DatabaseForwarder.getDBSettings();
            db = new VlsiAuditDatabase(dbConfig);
            // A LinkedHashMap keeps request order and merges repeated ids; e.g. ids [5, -1, 5, 7]
            // produce keys 5 and 7 and a two-element result.
            Map<Integer, Event> eventsMap = new LinkedHashMap<Integer, Event>(eventsId.length);
            for (int eventId : eventsId) {
                // Negative ids are dropped without a fault; a request holding only negative ids
                // passes validate and returns an empty array.
                if (eventId < 0) {
                    continue;
                }
                eventsMap.put(eventId, new Event());
            }

            AuditEvent.AuditEventDetailsRecord[] auditEventDetailsRecordArray = null;
            if (!db.connect(dbConfig)) {
                throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                        "Unable to connect to events database.Please check the database is up and running.");
            }
            // Fills the map's events from the database; the mapping step below reads the events
            // back from this same map.
            db.loadEventArguments(eventsMap);
            // Each entry becomes a record or null, so the array length equals the map size and it
            // may hold null slots.
            auditEventDetailsRecordArray = eventsMap.entrySet().stream().map(AuditEventManager::mapToAuditEventDetailRecord)
                    .toArray(AuditEvent.AuditEventDetailsRecord[]::new);
            return auditEventDetailsRecordArray;

        } catch (DBConnectionException e) {
            throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(), "Unable to connect to events database.Please check the database is up and running.");

        } catch (UnexpectedFault e) {
            // An UnexpectedFault from the steps above is rethrown as EVENT_DB_CANNOT_BE_CONTACTED,
            // with the original message as detail.
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(), "Failed to get events from database.", e.getMessage());
        }

        finally {
            if (db != null) {
                try {
                    // A failure to close is only logged, so it does not replace the result or the
                    // fault already leaving the method.
                    db.close();
                } catch (DBConnectionException e) {
                    logger.error("Unable to close the database connection", e);
                }
            }
        }
    }
   
    /**
     * Utility function to validate list of eventId instances
     * 
     * @param eventsId
     */
    private void validate(int[] eventsId) {
        // Accepts 1 to 2000 ids; a null, empty or oversized array is rejected as an invalid
        // request.
        if (null == eventsId || eventsId.length == 0) {
            throw FaultUtil.createInvalidRequest("There are no event id's in the request");
        } else if (eventsId.length > MAX_EVENT_DETAILS) {
            throw FaultUtil.createInvalidRequest("Too many eventId's, api expects not more than %d", MAX_EVENT_DETAILS);
        }
    }

    /**
     * Utility function to translate event attributes map to AuditEventDetailsRecord object
     * 
     * @param entrySet
     * @return auditEvent Details Record object
     */
    private static AuditEvent.AuditEventDetailsRecord mapToAuditEventDetailRecord(Map.Entry<Integer, Event> entrySet) {
        AuditEvent.AuditEventDetailsRecord auditEventDetailsRecord = new AuditEvent.AuditEventDetailsRecord();
        auditEventDetailsRecord.setEventId(entrySet.getKey());
        Event event = entrySet.getValue();
        auditEventDetailsRecord.setDesktopName((String) event.get(EventAttribute.PROP_DESKTOP_ID));
        auditEventDetailsRecord.setDesktopDisplayName((String) event.get(EventAttribute.PROP_DESKTOP_DISPLAY));
        auditEventDetailsRecord.setApplicationName((String) event.get(EventAttribute.PROP_APPLICATION_ID));
        auditEventDetailsRecord.setApplicationDisplayName((String) event.get(EventAttribute.PROP_APPLICATION_DISPLAY_NAME));
        auditEventDetailsRecord.setMachineName((String) event.get(EventAttribute.PROP_MACHINE_NAME));
        auditEventDetailsRecord.setMachineGuid((String) event.get(EventAttribute.PROP_MACHINE_ID));
        auditEventDetailsRecord.setFarmName((String) event.get(EventAttribute.PROP_FARM_ID));
        auditEventDetailsRecord.setFarmDisplayName((String) event.get(EventAttribute.PROP_FARM_DISPLAY_NAME));
        auditEventDetailsRecord.setEndUserDisplayName((String) event.get(EventAttribute.PROP_USER_DISPLAY));
        auditEventDetailsRecord.setThinappDisplayName((String) event.get(EventAttribute.PROP_THINAPP_DISPLAY));
        int processId = 0;
        // The process id is set only when present and must be stored as an Integer, since the cast
        // throws otherwise; when it is absent the record keeps its default.
        Object id = event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID);
        if(id != null){
            processId = (Integer) id;
            auditEventDetailsRecord.setProcessId(processId);
        }
        auditEventDetailsRecord.setProcessName((String) event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME));
        auditEventDetailsRecord.setRemoteApplicationId((String) event.get(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID));
        auditEventDetailsRecord.setPersistentDiskName((String) event.get(EventAttribute.PROP_USERDISKPATH_NAME));
        String rdsServerId = ((String) event.get(EventAttribute.PROP_RDSSERVER_ID));
        // The RDS server id is wrapped in its API id type only when present.
        if (rdsServerId != null) {
            auditEventDetailsRecord.setRdsServerId(new RDSServerIdX(rdsServerId));
        }
        // If no fields were set, the event was not found; return null instead of a record full of nulls
        if (isAuditEvenDetailEmpty(auditEventDetailsRecord)) {
            logger.trace("Event Id {} not found in the db", auditEventDetailsRecord.getEventId());
            return null;
        }
        return auditEventDetailsRecord;
    }

    /**
     * method to check if the parsed object is empty or has data
     * 
     * @param auditEventDetail
     * @return true : no data to construct the object, false : has data
     */
    private static boolean isAuditEvenDetailEmpty(AuditEvent.AuditEventDetailsRecord auditEventDetail) {
        // True only when all fifteen listed fields are null; the process id is not among them, so
        // a record holding only a process id counts as empty.
        return auditEventDetail.getApplicationDisplayName() == null && auditEventDetail.getApplicationName() == null && auditEventDetail.getDesktopDisplayName() == null
                && auditEventDetail.getDesktopName() == null && auditEventDetail.getEndUserDisplayName() == null && auditEventDetail.getFarmDisplayName() == null
                && auditEventDetail.getFarmName() == null && auditEventDetail.getMachineGuid() == null && auditEventDetail.getMachineName() == null
                && auditEventDetail.getPersistentDiskName() == null && auditEventDetail.getProcessName() == null && auditEventDetail.getRdsServerId() == null
                && auditEventDetail.getRemoteApplicationDescription() == null && auditEventDetail.getRemoteApplicationId() == null && auditEventDetail.getThinappDisplayName() == null;
    }
}
