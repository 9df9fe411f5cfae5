package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Class to add Oracle specific query processing.
 */
public class OracleQueryHandler extends EventQueryHandler {

    /**
     * Constructor to initialize the connection and database configuration properties.
     * @param conn - DB connection
     * @param dbConfig -database configuration properties
     */
    public OracleQueryHandler(Connection conn, DatabaseConfig dbConfig) {
        super(conn, dbConfig);
    }

    private static final Logger logger =
            Logger.getLogger(OracleQueryHandler.class);

    /**
     * Prepares the query and parameters to obtain the events from the database.
     *
     * @param queryDef - Definition of the query object
     * @param startIndex - starting index of the result set
     * @param numOfEvents - total number of events to be retrieved.
     * @param dbQuery
     * @return -Prepared statement with the query string and query parameters.
     */
    @Override
    protected PreparedStatement getEventList(Query.Definition queryDef, int startIndex, int numOfEvents, EventDbQuery dbQuery) {
        PreparedStatement stmt = null;
        try {
            // The temporary-table statements must run before the event query that reads from them.
            StringBuilder[] compositequery = dbQuery.createTempTable(queryDef, true, startIndex, numOfEvents);

            doProcessEvents(dbQuery, queryDef, compositequery);
            String query = dbQuery.getEventQuery(queryDef, startIndex, numOfEvents);

            stmt = doPrepareStatement(query);
            // The parameter index restarts at 1 before the filter values are bound. Only the true
            // pass is bound here, because the false pass was bound in doProcessEvents.
            dbQuery.setParam(1);
            stmt = dbQuery.fillQueryParameterValuesFromFilter(queryDef.filter, stmt, true);

            return stmt;
        } catch (SQLException e) {
            logger.error("Failed to get events from database:", e);
            throw FaultUtil.createUnexpectedFault("Failed to get events from database.");
        }
    }

    /**
     * This runs an explicit COMMIT statement on the connection. A failure is reported with the
     * same fault text as a fetch failure.
     */
    @Override
    protected void commit() {
     try (PreparedStatement stmt = doPrepareStatement(" COMMIT ")) {
         stmt.execute();
     } catch (SQLException e) {
         logger.error("Failed to get events from database:", e);
         throw FaultUtil.createUnexpectedFault("Failed to get events from database.");
     }
    }

    /**
     * Constructs the num event query for Oracle database
     * with filter criteria specified in the query object definiton.
     *
     * @param queryDef - Query object definition
     * @param dbQuery
     * @return - The prepared statement with the query to be released and
     * the query parameter values to be used as filters for the query.
     */
    @Override
    protected PreparedStatement getEventCount(Query.Definition queryDef, EventDbQuery dbQuery) {
        PreparedStatement stmt = null;
        try {
            // The count uses no paging, so both bounds are 0.
            StringBuilder[] compositequery = dbQuery.createTempTable(queryDef, false, 0, 0);

            doProcessEvents(dbQuery, queryDef, compositequery);
            String query = dbQuery.getEventCountQuery(queryDef);

            stmt = doPrepareStatement(query);
            dbQuery.setParam(1);
            stmt = dbQuery.fillQueryParameterValuesFromFilter(queryDef.filter, stmt, true);
            return stmt;
        } catch (SQLException e) {
            logger.error("Failed to get events count from database:", e);
            throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
        }
    }

    /**
     * compositequery[0] must return a count in column 1, and [1] runs only when that count is 0.
     * The last entry runs on every call with the false-pass filter parameters. At least two
     * entries are needed whenever the count is 0.
     */
    protected void doProcessEvents(EventDbQuery dbQuery, Query.Definition queryDef, StringBuilder[] compositequery) {
       PreparedStatement stmt = null;
       ResultSet resultset = null;
       int count = 0;

       try {

           stmt = doPrepareStatement(compositequery[0].toString());
           stmt.execute();

           resultset = stmt.getResultSet();
           // No result set or no row leaves count at 0, so the [1] step runs.
           if (resultset != null && resultset.next()) {
              count = resultset.getInt(1);
           }

           // Each statement is closed before stmt is reassigned, because the finally block closes
           // only the last one.
           closeStatement(stmt);

           if (count == 0) {
              stmt = doPrepareStatement(compositequery[1].toString());
              stmt.execute();
              closeStatement(stmt);
           }
           // With exactly two entries, this runs [1] again after it may already have run above.
           stmt = doPrepareStatement(compositequery[compositequery.length - 1].toString());
           dbQuery.setParam(1);
           stmt = dbQuery.fillQueryParameterValuesFromFilter(queryDef.filter, stmt, false);

           stmt.execute();

       } catch (SQLException e) {
           logger.error("Failed to get events count from database:", e);
           throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
       } finally {
           // This closes whichever statement stmt holds at exit. Earlier ones were already closed.
           closeStatement(stmt);
       }
    }
}
