package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
 * Class to handle sql server specific query handling
 */
public class SQLQueryHandler extends EventQueryHandler {

    /**
     * Constructor to initialize the connection and database configuration properties.
     * @param conn - DB connection
     * @param dbConfig -database configuration properties
     */
    public SQLQueryHandler(Connection conn, DatabaseConfig dbConfig) {
        super(conn, dbConfig);
    }

    private static final Logger logger =
            Logger.getLogger(SQLQueryHandler.class);

    /**
     * Prepares the query and parameters to obtain the events from the database
     *
     * @param queryDef - Query object definition
     * @param dbQuery
     * @return - Prepared statement with the query to be released and
     * query parameters to be used as filter
     */
    @Override
    protected PreparedStatement getEventList(Query.Definition queryDef, int startIndex,
                                             int numOfEvents, EventDbQuery dbQuery) {
        // The whole SQL Server batch is a single statement, so there is no separate
        // temporary-table step as in the Oracle handler.
        PreparedStatement stmt = null;
        String query = dbQuery.getEventQuery(queryDef, startIndex, numOfEvents);

        stmt = doProcessEvents(query, dbQuery, queryDef);

        return stmt;
    }

    /**
     * No explicit COMMIT is issued. The SQL Server query writes only to a table variable inside
     * its own batch.
     */
    @Override
    protected void commit() {
        //Do nothing
    }

    /**
     * Constructs the countingquery for MSSQL database
     * with filter criteria.
     *
     * @param queryDef - Query object definition
     * @param dbQuery
     * @return - Prepared statement with the query to be released and
     * query parameters to be used as filter
     */
    @Override
    protected PreparedStatement getEventCount(Query.Definition queryDef, EventDbQuery dbQuery) {
        PreparedStatement stmt = null;
        String query = dbQuery.getEventCountQuery(queryDef);

        stmt = doProcessEvents(query, dbQuery, queryDef);

        return stmt;
    }

    /**
     * The caller owns the returned statement and must close it.
     */
    @Override
    protected PreparedStatement doProcessEvents(String query, EventDbQuery dbQuery, Query.Definition queryDef) {
        PreparedStatement stmt = null;

        try {
        stmt = doPrepareStatement(query);
        // The index is reset once, before both passes. The false pass is bound before the true
        // pass because its WHERE clause comes first in the query text.
        dbQuery.setParam(1);
        stmt = dbQuery.fillQueryParameterValuesFromFilter(queryDef.filter, stmt, false);
        stmt = dbQuery.fillQueryParameterValuesFromFilter(queryDef.filter, stmt, true);

        return stmt;
        } catch (SQLException e) {
            logger.error("Failed to get events count from database:", e);
            throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
        }
    }
}
