/*
 * Gets logon timing data for one session in two ways. The first asks the agent live through the
 * shared helpdesk operation path, which also enforces view privileges. The second reads the logon
 * segment stored in the events database. The agent path returns decoded JSON text, or null when
 * the agent gives nothing. The database path returns a record or throws a fault, and it always
 * closes its connection.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.LogonTiming;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.HashMap;
import java.util.Map;

/** VLSI level root logon timing manager */
public class LogonTimingManager {

    private static final Logger log = Logger.getLogger(LogonTimingManager.class);
    private static final String LOGON_TIME_KEY_NAME = "logon_time";

    /**
     * Used only by the agent path for privilege checks and routing; getLogonSegment does not read
     * it.
     */
    private ViewAPIContext ctx;

    public LogonTimingManager(ViewAPIContext apiCtx) {
        this.ctx = apiCtx;
    }

    /**
     * Retrieve logon time metrics
     */
    public String getClientLogonTimingData(SessionId id) {
        SessionIdX idX = new SessionIdX(id);
        log.debug("Getting logon timing data for session with id {} in cluster: {}", idX.getInternalId(), idX.getHostingClusterId());

        // Sends LOGON_TIME_INFO with an empty parameter map; privilege faults from callOperation
        // reach the caller unchanged.
        Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, idX, HelpdeskOperationCode.LOGON_TIME_INFO, new HashMap<>());

        // A null response, or one without the logon_time key, yields null rather than a fault, so
        // callers must handle a null result.
        if (result == null || !result.containsKey(LOGON_TIME_KEY_NAME)) {
            log.debug("Could not get logon timing data for session with id {}", id);
            return null;
        }

        Object metricsObj = result.get(LOGON_TIME_KEY_NAME);
        String json = null;
        try {
            // The value is read through toString and decoded with the Base64 helper into the
            // returned text; any exception here, including a null value under the key, becomes an
            // unexpected fault that carries the cause.
            json = Base64.decode(metricsObj.toString());
        } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Cannot parse the logon time data.");
        }

        return json;
    }

    /**
     * Retrieve logon segment
     */
    public LogonTiming.LogonSegmentRecord getLogonSegment(SessionId sessionId) {
        SessionIdX idX = new SessionIdX(sessionId);
        log.debug("Getting logon timing data for session with id: {}", sessionId);

        // Declared outside the try so the finally block can close it on every exit path.
        VlsiAuditDatabase db = null;
        try {
            EventsDatabase dbConfig = DatabaseForwarder.getDBSettings();
            db = new VlsiAuditDatabase(dbConfig);

            String logonSegment = null;
            // A false return from connect and a thrown DBConnectionException lead to the same
            // unexpected fault message.
            if (db.connect(dbConfig)) {
                logonSegment = db.getLogonSegment(idX.getInternalId());
            } else {
                throw FaultUtil.createUnexpectedFault("Unable to connect to events database." +
                                "Please check the database is up and running.");
            }

            // A session with no stored segment is reported as entity-not-found for that session
            // id, not returned as null.
            if (null == logonSegment) {
                log.debug("Failed to retrieve logon segment data for session id: {}", idX);
                throw FaultUtil.createEntityNotFound(idX, "Failed to retrieve logon segment data by session id.");
            }

            LogonTiming.LogonSegmentRecord logonSegmentRecord = new LogonTiming.LogonSegmentRecord();
            logonSegmentRecord.setLogonSegmentData(logonSegment);
            return logonSegmentRecord;
        } catch (DBConnectionException e) {
            // This fault is created without the caught exception, so its details stay out of the
            // fault.
            throw FaultUtil.createUnexpectedFault("Unable to connect to events database." +
                                "Please check the database is up and running.");
        } finally {
            // Close is attempted on every exit; a close failure is only logged, so it cannot
            // replace the returned record or a fault already being thrown.
            if (db != null) {
                try {
                    db.close();
                } catch (DBConnectionException e) {
                    log.error("Unable to close the database connection", e);
                }
            }
        }
    }
}
