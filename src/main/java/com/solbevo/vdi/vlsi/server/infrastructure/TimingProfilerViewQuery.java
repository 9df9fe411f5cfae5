/*
 * Fetches one page of timing profiler events from the events database for the generic event query
 * machinery. The query id is the WSDL name of the TimingProfilerView type. Each generateResultSet
 * call opens its own database connection, reads the requested window and closes the connection in
 * finally.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.List;

public class TimingProfilerViewQuery extends CommonEventViewQuery {
   public TimingProfilerViewQuery(final Query.Definition def) {
      super(def);
      // The id is derived from the VMODL type map, so it follows the type's WSDL name.
      queryId = new QueryIdX(
            TYPE_MAP.getVmodlType(AuditEvent.TimingProfilerView.class).getWsdlName());
   }

   @Override
   protected List<AuditEvent.TimingProfilerView> generateResultSet(final int resultIndex,
                                                        final int resultSize) {

      VlsiAuditDatabase db = null;
      try {
         // Connect to database
         final EventsDatabase dbConfig = getDbConfig();

         db = new VlsiAuditDatabase(dbConfig);
         // A false return from connect and a DBConnectionException lead to different error codes,
         // so clients can tell an unreachable database from a failed connection.
         if (!db.connect(dbConfig)) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(
                  ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                  "Unable to connect to events database. Please check the database is up and running.");
         }

         // resultIndex and resultSize select the page window passed through to the database query
         // together with queryDef.
         return db.getTimingProfilerList(queryDef, resultIndex, resultSize);
      } catch (final DBConnectionException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
               "Unable to connect to events database. Please check the database is up and running.");
      } catch (final ViewRuntimeFault vrf) {
         // ViewRuntimeFaults propagate unchanged rather than being replaced by another fault.
         throw vrf;
      } finally {
         // db stays null if the VlsiAuditDatabase constructor threw, so there is nothing to close.
         // Close failures are only logged, so they never replace the result or the fault already
         // in flight.
         if (db != null) {
            try {
               db.close();
            } catch (final DBConnectionException e) {
               log.error("Unable to close the database connection", e);
            }
         }
      }
   }
}
