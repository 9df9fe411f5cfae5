/*
 * Builds Oracle SQL for listing and counting events through a temporary table. createTempTable
 * yields three statements: a catalog check for EVTTEMPTABLE, its creation as a global temporary
 * table whose rows are deleted at commit, and an insert of the filtered event rows. The count and
 * page queries both read EvtTempTable, so they must run after that insert and before the
 * transaction commits. Both reads left-join the argument table once per optional attribute, or
 * through one PIVOT for string attributes. getColumnList, strValueCheck and getLeftJoinClause must
 * therefore agree on the column names those joins produce.
 */
package com.solbevo.vdi.vlsi.server.infrastructure.events;

import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventOracleQuery extends EventDbQuery {

    private static final Logger logger = Logger.getLogger(EventOracleQuery.class);

    /**
     * Oracle column type texts used as keys of orcmap, each mapped to the attribute names declared
     * with that type.
     */
    public static final String NVARCHAR2TYPE = " NVARCHAR2(512) ";
    public static final String NUMBERTYPE = " NUMBER ";
    public static final String NUMBERTYPEOPTION = " NUMBER(*,0)";
    public static final String TIMESTAMPTYPE = " TIMESTAMP(6) ";

    private static Map<String, List<String>> orcmap = new LinkedHashMap<String, List<String>>();
    /**
     * EventID is declared as NUMBER and Acknowledged as NUMBER(*,0), an integer column.
     */
    protected static ArrayList<String> numberAttr = new ArrayList<String>();
    protected static ArrayList<String> numberOptAttr = new ArrayList<String>();

    static {
        numberOptAttr.add("Acknowledged");
        numberAttr.add("EventID");
    }

    public EventOracleQuery(String tablePrefixName) {
        super(tablePrefixName);
    }

    /**
     * The ordered rows are paged by rownum in enclosing selects. With startIndex 20 and numOfEvents
     * 10, the bounds are "rownum<=30" and "rnum>20". Rows are ordered newest first, and EventID
     * descending breaks ties.
     */
    @Override
    public String getEventQuery(Query.Definition def, int startIndex, int numOfEvents) {

        StringBuilder buffer = new StringBuilder();

        // The innermost select orders the rows, the middle one numbers them as rnum, and the outer
        // one skips the first startIndex; the extra level is needed because Oracle assigns rownum
        // as rows are returned, so rownum>20 alone never matches.
        buffer.append(" SELECT * FROM (SELECT P.*, rownum rnum FROM (SELECT");
        buffer.append(getColumnList());
        buffer.append(" FROM ");
        buffer.append("EvtTempTable E");
        buffer.append(getLeftJoinClause());
        buffer.append(" WHERE ");

        if (def.filter != null) {
            // The same filter is rendered with the flag true here and false when filling the temp
            // table; strValueCheck then quotes the pivoted string attribute names.
            String buf = applyFilterToQuery(def.filter, true);
            if (!buf.isEmpty()) {
                buf = strValueCheck(buf);
                buffer.append(buf);
            }
        }

        // With no filter text, the trailing WHERE is dropped.
        if (StringUtils.endsWith(buffer, " WHERE ")) {
            buffer.setLength(buffer.length() - " WHERE ".length());
        }

        buffer.append(" ORDER BY ");
        buffer.append(EventAttribute.PROP_TIME);
        buffer.append(" DESC,");
        buffer.append("EventID");
        buffer.append(" DESC");
        buffer.append(") P WHERE rownum<=").append(startIndex + numOfEvents).append(") WHERE rnum>").append(startIndex);

        String query = buffer.toString();
        logger.trace("[ORACLE] Query is " + query);
        return query;
    }

    @Override
    protected String getLeftJoinClause() {
        // Builds the joins that expose optional attributes, stored by Name in the argument table,
        // as columns; getColumnList depends on the aliases made here.
        StringBuilder sb = new StringBuilder();
        Map<String, List<String>> opts = getOptionalEventAttributeMap();

        for (Map.Entry<String, List<String>> entry : opts.entrySet()) {
            String key = entry.getKey();
            List<String> attribs = entry.getValue();
            if (key.equals("strValue")) {

                // String attributes come from one PIVOT: argument rows for events in the temp
                // table become one MAX(strValue) column per attribute, and the result joins to E
                // as strValueTable.
                sb.append(" LEFT OUTER JOIN ").append("((SELECT * FROM ( SELECT ").append(argumentTableName).append(".eventid, ")
                        .append("name").append(", ").append(key).append(" FROM ").append(argumentTableName)
                        .append(" INNER JOIN ").append("EvtTempTable").append(" ET ON ").append(argumentTableName)
                        .append(".eventid=ET.eventid") .append(")").append(" SourceTable PIVOT (MAX(")
                        .append(key).append(") FOR ").append("name").append(" IN (");
                for (String attr : attribs) {
                    // With attributes A and B the list reads IN ('A','B'); the loop leaves a
                    // trailing comma, which deleteCharAt removes.
                    sb.append("'"+attr+"',");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")) PivotTable)) ");
                sb.append(key).append("Table").append(" ON ");
                sb.append("E").append(".eventid=").append(key).append("Table.eventid");
            } else {
                for (String attr : attribs) {
                    // Every other value column gets one join per attribute, a subquery of that
                    // name's rows aliased by the attribute. Example: key K and attribute X give a
                    // join aliased X, read as X.K.
                    sb.append(" LEFT OUTER JOIN (SELECT EventID,");
                    sb.append(key);
                    sb.append(" FROM ").append(argumentTableName).append(" WHERE (Name = '").append(attr).append("')) ");
                    sb.append(attr);
                    sb.append(" ON E.EventID = ").append(attr).append(".EventID");
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected StringBuilder[] createTempTable(Query.Definition def, boolean processEventList, int startIndex, int numOfEvents) {
        // Index 0 checks for the table, index 1 creates it and index 2 fills it.
        StringBuilder[] countQuery = new StringBuilder[3];
        String eventTableAttr = getEventTableAttributes();
        for (int i = 0; i < countQuery.length; i++) {
            countQuery[i] = new StringBuilder();
        }

        // The name is compared in upper case because Oracle stores unquoted identifiers such as
        // EvtTempTable that way.
        countQuery[0].append(" Select count(1) from all_tables where TABLE_NAME='EVTTEMPTABLE' ");

        // Create the temp table
        countQuery[1].append(" CREATE GLOBAL TEMPORARY TABLE EvtTempTable ( ");
        countQuery[1].append(getTempTableAttributes());
        // ON COMMIT DELETE ROWS keeps the inserted rows only until commit, so the reads of
        // EvtTempTable must happen in the same transaction.
        countQuery[1].append("ON COMMIT DELETE ROWS ");

        // Populate the temp table

        countQuery[2].append(" INSERT INTO EvtTempTable ( ");
        countQuery[2].append(eventTableAttr);
        countQuery[2].append(") SELECT ").append(" ").append(eventTableAttr);
        countQuery[2].append(" FROM ").append(eventTableName);

        if (def.filter != null) {
            String buf = applyFilterToQuery(def.filter, false);
            if (!buf.isEmpty()) {
                // Unlike the read queries, this filter text is appended without strValueCheck, and
                // WHERE is added only when the text is non-empty.
                countQuery[2].append(" WHERE ").append(buf);
            }
        }
        return countQuery;
    }

    @Override
    protected Map<String, List<String>> getEventTableAttributeMap() {
        // Filled once into a map shared by all instances; insertion order fixes the order in which
        // the column types are iterated.
        if (orcmap.isEmpty()) {
            orcmap.put(NVARCHAR2TYPE, evtTableNvarcharAttr);
            orcmap.put(NUMBERTYPE, numberAttr);
            orcmap.put(NUMBERTYPEOPTION, numberOptAttr);
            orcmap.put(TIMESTAMPTYPE, evtTableTimeAttr);
        }
        return orcmap;
    }

    @Override
    protected String getColumnList() {
        StringBuilder sb = new StringBuilder();

        sb.append(" ");
        // The E. prefix is written once, so only the first name in the mandatory list is qualified
        // by the temp table alias.
        sb.append("E").append(".").append(getMandatoryEventAttributes());
        Map<String, List<String>> opts = getOptionalEventAttributeMap();

        for (Map.Entry<String, List<String>> entry : opts.entrySet()) {

            String key = entry.getKey();
            List<String> attribs = entry.getValue();
            for (String attr : attribs) {
                sb.append(",");
                if (key.equals("strValue")) {
                    // A pivoted string attribute X is read as "'X'" because the pivot names its
                    // column after the quoted literal; other attributes are read as X.K from their
                    // join alias, and each is renamed back to X.
                    sb.append("\"'").append(attr).append("'\"");
                } else {
                    sb.append(attr).append(".").append(key);
                }

                sb.append(" AS ").append(attr);
            }
        }
        return sb.toString();
    }

    protected String strValueCheck(String buf) {

        // Rewrites the first occurrence of each string attribute name in the filter text into the
        // pivot column form; for attribute X, X=? becomes "'X'"=?.
        StringBuffer tmpBuf = new StringBuffer(buf);
        for (String attr : evtDataTablestrAttr) {
            int index = tmpBuf.indexOf(attr);
            if (index > -1) {
                tmpBuf.replace(index, index + attr.length(), "\"'" + attr + "'\"");
            }
        }
        return tmpBuf.toString();
    }

    @Override
    protected String getEventCountQuery(Query.Definition def) {
        // Uses the same source, joins and filter as getEventQuery but with no ordering or paging,
        // so it counts every row the pages are drawn from.
        StringBuilder countQuery = new StringBuilder();

        countQuery.append(" SELECT COUNT(1) ");
        countQuery.append(" FROM ").append("EvtTempTable E");
        countQuery.append(getLeftJoinClause());

        if (def.filter != null) {
            String buf = applyFilterToQuery(def.filter, true);
            if (!buf.isEmpty()) {
                countQuery.append(" WHERE ");
                buf = strValueCheck(buf);
                countQuery.append(buf);
            }
        }

        logger.trace("Query for number of events " + countQuery.toString());

        return countQuery.toString();

    }

}
