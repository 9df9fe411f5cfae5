/*
 * Fetches detail records for audit events by id. validate checks the request first.
 * auditEventDetails then opens the events database with the forwarder's settings, loads the
 * arguments of each requested event into a map of Event objects, and converts each entry into a
 * record with mapToAuditEventDetailRecord. Database connection errors and unexpected faults are
 * rethrown as unexpected faults carrying an error code. Once the connection object has been
 * created, the finally block closes it.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuditEventManager {
   private static final Logger logger = Logger.getLogger(AuditEventManager.class);

   private final ViewAPIContext apiCtx;
   private VDIContext ctx = null;
   /**
    * Upper bound on ids per request, enforced by validate; 2000 ids pass and 2001 are rejected.
    */
   private static int MAX_EVENT_DETAILS = 2000;

   public AuditEventManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      ctx = apiCtx.getVDIContext();
   }

   public AuditEvent.AuditEventDetailsRecord[] auditEventDetails(final int[] eventsId) {

      validate(eventsId);
      VlsiAuditDatabase db = null;
      try {
         final EventsDatabase dbConfig = DatabaseForwarder.getDBSettings();
         db = new VlsiAuditDatabase(dbConfig);
         // Insertion order follows the request, so the result array lists events in the order in
         // which their ids first appear.
         final Map<Integer, Event> eventsMap = new LinkedHashMap<>(eventsId.length);
         AuditEvent.AuditEventDetailsRecord[] auditEventDetailsRecordArray = null;

         for (final int eventId : eventsId) {
            // Negative ids are skipped and repeated ids collapse into one entry; for example ids
            // 5, -1, 5, 7 give two map entries, 5 and 7, and a two-element result. If every id is
            // negative the map is empty and an empty array is returned.
            if (eventId >= 0) 
               eventsMap.put(eventId, new Event());
         }

         // connect reports failure by returning false rather than by throwing, so this branch
         // turns that result into a fault with its own error code.
         if (!db.connect(dbConfig)) {
            throw FaultUtil.createUnexpectedFault(
               ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
               "Unable to connect to events database.Please check the database is up and running.");
         }

         // The result is read back from the same map, so this call must fill each entry's Event in
         // place; an entry whose Event stays empty maps to null below.
         db.loadEventArguments(eventsMap);
         // Each entry becomes either a record or null, so the returned array can contain null
         // elements for events that have no stored details.
         auditEventDetailsRecordArray = eventsMap.entrySet().stream().map(AuditEventManager::mapToAuditEventDetailRecord)
            .toArray(AuditEvent.AuditEventDetailsRecord[]::new);
         return auditEventDetailsRecordArray;

      } catch (final DBConnectionException e) {
         throw FaultUtil.createUnexpectedFault(
            ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
            "Unable to connect to events database.Please check the database is up and running.");
      } catch (final UnexpectedFault e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
            ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
            "Failed to get events from database.",
            e.getMessage());
      } finally {
         if (db != null) {
            try {
               db.close();
            } catch (final DBConnectionException e) {
               logger.error("Unable to close the database connection", e);
            }
         }
      }
   }

   /**
    * Rejects a null or empty array, and arrays longer than MAX_EVENT_DETAILS, with an
    * invalid-request fault before any database work is done.
    */
   private void validate(final int[] eventsId) {

      if (null == eventsId || eventsId.length == 0) {
         throw FaultUtil.createInvalidRequest(
            "There are no event id's in the request");
      }

      if (eventsId.length > MAX_EVENT_DETAILS) {
         throw FaultUtil.createInvalidRequest(
            "Too many eventId's, api expects not more than %d", MAX_EVENT_DETAILS);
      }
   }

   /**
    * Copies each known event attribute into the record by casting the stored value to its expected
    * type, and returns null when none of the checked fields was filled.
    */
   private static AuditEvent.AuditEventDetailsRecord mapToAuditEventDetailRecord(final Map.Entry<Integer, Event> entrySet) {
      final AuditEvent.AuditEventDetailsRecord auditEventDetailsRecord = new AuditEvent.AuditEventDetailsRecord();
      auditEventDetailsRecord.setEventId(entrySet.getKey());
      final Event event = entrySet.getValue();
      auditEventDetailsRecord.setDesktopName((String)event.get(EventAttribute.PROP_DESKTOP_ID));
      auditEventDetailsRecord.setDesktopDisplayName((String)event.get(EventAttribute.PROP_DESKTOP_DISPLAY));
      auditEventDetailsRecord.setApplicationName((String)event.get(EventAttribute.PROP_APPLICATION_ID));
      auditEventDetailsRecord.setApplicationDisplayName((String)event.get(EventAttribute.PROP_APPLICATION_DISPLAY_NAME));
      auditEventDetailsRecord.setMachineName((String)event.get(EventAttribute.PROP_MACHINE_NAME));
      auditEventDetailsRecord.setMachineGuid((String)event.get(EventAttribute.PROP_MACHINE_ID));
      auditEventDetailsRecord.setFarmName((String)event.get(EventAttribute.PROP_FARM_ID));
      auditEventDetailsRecord.setFarmDisplayName((String)event.get(EventAttribute.PROP_FARM_DISPLAY_NAME));
      auditEventDetailsRecord.setEndUserDisplayName((String)event.get(EventAttribute.PROP_USER_DISPLAY));
      auditEventDetailsRecord.setThinappDisplayName((String)event.get(EventAttribute.PROP_THINAPP_DISPLAY));
      // setProcessId is called only when the attribute is present; an absent process id is never
      // written as 0.
      int processId = 0;
      final Object id = event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID);

      if (id != null) {
         processId = (Integer)id;
         auditEventDetailsRecord.setProcessId(processId);
      }

      auditEventDetailsRecord.setProcessName((String)event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME));
      auditEventDetailsRecord.setRemoteApplicationId((String)event.get(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID));
      auditEventDetailsRecord.setPersistentDiskName((String)event.get(EventAttribute.PROP_USERDISKPATH_NAME));

      final String rdsServerId = (String)event.get(EventAttribute.PROP_RDSSERVER_ID);

      // The raw server id string is wrapped in RDSServerIdX only when it is present.
      if (rdsServerId != null) {
         auditEventDetailsRecord.setRdsServerId(new RDSServerIdX(rdsServerId));
      }

      // A record with no attribute data is treated as an id that does not exist in the database.
      if (isAuditEvenDetailEmpty(auditEventDetailsRecord)) {
         logger.trace("Event Id {} not found in the db", auditEventDetailsRecord.getEventId());
         return null;
      }

      return auditEventDetailsRecord;
   }

   /**
    * True only when every one of the listed string and id fields is null.
    */
   private static boolean isAuditEvenDetailEmpty(final AuditEvent.AuditEventDetailsRecord auditEventDetail) {
      return auditEventDetail.getApplicationDisplayName() == null && auditEventDetail.getApplicationName() == null
         && auditEventDetail.getDesktopDisplayName() == null && auditEventDetail.getDesktopName() == null
         && auditEventDetail.getEndUserDisplayName() == null && auditEventDetail.getFarmDisplayName() == null
         && auditEventDetail.getFarmName() == null && auditEventDetail.getMachineGuid() == null
         && auditEventDetail.getMachineName() == null && auditEventDetail.getPersistentDiskName() == null
         && auditEventDetail.getProcessName() == null && auditEventDetail.getRdsServerId() == null
         && auditEventDetail.getRemoteApplicationDescription() == null
         && auditEventDetail.getRemoteApplicationId() == null && auditEventDetail.getThinappDisplayName() == null;
   }
}
