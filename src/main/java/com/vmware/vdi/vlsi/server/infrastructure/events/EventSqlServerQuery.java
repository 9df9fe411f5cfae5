package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.query.Query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Class to handle SQL specific event queries
 */
public class EventSqlServerQuery extends EventDbQuery {

    private static final Logger logger =
            Logger.getLogger(EventSqlServerQuery.class);

    private static Map<String, List<String>> sqlmap = new LinkedHashMap<String, List<String>>();
    
    public EventSqlServerQuery(String tablePrefixName) {
       super(tablePrefixName);
    }
    
    /**
     * Builds the query string to obtain the total count of the events
     * based on the filter criteria.
     *
     * @param def - Definition of the query object
     * @return - Query string
     */
    @Override
    public String getEventCountQuery(Query.Definition def) {
        // The count runs as one batch. It first copies the rows that pass the filter into the
        // table variable @EventTable, then counts them after the argument joins.
        // getTempTableAttributes must supply the column definitions and the closing parenthesis,
        // because none is appended here.
        StringBuilder countQuery = new StringBuilder();

        String eventTableAttr = getEventTableAttributes();
        countQuery.append("Declare @EventTable table (");
        countQuery.append(getTempTableAttributes());
        countQuery.append("INSERT INTO @EventTable (");
        countQuery.append(eventTableAttr);
        countQuery.append(") SELECT ");
        countQuery.append(" ");
        countQuery.append(eventTableAttr);
        countQuery.append(" FROM ");
        countQuery.append(eventTableName);
        countQuery.append(" WITH (NOLOCK) ");

        // The filter is rendered twice. The false pass limits the rows copied into @EventTable,
        // and the true pass filters again after the joins. Placeholders appear in this text order,
        // so callers fill parameters in the same false-then-true order.
        if (def.filter != null) {
            String buf = applyFilterToQuery(def.filter, false);
            if (!buf.isEmpty()) {
                countQuery.append(" WHERE ");
                countQuery.append(buf);
            }
        }
        countQuery.append(" ORDER BY ");
        countQuery.append(EventAttribute.PROP_TIME);
        countQuery.append(" DESC, ");
        countQuery.append("EventID");
        countQuery.append(" DESC");

        // COUNT(1) counts the rows left after the LEFT OUTER JOINs and the second filter.
        countQuery.append(" SELECT COUNT(1) ");
        countQuery.append(" FROM ");
        countQuery.append("@EventTable E");
        countQuery.append(getLeftJoinClause());

        if (def.filter != null) {
            String buf = applyFilterToQuery(def.filter, true);
            if (!buf.isEmpty()) {
                countQuery.append(" WHERE ");
                countQuery.append(buf);
            }
        }
        String query = countQuery.toString();
        logger.trace(" Query for the number of events retrieved" + query);
        return query;
    }

    /**
     * Builds the query string to fetch the events from the database
     * based on the filter criteria specified.
     *
     * @param def - Defintion of the query object
     * @param startIndex - start index of the collection
     * @param numOfEvents - total number of events to be retrieved.
     * @return - Query String.
     */
    @Override
    public String getEventQuery(Query.Definition def, int startIndex, int numOfEvents) {
        StringBuilder buffer = new StringBuilder();

        String eventTableAttr = getEventTableAttributes();
        buffer.append("Declare @EventTable table (");
        buffer.append(getTempTableAttributes());
        buffer.append("INSERT INTO @EventTable (");
        buffer.append(eventTableAttr);
        buffer.append(") SELECT ");
        buffer.append(" ");
        buffer.append(eventTableAttr);
        buffer.append(" FROM ");
        buffer.append(eventTableName);
        buffer.append(" WITH (NOLOCK) ");

        if (def.filter != null) {
            String buf = applyFilterToQuery(def.filter, false);
            if (!buf.isEmpty()) {
                buffer.append(" WHERE ");
                buffer.append(buf);
            }
        }
        buffer.append(" ORDER BY ");
        buffer.append(EventAttribute.PROP_TIME);
        buffer.append(" DESC, ");
        buffer.append("EventID");
        buffer.append(" DESC");

        // TOP covers everything up to the end of the requested page, so the caller still has to
        // skip the first startIndex rows. For example, startIndex 20 and numOfEvents 10 give TOP
        // 30. The sum is int arithmetic and wraps negative past Integer.MAX_VALUE.
        buffer.append(" SELECT TOP ");
        buffer.append(startIndex + numOfEvents);
        buffer.append(" ");
        buffer.append(getColumnList());
        buffer.append(" FROM ");
        buffer.append("@EventTable E");

        buffer.append(getLeftJoinClause());

        if (def.filter != null) {
            String buf = applyFilterToQuery(def.filter, true);
            if (!buf.isEmpty()) {
                buffer.append(" WHERE ");
                buffer.append(buf);
            }
        }
        // Rows in a table variable have no guaranteed order, so this ORDER BY decides which rows
        // TOP keeps. EventID breaks ties between events with equal time.
        buffer.append(" ORDER BY ");
        buffer.append(EventAttribute.PROP_TIME);
        buffer.append(" DESC, ");
        buffer.append("EventID");
        buffer.append(" DESC");

        String query = buffer.toString();
        logger.trace("Query to return the events " + query);
        return query;
    }

