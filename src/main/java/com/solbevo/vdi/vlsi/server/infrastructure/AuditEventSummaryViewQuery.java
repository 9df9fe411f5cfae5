/*
 * Pages audit event summaries out of the events database for the query framework. The base class
 * calls generateResultSet with a start index and a page size. Each call opens its own
 * VlsiAuditDatabase, runs the summary query for the stored query definition, and closes the
 * connection in finally.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.List;

public class AuditEventSummaryViewQuery extends CommonEventViewQuery {
   private final static Logger log = Logger.getLogger(AuditEventSummaryViewQuery.class);

   public AuditEventSummaryViewQuery(final Query.Definition def) {
      super(def);
      // The query id is taken from the WSDL name of the AuditEventSummaryView type.
      queryId = new QueryIdX(TYPE_MAP.getVmodlType(AuditEvent.AuditEventSummaryView.class).getWsdlName());
   }

   @Override
   protected List<AuditEvent.AuditEventSummaryView> generateResultSet(final int resultIndex, final int resultSize) {
      VlsiAuditDatabase db = null;
      try {
         final EventsDatabase dbConfig = getDbConfig();
         db = new VlsiAuditDatabase(dbConfig);
         // connect returns false instead of throwing when the database cannot be reached, so that
         // case is raised here as a fault with its own error code.
         if (!db.connect(dbConfig)) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
               "Unable to connect to events database.Please check the database is up and running.");
         }

         return db.getAuditEventSummaryList(queryDef, resultIndex, resultSize);

      } catch (final DBConnectionException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
            ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
            "Unable to connect to events database.Please check the database is up and running.");
      }catch (final ViewRuntimeFault e) {
         throw e;
      }catch (final Exception e) {
        throw FaultUtil.createUnexpectedFault("Failed to get events from database.",e.getMessage());
      } finally {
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
