/*
 * Serves logon timing data for a session from two sources. Client timing data comes from the
 * session itself through HelpDeskOperationUtil.callOperation, which applies the privilege checks,
 * and arrives Base64-encoded under the "logon_time" key. Logon segment data is read instead from
 * the events database configured for the database forwarder, with a connection opened and closed
 * on each call. The API context is kept from construction and used for every helpdesk call.
 */
package com.solbevo.vdi.vlsi.server.helpdesk;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.LogonTiming;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.HashMap;
import java.util.Map;

public class LogonTimingManager {

  private static final Logger log = Logger.getLogger(LogonTimingManager.class);
  private static final String LOGON_TIME_KEY_NAME = "logon_time";
  private ViewAPIContext ctx;

  public LogonTimingManager(ViewAPIContext apiCtx) {
    this.ctx = apiCtx;
  }

  /**
   * Returns the decoded JSON text, or null when the operation returns no map or no "logon_time"
   * entry. A decode failure is wrapped as an unexpected fault rather than returned as null.
   */
  public String getClientLogonTimingData(SessionId id) {
    SessionIdX idX = new SessionIdX(id);
    log.debug("Getting logon timing data for session with id {} in cluster: {}",
        idX.getInternalId(), idX.getHostingClusterId());
    Map<String, Object> result = HelpDeskOperationUtil.callOperation(ctx, idX, HelpdeskOperationCode.LOGON_TIME_INFO, new HashMap<>());
    if (result != null && result.containsKey(LOGON_TIME_KEY_NAME)) {
      // toString() is applied to the value, so any stored type is accepted as long as its string
      // form is Base64 text.
      Object metricsObj = result.get(LOGON_TIME_KEY_NAME);
      String json = null;
      try {
        // decode the data to get the json string
        json = Base64.decode(metricsObj.toString());
      } catch (Exception e) {
        throw FaultUtil.createUnexpectedFault(e, "Cannot parse the logon time data.");
      }
      return json;
    }
    log.debug("Could not get logon timing data for session with id {}",
        id);
    return null;
  }

  /**
   * Looks up the segment by the session's internal id. A missing row raises an entity-not-found
   * fault, and a failed connect raises an unexpected fault.
   */
  public LogonTiming.LogonSegmentRecord getLogonSegment(SessionId sessionId) {
    SessionIdX idX = new SessionIdX(sessionId);
    log.debug("Getting logon timing data for session with id: {}",
        sessionId);

    VlsiAuditDatabase db = null;
    try {

      // The same settings object both builds the database wrapper and is passed again to connect.
      EventsDatabase dbConfig = DatabaseForwarder.getDBSettings();

      db = new VlsiAuditDatabase(dbConfig);
      String logonSegment = null;
      if (db.connect(dbConfig)) {
        logonSegment = db.getLogonSegment(idX.getInternalId());
        if(null == logonSegment){
          log.debug("Failed to retrieve logon segment data for session id: {}", idX);
          throw FaultUtil.createEntityNotFound(idX,
              "Failed to retrieve logon segment data by session id.");
        }
      } else {
        throw FaultUtil.createUnexpectedFault(
            "Unable to connect to events database." +
                "Please check the database is up and running.");
      }
      LogonTiming.LogonSegmentRecord logonSegmentRecord = new LogonTiming.LogonSegmentRecord();
      logonSegmentRecord.setLogonSegmentData(logonSegment);
      return logonSegmentRecord;

    } catch(DBConnectionException e) {
      throw FaultUtil.createUnexpectedFault(
          "Unable to connect to events database." +
              "Please check the database is up and running.");
    } finally {
      // db stays null if the constructor threw, so close is then skipped. A close failure is
      // logged, not thrown, so it never replaces the returned record or an earlier fault.
      if(null != db) {
        try {
          db.close();
        } catch (DBConnectionException ex) {
          log.error("Unable to close the database connection", ex);
        }
      }
    }

  }
}
