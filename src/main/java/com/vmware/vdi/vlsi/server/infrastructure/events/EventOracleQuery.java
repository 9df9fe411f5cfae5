/*
 * Builds the Oracle SQL for event listing and counting in stages. createTempTable returns three
 * statements: a check for EVTTEMPTABLE in all_tables, a CREATE GLOBAL TEMPORARY TABLE whose rows
 * are removed on commit, and an INSERT ... SELECT that copies filtered rows from eventTableName.
 * getEventQuery and getEventCountQuery then read EvtTempTable as alias E. getLeftJoinClause joins
 * the optional attributes from argumentTableName, and getColumnList projects them. The temp table
 * therefore has to be filled before either query runs and before any commit.
 */
package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EventOracleQuery extends EventDbQuery {

   private static final Logger logger = Logger.getLogger(EventOracleQuery.class);
   /**
    * These padded Oracle type strings are the keys of orcmap and are inserted as column type text.
    */
   public static final String NVARCHAR2TYPE =  " NVARCHAR2(512) ";
   public static final String NUMBERTYPE =  " NUMBER ";
   public static final String NUMBERTYPEOPTION =  " NUMBER(*,0)";
   public static final String TIMESTAMPTYPE =  " TIMESTAMP(6) ";

   /**
    * Static and filled on the first getEventTableAttributeMap call, in the order NVARCHAR2,
    * NUMBER, NUMBER(*,0), TIMESTAMP(6).
    */
   private static Map<String, List<String>> orcmap = new LinkedHashMap<String, List<String>>();
   protected static ArrayList<String> numberAttr = new ArrayList<>();

   protected static ArrayList<String> numberOptAttr = new ArrayList<>();

   static {
      // Below are optional but number datatype
      numberOptAttr.add("Acknowledged");

      // Below are numbers
      numberAttr.add("EventID");
   }

   public EventOracleQuery(String tablePrefixName) {
      super(tablePrefixName);
   }


   /**
    * Builds the paged event query over the temporary event table, ordered by time and
    * event id descending.
    */
   @Override
   public String getEventQuery(Query.Definition def, int startIndex, int numOfEvents) {
      StringBuilder buffer = new StringBuilder();

      // The outer selects wrap the ordered query so that rownum can be applied as a paging window.
      buffer.append(" SELECT * FROM ( SELECT InnerQuery.*, rownum rnum FROM ( SELECT");
      buffer.append(getColumnList());

      buffer.append(" FROM ");
      buffer.append("EvtTempTable E");
      buffer.append(getLeftJoinClause());

      buffer.append(" WHERE ");
      // If the filter adds nothing, the buffer still ends in " WHERE ", so the check below removes
      // it.
      if (def.filter != null) {
         // The true flag is used for queries over EvtTempTable and its joins, while
         // createTempTable passes false.
         String buf = applyFilterToQuery(def.filter, true);
         if (!buf.isEmpty()) {
            buf = strValueCheck(buf);
            buffer.append(buf);
         }
      }

      if (StringUtils.endsWith(buffer, " WHERE ")) {
         buffer.setLength(buffer.length() - " WHERE ".length());
      }

      buffer.append(" ORDER BY ");
      buffer.append(EventAttribute.PROP_TIME);
      buffer.append(" DESC,");
      buffer.append("EventID");
      buffer.append(" DESC");

      // Window over rownum, applied after ordering. For example, startIndex 20 and numOfEvents 10
      // keep ordered rows 21 to 30.
      buffer.append(" ) InnerQuery WHERE rownum<=");
      buffer.append(startIndex + numOfEvents);
      buffer.append(" ) WHERE rnum>");
      buffer.append(startIndex);

      String query = buffer.toString();
      logger.trace("[ORACLE] Query is " + query);
      return query;
   }

   /*
    * Provides Left outer join clause SQL.
    */
   @Override
   protected String getLeftJoinClause() {
      StringBuilder sb = new StringBuilder();
      Map<String, List<String>> opts = getOptionalEventAttributeMap();
      for (Map.Entry<String, List<String>> entry : opts.entrySet()) {
         String key = entry.getKey();
         List<String> attribs = entry.getValue();
         // strValue attributes use a single PIVOT subquery with one column per attribute name
         // rather than one join each. For example, attributes A and B give "FOR name IN ('A','B'))
         // PivotTable)) strValueTable ON E.eventid=strValueTable.eventid".
         if (key.equals("strValue")) {
            sb.append(" LEFT OUTER JOIN ((SELECT * FROM ( SELECT ")
              .append(argumentTableName).append(".eventid, name, " )
              .append(key).append(" FROM ").append(argumentTableName).append(" INNER JOIN ")
              .append("EvtTempTable").append(" ET ON ")
              .append(argumentTableName).append(".eventid=ET.eventid").append(") SourceTable PIVOT (MAX(")
              .append(key)
              .append(") FOR name IN (");

            for (String attr : attribs) {
               sb.append("'").append(attr).append("',");
            }
            // Drops the trailing comma left after the last quoted attribute name.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")) PivotTable)) ");
            sb.append(key).append("Table").append(" ON ");
            sb.append("E").append(".eventid=")
            .append(key).append("Table.eventid");
            continue;
         }
         // Every other key gets one LEFT OUTER JOIN per attribute, aliased by the attribute name
         // and selecting the key column. For example, key K and attribute Acknowledged give
         // "(SELECT EventID,K FROM ... WHERE (Name = 'Acknowledged')) Acknowledged ON E.EventID =
         // Acknowledged.EventID".
         for (String attr : attribs) {
            sb.append(" LEFT OUTER JOIN (SELECT EventID,");
            sb.append(key);
            sb.append(" FROM ");
            sb.append(argumentTableName);
            sb.append(" WHERE (Name = '");
            sb.append(attr);
            sb.append("')) ");
            sb.append(attr);
            sb.append(" ON E.EventID = ").append(attr).append(".EventID");
         }
      }

      return sb.toString();
   }

   @Override
   protected StringBuilder[] createTempTable(Query.Definition def, boolean processEventList, int startIndex,
      int numOfEvents) {
      // The three statements are meant to run in array order: existence check, create, then
      // insert.
      StringBuilder[] countQuery = new StringBuilder[3];
      String eventTableAttr = getEventTableAttributes();

      for (int i = 0; i < countQuery.length; i++) {
         countQuery[i] = new StringBuilder();
      }

      // The name is upper case because Oracle stores unquoted identifiers in upper case in its
      // catalog.
      countQuery[0].append(" Select count(1) from all_tables where TABLE_NAME='EVTTEMPTABLE' ");
      countQuery[1].append(" CREATE GLOBAL TEMPORARY TABLE EvtTempTable ( ");
      countQuery[1].append(getTempTableAttributes());

      // Create global to rows to be deleted on commit
      countQuery[1].append("ON COMMIT DELETE ROWS ");

      // Insert global temp table.
      countQuery[2].append(" INSERT INTO EvtTempTable ( ");
      // The same attribute list is used for the insert columns and the select list, so the values
      // line up by position.
      countQuery[2].append(eventTableAttr);
      countQuery[2].append(") SELECT ");
      countQuery[2].append(" ");
      countQuery[2].append(eventTableAttr);
      countQuery[2].append(" FROM ");
      countQuery[2].append(eventTableName);

      if (def.filter != null) {
         String buf = applyFilterToQuery(def.filter, false);
         if (!buf.isEmpty()) {
            // WHERE is added only when the filter yields text; otherwise every event row is
            // copied.
            countQuery[2].append(" WHERE ");
            countQuery[2].append(buf);
         }
      }

      return countQuery;
   }

   @Override
   protected Map<String, List<String>> getEventTableAttributeMap() {

      // Filled once; later calls return the same static map.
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
      sb.append(" ").append("E").append(".");
      sb.append(getMandatoryEventAttributes());
      Map<String, List<String>> opts = getOptionalEventAttributeMap();
      for (Map.Entry<String, List<String>> entry : opts.entrySet()) {
         String key = entry.getKey();
         List<String> attribs = entry.getValue();
         for (String attr : attribs) {
            sb.append(",");
            // Pivot columns take their names from the quoted IN list, so they are referenced as
            // "'attr'" in double quotes. For example, attribute Foo projects "'Foo'" AS Foo, while
            // other keys project attr.key AS attr.
            if (key.equals("strValue")) {
               sb.append("\"'");
               sb.append(attr);
               sb.append("'\"");
            } else {
               sb.append(attr).append(".").append(key);
            }
            sb.append(" AS ").append(attr);
         }
      }
      return sb.toString();
   }

   /**
    * Quotes string attributes of the event data table with double and single quotes.
    */
   protected String strValueCheck(String buf) {
      // Every whole-word occurrence of an attribute name outside string literals is quoted,
      // matching the quoted pivot column names.
      StringBuffer tmpBuf = new StringBuffer();
      // The first alternative matches a whole single-quoted literal, including doubled '' escapes,
      // so names inside literals are never changed. The second matches identifier-like words. For
      // example, Foo = 'Foo' with Foo in the list becomes "'Foo'" = 'Foo'.
      Matcher matcher = Pattern.compile("'(?:[^']|'')*'|[\\w$#]+").matcher(buf);

      while (matcher.find()) {
         String token = matcher.group();
         for (String attr : evtDataTablestrAttr) {
            if (token.equals(attr)) {
               token = "\"\'"+attr+"'\""; // add single quote and doble quote
               break;
            }
         }
         // quoteReplacement stops '$' and backslashes in a token from being read as group
         // references.
         matcher.appendReplacement(tmpBuf, Matcher.quoteReplacement(token));
      }
      // Copies the text after the last match, so trailing operators and spaces are kept.
      matcher.appendTail(tmpBuf);
      return tmpBuf.toString();
   }


   @Override
   protected String getEventCountQuery(Query.Definition def) {
      StringBuilder countQuery = new StringBuilder();
      countQuery.append(" SELECT COUNT(1) ");
      countQuery.append(" FROM ");
      countQuery.append("EvtTempTable E");
      countQuery.append(getLeftJoinClause());

      // Applies the same joins and the same quoted filter as getEventQuery, without ordering or
      // the rownum window.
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
