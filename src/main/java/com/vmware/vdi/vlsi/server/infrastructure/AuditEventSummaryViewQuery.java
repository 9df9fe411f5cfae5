/*
 * Serves one page of audit event summary rows for a view query by reading them from the events
 * database. The query id is the WSDL name of the summary view type. Each page request opens its
 * own database connection and closes it afterwards.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.List;

public class AuditEventSummaryViewQuery extends CommonEventViewQuery {
    private static final Logger log = Logger.getLogger(AuditEventSummaryViewQuery.class);

    public AuditEventSummaryViewQuery(Query.Definition def) {
        super(def);
        // The id comes from the WSDL name registered for AuditEventSummaryView, which ties this
        // query to that result type.
        queryId = new QueryIdX(TYPE_MAP.getVmodlType(AuditEvent.AuditEventSummaryView.class).getWsdlName());
    }

    @Override
    protected List<AuditEvent.AuditEventSummaryView> generateResultSet(int resultIndex, int resultSize) {
        VlsiAuditDatabase db = null;
        try {
            EventsDatabase dbConfig = getDbConfig();
            db = new VlsiAuditDatabase(dbConfig);
            if (!db.connect(dbConfig)) {
                throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                        "Unable to connect to events database.Please check the database is up and running.");
            }
            // The inherited query definition and the two page bounds are passed unchanged to the
            // database layer, which builds the list.
            List<AuditEvent.AuditEventSummaryView> list = db.getAuditEventSummaryList(queryDef, resultIndex, resultSize);
            return list;
        } catch (DBConnectionException e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(), "Unable to connect to events database.Please check the database is up and running.");
        } catch (ViewRuntimeFault t) {
            // ViewRuntimeFault is rethrown as is, so the catch-all below does not wrap it a second
            // time.
            throw t;
        } catch (Exception e) {
            // Any other exception becomes a generic unexpected fault carrying its message.
            throw FaultUtil.createUnexpectedFault("Failed to get events from database.", e.getMessage());

        } finally {
            if (db != null) {
                // Close failures are only logged, so they do not hide the page or the fault being
                // returned.
                try {
                    db.close();
                } catch (DBConnectionException e) {
                    log.error("Unable to close the database connection", e);
                }
            }
        }
    }
}
