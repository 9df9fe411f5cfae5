/*
 * Builds one page of helpdesk activity audit records for a query. The constructor tags the query
 * with the wire name of the HelpdeskActivityView type. generateResultSet opens a VlsiAuditDatabase
 * from the inherited event database configuration, checks that it connects, and fetches the rows
 * for the given start index and page size. Connection problems become faults carrying an error
 * code, and once the database object exists it is closed on every path.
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

public class HelpdeskActivityViewQuery extends CommonEventViewQuery {


	public HelpdeskActivityViewQuery(Query.Definition def) {
		super(def);
		// The query id comes from the type map entry for AuditEvent.HelpdeskActivityView, so it
		// follows that type's WSDL name rather than a literal string.
		this.queryId = new QueryIdX(TYPE_MAP.getVmodlType(AuditEvent.HelpdeskActivityView.class).getWsdlName());
	}

	@Override
	protected List<AuditEvent.HelpdeskActivityView> generateResultSet(int resultIndex, int resultSize) {

        // Declared outside the try so the finally block can see it; it stays null if getDbConfig
        // or the constructor throws, and then nothing is closed.
        VlsiAuditDatabase db = null;

        try {
            EventsDatabase dbConfig = getDbConfig();
            db = new VlsiAuditDatabase(dbConfig);

            // A false return from connect is a separate failure from DBConnectionException and
            // gets its own error code.
            if (!db.connect(dbConfig)) {
                throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(), "Unable to connect to events database."
                        + "Please check the database is up and running.");
            }

            return db.getHelpdeskActivityList(queryDef, resultIndex, resultSize);
        } catch (DBConnectionException e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(), "Unable to connect to events database."
                    + "Please check the database is up and running.");
        } catch (ViewRuntimeFault ex) {
            // A ViewRuntimeFault is rethrown as is, so it is never rewrapped as a connection
            // failure.
            throw ex;
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (DBConnectionException e) {
                    // A close failure is only logged, so it never replaces the result or the fault
                    // already leaving the method.
                    log.error("Unable to close the database connection", e);
                }
            }
        }

	}

}