    /**
     * Returns the list of columns to be selected
     * as part of the select query
     *
     * @return - String of all attributes of the query separated by comma
     */
    @Override
    protected String getColumnList()
    {
        // Each optional attribute adds ",<expression> <attr>", which aliases the column back to
        // the attribute name.
        StringBuilder sb = new StringBuilder();
        sb.append(" ");
        sb.append("E").append(".").append(getMandatoryEventAttributes());

        Map<String, List<String>> opts = getOptionalEventAttributeMap();
        for (Map.Entry<String, List<String>> entry : opts.entrySet())
        {
            String key = entry.getKey();
            List<String> attribs = entry.getValue();
            for(String attr:attribs) {
                sb.append(",");
                // The prefix is "<key>Table", which is the alias getLeftJoinClause gives only to
                // the strValue pivot.
                if (attr.equals(EventAttribute.PROP_MACHINE_ID.name)) {
                    sb.append(key).append("Table.");
                }
                sb.append(attr);
                // For intValue and strBlobValue each attribute is its own joined subquery, aliased
                // by the attribute name. For example, key intValue and attr Foo give
                // ",Foo.intValue Foo".
                if (key.equals("intValue")) {
                    sb.append(".").append("intValue");
                } else if (key.equals("strBlobValue")) {
                    sb.append(".").append("strBlobValue");
                }
                sb.append(" ").append(attr);
            }
        }
        return sb.toString();
    }

    /**
    * Left join clause to be added as part of the
    * select query.
    *
    * @return - LEFT OUTER JOIN clause for each optional attribute.
    */
    @Override
    protected String getLeftJoinClause()
    {
       StringBuilder sb = new StringBuilder();

       Map<String, List<String>> opts = getOptionalEventAttributeMap();
       for (Map.Entry<String, List<String>> entry : opts.entrySet())
       {
           String key = entry.getKey();
           List<String> attribs = entry.getValue();

           // All strValue attributes are fetched in one PIVOT, which yields one row per eventid
           // with one column per attribute name. Only events already in @EventTable are read. MAX
           // keeps a single value when a name repeats for one event.
           if (key.equals("strValue")) {
               sb.append(" LEFT OUTER JOIN ((SELECT * FROM ( SELECT ").append(argumentTableName).append(".[eventid], [name], [").append(key).append("] FROM ").
                  append(argumentTableName).append(" WITH (NOLOCK) INNER JOIN @EventTable ET ON ").append(argumentTableName).append(".[eventid]=ET.[eventid]").
                  append(") AS SourceTable PIVOT (MAX([").append(key).append("]) FOR [name] IN (");
               for (String attr : attribs) {
                  sb.append("[").append(attr).append("],");
               }
               // This drops the trailing comma. The list must not be empty, or the character
               // removed is the "(" of "IN (".
               sb.deleteCharAt(sb.length()-1);
               sb.append(")) AS PivotTable)) ");
               sb.append(key).append("Table").append(" ON ");
               sb.append("E").append(".eventid=").append(key).append("Table.eventid");

           } else {
              // Every other key gets one LEFT OUTER JOIN per attribute. The attribute text is used
              // both inside quotes and as the alias, so it must be a plain identifier with no
              // quote character.
              for (String attr:attribs) {
                 sb.append(" LEFT OUTER JOIN (SELECT EventID,");
                 sb.append(key);
                 sb.append(" FROM ");
                 sb.append(argumentTableName);
                 sb.append(" WITH (NOLOCK) ");
                 sb.append(" WHERE (Name = '");
                 sb.append(attr);
                 sb.append("')) ");
                 sb.append(attr);
                 sb.append(" ON E.EventID = ");
                 sb.append(attr);
                 sb.append(".EventID");
              }
           }
       }
       return sb.toString();
    }

    /**
     * The map is static and shared by every instance, and it is filled only on the first call.
     * Keys are SQL type fragments, and LinkedHashMap keeps nvarchar, int and datetime in that
     * order.
     */
    @Override
    protected Map<String, List<String>> getEventTableAttributeMap() {

    if (sqlmap.isEmpty()) {
        sqlmap.put(" nvarchar(512) ", evtTableNvarcharAttr);
        sqlmap.put(" int ", evtTableIntegerAttr);
        sqlmap.put(" datetime ", evtTableTimeAttr);
    }
    return sqlmap;
  }

    /**
     *
     * Not needed for SQL Server, so this function returns null.
     * @param def - Definition of the query object
     * @param processEventList - boolean variable for the value of the event list
     * @param startIndex - start index of the collection
     * @param numOfEvents - total number of events to be retrieved.
     * @return - null
     */
    @Override
    protected StringBuilder[] createTempTable(Query.Definition def, boolean processEventList, int startIndex, int numOfEvents) {
        // Callers must not index the result. SQLQueryHandler never calls this method.
        return null;
    }
}
