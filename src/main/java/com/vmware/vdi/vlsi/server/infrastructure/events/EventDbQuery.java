/*
 * Builds the SQL fragments and bound parameter values for paged event queries over three tables
 * named from a prefix: event, event_data and event_historical. Subclasses supply the full query
 * text, joins and temp-table setup through the abstract methods. applyFilterToQuery turns an API
 * filter tree (And, Or, Equals, Contains, StartsWith, Between) into WHERE text with ?
 * placeholders. fillQueryParameterValuesFromFilter or getQueryParameterValuesFromFilter then walks
 * the same tree in the same order to supply each placeholder's value, using convertValueToDbObject
 * to map API ids to stored keys. Column lists come from static lists filled at class load and are
 * cached in static strings that every instance shares.
 */
package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dbwrapper.TimingProfilerTableEnum;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.And;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.Between;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.Contains;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.Equals;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.Filter;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.Or;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter.StartsWith;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.AuditEventCName;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.EventDatabaseCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PersistentDiskIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.resources.ApplicationManager;
import com.vmware.vdi.vlsi.server.resources.DesktopManager;
import com.vmware.vdi.vlsi.server.resources.FarmEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.RDSServerSummaryViewEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim.binding.vmodl.TypeName;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * This is the base class which prepares the query Hierarchy.
 */
public abstract class EventDbQuery {
   private static final Logger logger = Logger.getLogger(EventDbQuery.class);

   protected final String eventTableName;
   protected final String eventHistoryTableName;
   protected final String argumentTableName;
   protected final String eventColumnList;

   /**
    * Caches for getEventTableAttributes, getTempTableAttributes and getOptionalEventAttributes.
    * Being static, a cache filled by one instance (or one subclass) is returned to every other
    * instance afterwards.
    */
   public static String eventAttr ;
   public static String tempAttr ;
   public static String optAttr ;

   /**
    * Tree of common names for the event summary view; every member-name comparison in this class
    * matches a filter's or sort's member name against a cname() from here.
    */
   private EventDatabaseCName.EventSummaryViewCName EVENT_SV_NAME = new EventDatabaseCName.EventSummaryViewCName();
   /**
    * Captured once, when the instance is constructed, from the constructing thread.
    * convertValueToDbObject uses it for all its manager and object-store lookups.
    */
   ViewAPIContext ctx = ViewAPIContext.get();
   /**
    * Next JDBC parameter index for fillQueryParameterValuesFromFilter, post-incremented once per
    * placeholder filled. It is never reset here, so callers call setParam before filling each
    * statement; JDBC indices start at 1.
    */
   private int param;

   /**
    * Static and shared by all instances. getOptionalEventAttributeMap fills it once, and the
    * LinkedHashMap keeps insertion order, so iteration always yields the strValue, intValue and
    * strBlobValue groups in that order.
    */
   private static Map<String, List<String>> optionalmap = new LinkedHashMap<String,List<String>>();
   /**
    * Keys of the optional-attribute map, naming which value kind each event_data attribute is
    * stored as.
    */
   public static final String STRVAL = "strValue";
   public static final String INTVAL = "intValue";
   public static final String STRBLOBVAL = "strBlobValue";
   /**
    * Column type texts padded with spaces, so they can be concatenated directly between a column
    * name and NULL or NOT NULL.
    */
   public static final String NVARCHARTYPE = " nvarchar(512) ";
   public static final String INTTYPE = " int ";
   public static final String TIMETYPE = " datetime ";
   /**
    * Nullability suffixes appended after each column definition by getTempTableAttributes.
    */
   public static final String NULLVAL = "NULL";
   public static final String NONNULLVAL = "NOT NULL";

   /**
    * Space-padded conjunction. It serves as the BETWEEN separator and as the join between And
    * children, and applyAndFilterToQuery removes a trailing copy using its length.
    */
   protected String AND = " AND " ;
   /**
    * Names of attributes held in the event_data table, grouped by how the value is stored. They
    * are filled once in the static block, and getOptionalEventAttributes and
    * getOptionalEventAttributeMap expose them in that group order.
    */
   protected static ArrayList<String> evtDataTablestrAttr = new ArrayList<String>();
   protected static ArrayList<String> evtDataTableintAttr = new ArrayList<String>();
   protected static ArrayList<String> evtDataTablestrblobAttr = new ArrayList<String>();
   /**
    * Columns of the event table itself, grouped by SQL type (nvarchar, int, datetime); they are
    * filled in the static block and left for subclasses to read.
    */
   protected static ArrayList<String> evtTableNvarcharAttr = new ArrayList<String>();
   protected static ArrayList<String> evtTableIntegerAttr = new ArrayList<String>();
   protected static ArrayList<String> evtTableTimeAttr = new ArrayList<String>();
   /**
    * Only stored here via setQueryTypeName; subclasses read it.
    */
   protected TypeName queryTypeName;
   /**
    * Common names for the timing profiler view, used by getTimingprofilerAttribute.
    */
   protected AuditEventCName.TimingProfilerViewCName TIMING_PROFILER_VIEW_NAME = new AuditEventCName.TimingProfilerViewCName();

   static {
      // Runs once at class load, before any constructor, so getEventList in the constructor
      // already sees the full lists. Order matters: it fixes the column order in the optional
      // attribute list, which is 15 string, 1 integer and 1 blob attribute.
      evtDataTablestrAttr.add(EventAttribute.PROP_APPLICATION_ID.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_MACHINE_ID.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_RDSSERVER_ID.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_FARM_ID.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_SESSION_ID.name);

      evtDataTablestrAttr.add(EventAttribute.PROP_USER_DISPLAY.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_DESKTOP_DISPLAY.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_APPLICATION_DISPLAY_NAME.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_MACHINE_NAME.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_FARM_DISPLAY_NAME.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_THINAPP_DISPLAY.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID.name);
      evtDataTablestrAttr.add(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION.name);

      evtDataTableintAttr.add(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID.name);

      evtDataTablestrblobAttr.add(EventAttribute.TIMING_PROFILER_TREE.name);

      // Raw column names of the event table, as opposed to the EventAttribute names used for
      // event_data.
      evtTableNvarcharAttr.add("Module");
      evtTableNvarcharAttr.add("EventType");
      evtTableNvarcharAttr.add("ModuleAndEventText");
      evtTableNvarcharAttr.add("Source");
      evtTableNvarcharAttr.add("Severity");
      evtTableNvarcharAttr.add("Node");
      evtTableNvarcharAttr.add("UserSID");
      evtTableNvarcharAttr.add("DesktopId");
      evtTableNvarcharAttr.add("MachineId");
      evtTableNvarcharAttr.add("FolderPath");
      evtTableNvarcharAttr.add("LUNId");
      evtTableNvarcharAttr.add("ThinAppId");
      evtTableNvarcharAttr.add("EndpointId");
      evtTableNvarcharAttr.add("UserDiskPathId");
      evtTableNvarcharAttr.add("GroupId");

      evtTableIntegerAttr.add("Acknowledged");
      evtTableIntegerAttr.add("EventID");

      evtTableTimeAttr.add("Time");
   }

   /**
    * Plain setter; nothing in this class reads the value.
    */
   public void setQueryTypeName(TypeName queryTypeName) {
      this.queryTypeName = queryTypeName;
   }

   /**
    * Constructor for base Query builder
    */
   public EventDbQuery(String tablePrefixName){
      // Table names are the prefix followed by a fixed suffix, so a prefix "p_" gives p_event,
      // p_event_data and p_event_historical.
      this.eventTableName = tablePrefixName + "event";
      this.argumentTableName = tablePrefixName + "event_data";
      this.eventHistoryTableName = tablePrefixName + "event_historical";
      // getEventList calls overridable methods while the object is still being constructed, so an
      // override runs before the subclass's own field initialisers.
      this.eventColumnList = getEventList();
   }

   /**
    * Gets the Query using given attributes.
    *
    * @param queryDef     The query definition to use.
    * @param startIndex The index of the first element to be returned.
    * @param numOfEvents   The size of the page
    * @return The constructed Query.
    */
   public abstract String getEventQuery(Query.Definition queryDef, int startIndex, int numOfEvents);

   /**
    * Determine LEFT JOIN clause.
    */
   protected abstract String getLeftJoinClause();

   /**
    * Returns the SQL query string to retrieve count of Events filtered based on given query definition
    *
    * @param queryDef Query Definition to be used for filtering.
    * @return SQL query to be run.
    */
   protected abstract String getEventCountQuery(Query.Definition queryDef);

   /**
    * Implemented by subclasses. getTempTableAttributes appends each key after every column name in
    * its list, and getEventTableAttributes uses only the names.
    */
   protected abstract Map<String,List<String>> getEventTableAttributeMap();

   /**
    * Creates the temporary table from Event table and Event info table with range and  filtering criteria applied.
    *
    * @param queryDef   Query Definition to be used for filtering.
    * @param startIndex The index of the first element to be returned.
    * @param numOfEvents   The maximum size of the page returned.
    *
    * @return An array of StringBuilder which can be later appended in the query when getEvent
    *         Query is constructed.
    * 0: WITH clause to create temporary table
    * 1: JOIN clause to select data from newly created temporary table
    */
   protected abstract StringBuilder[] createTempTable(Query.Definition queryDef, boolean useOptionalAttr,
                                                      int startIndex, int numOfEvents);

   /**
    * Gets the list of columns for getEvent Query to retrieve.
    *
    * @return List of Columns
    */
   protected abstract String getColumnList();

   /**
    * A close failure is only logged at debug level and not rethrown, so cleanup never replaces the
    * exception the caller is already handling; a null statement is ignored.
    */
   protected void closeStatement(PreparedStatement stmt) {
      if (stmt != null) {
         try {
            stmt.close();
         } catch (SQLException e) {
            logger.debug("Failed to close SQL statement:", e);
         }
      }
   }

   /*
    *
    * Returns list of event attributes + data type
    * to create temp table.
    *
    */
   public String getTempTableAttributes() {
      // Built only on the first call and then served from the static tempAttr, so later changes to
      // the attribute map, or a different subclass's map, are not reflected.
      if (null == tempAttr) {
         StringBuilder sb = new StringBuilder();
         Map<String, List<String>> opts = getEventTableAttributeMap();
         Iterator<Entry<String, List<String>>> it = opts.entrySet().iterator();
         while (it.hasNext()) {
            Entry<String, List<String>> entry = it.next();
            String key = entry.getKey();
            List<String> attribs = entry.getValue();
            for (String attr:attribs) {
               // The map key follows the name. With key INTTYPE, "Acknowledged" becomes
               // "Acknowledged int NULL,".
               sb.append(attr).append(key);
               // Any name containing EventID is declared NOT NULL because it becomes the primary
               // key below; every other column allows NULL.
               if(attr.contains("EventID")) {
                  sb.append(NONNULLVAL);
               } else {
                  sb.append(NULLVAL);
               }
               sb.append(",");
            }
         }
         // The comma after the last column is kept on purpose, since the PRIMARY KEY clause
         // follows. The final ")" closes a column list whose "(" the caller must already have
         // written.
         sb.append(" PRIMARY KEY (EventID)) ");
         tempAttr = sb.toString();
      }
      return tempAttr;
   }

   /*
   *
   * Returns comma separated list of event table attributes.
   *
   */
   public String getEventTableAttributes() {
      // Cached in the static eventAttr after the first call. An empty map leaves sb empty, so
      // deleteCharAt(-1) would throw StringIndexOutOfBoundsException.
      if (null == eventAttr) {
         StringBuilder sb = new StringBuilder();
         Map<String, List<String>> opts = getEventTableAttributeMap();
         Iterator<Entry<String, List<String>>> it = opts.entrySet().iterator();
         while (it.hasNext()) {
            Entry<String, List<String>> entry = it.next();
            List<String> attribs = entry.getValue();
            for (String attr:attribs) {
               sb.append(attr);
               sb.append(",");
            }
         }
         // Drops the comma left after the last name, so names a and b give "a,b".
         sb.deleteCharAt(sb.length() - 1);
         eventAttr = sb.toString();
      }
      return eventAttr;
   }

   /**
    * Converts the filters provided into an underlying DB query based on the filter
    * conditions.
    *
    * @param filter            The Filter to be applied for the query.
    * @param processOptionalAttr The need to create prepared statement using the optional attributes.
    * @return The string filter for database query.
    */
   protected String applyFilterToQuery(Filter filter, boolean processOptionalAttr) {
      String memberName;
      String dbAttrName;
      StringBuilder dbQuery = new StringBuilder();

      // And and Or recurse back into this method, so nesting is unlimited. Each leaf yields one
      // condition with ? placeholders, except Between, which yields two placeholders.
      if (filter instanceof And) {
         dbQuery.append(applyAndFilterToQuery((And) filter, processOptionalAttr));
      } else if (filter instanceof Or) {
         dbQuery.append(applyOrFilterToQuery((Or) filter, processOptionalAttr));
      } else if (filter instanceof Between) {
         // Only the time member passes isBetweenApplicable, which is why the column below is
         // always PROP_TIME. The result reads "<time column> BETWEEN ?  AND  ?", with extra spaces
         // from AND.
         Between betweenFilter = (Between) filter;
         memberName = betweenFilter.getMemberName();
         if (!isBetweenApplicable(memberName)) {
            throw FaultUtil.createInvalidQuery("Between filter is not applicable for %s",
                  memberName);
         }
         dbQuery.append(EventAttribute.PROP_TIME.name);
         dbQuery.append(" ")
               .append("BETWEEN")
               .append(" ")
               .append("?")
               .append(" ")
               .append(AND)
               .append(" ")
               .append("?");

      } else if (filter instanceof Contains) {
         // Contains and StartsWith produce identical SQL text, UPPER(column) LIKE ?. They differ
         // only in the wildcards the fill methods put around the value.
         Contains containsFilter = (Contains) filter;
         memberName = containsFilter.getMemberName();
         if (!isContainsApplicable(memberName)) {
            throw FaultUtil.createInvalidQuery(
                  "Contains filter is not applicable for %s",
                  memberName);
         }

         dbAttrName = getEventAttribute(memberName);
         dbQuery.append("UPPER")
               .append("(")
               .append(dbAttrName)
               .append(")")
               .append(" ")
               .append("LIKE")
               .append(" ")
               .append("?");

      } else if (filter instanceof StartsWith) {
         // Same SQL as Contains; the fill methods bind "VALUE%" instead of "%VALUE%".
         StartsWith startsWithFilter = (StartsWith) filter;
         memberName = startsWithFilter.getMemberName();
         if (!isStartsWithApplicable(memberName)) {
            throw FaultUtil.createInvalidQuery(
                  "StartsWith filter is not applicable for %s",
                  memberName);
         }

         dbAttrName = getEventAttribute(memberName);
         dbQuery.append("UPPER")
               .append("(")
               .append(dbAttrName)
               .append(")")
               .append(" ")
               .append("LIKE")
               .append(" ")
               .append("?");

      } else if (filter instanceof Equals) {
         Equals equalsFilter = (Equals) filter;
         memberName = equalsFilter.getMemberName();

         if (!isEqualsApplicable(memberName)) {
            throw FaultUtil.createInvalidQuery("Equals filter is not applicable for %s",
                  memberName);
         }
         // An Equals on an optional attribute (application, RDS server, farm, session or machine
         // id) is skipped when processOptionalAttr is false. It yields an empty string, which And
         // drops and which empties a whole Or.
         if (processOptionalAttr || !isOptionalAttribute(memberName)) {
            addFilterCondition(dbQuery, memberName);
         }
      } else {
         // Any other filter class, including null, which matches no instanceof, ends here as an
         // invalid-query fault.
         throw FaultUtil.createInvalidQuery(
               "Query filter type %s is not supported by EventSummaryView queries",
               filter);
      }
      return dbQuery.toString();
   }

   /**
    * Add equality filter condition for querying event table.
    *
    */
   protected void addFilterCondition(StringBuilder dbQuery, String memberName) {
      // The column is upper-cased to match the value upper-cased by conditionValueForFilter,
      // making equality case-insensitive.
      String dbAttrName = getEventAttribute(memberName);
      dbQuery.append("UPPER").append("(");
      // The machine id column alone is qualified with the alias StrValueTable, so the subclass's
      // SQL must define a table or join under that exact alias whenever a machine id Equals filter
      // is emitted.
      if (dbAttrName.equals(EventAttribute.PROP_MACHINE_ID.name)) {
         dbQuery.append("StrValueTable.");
      }
      dbQuery.append(dbAttrName).append(")")
            .append(" ")
            .append("=")
            .append(" ")
            .append("?");
   }

   /**
    * Is this attribute an optional event attribute?
    */
   private boolean isOptionalAttribute(String memberName) {
      // These five members live in the event_data table rather than in the event table, so they
      // can only be filtered where that data has been joined in.
      return (EVENT_SV_NAME.data.applicationId.cname().equals(memberName)
            || EVENT_SV_NAME.data.rdsServerId.cname().equals(memberName)
            || EVENT_SV_NAME.data.farmId.cname().equals(memberName)
            || EVENT_SV_NAME.data.sessionId.cname().equals(memberName)
            || EVENT_SV_NAME.data.machineId.cname().equals(memberName));
   }

   /**
    * Converts the given value into respective event db object's storage format:
    * <p>
    * 1) If Attribute is an ID, return its internal or stored object Id.
    * 2) In all other applicable cases, return String itself.
    *
    * @param memberName - Name of the member/attribute of the common name
    * @param value      - Incoming value
    * @return - Converted value into respective event db object's storage
    * format.
    */
   protected Object convertValueToDbObject(String memberName, Object value) {
      // Filter values arrive as API objects. This maps each one to the exact text stored in the
      // event tables, so the upper-cased comparison in the SQL can match.
      if (EVENT_SV_NAME.data.eventType.cname().equals(memberName)
            || EVENT_SV_NAME.data.severity.cname().equals(memberName)
            || EVENT_SV_NAME.data.module.cname().equals(memberName)
            || EVENT_SV_NAME.data.message.cname().equals(memberName)
            || EVENT_SV_NAME.data.node.cname().equals(memberName)) {
         // Plain text members pass through unchanged; a non-String value would fail the cast with
         // ClassCastException.
         return (String) value;
      } else if (EVENT_SV_NAME.data.userId.cname().equals(memberName)) {
         // A user is stored by SID, so the id is resolved to its summary view and the SID is
         // returned.
         ADUserOrGroupManager ad = new ADUserOrGroupManager(ctx);
         ADUserOrGroup.ADUserOrGroupSummaryView info = ad.getSummaryView((UserOrGroupId) value);
         return info.getBase().getSid();
      } else if (EVENT_SV_NAME.data.desktopId.cname().equals(memberName)) {
         // Desktops and applications are matched by name: the id is resolved through its manager
         // and the name stored in the events is returned.
         DesktopManager dm = new DesktopManager(ctx);
         Desktop.DesktopSummaryView info = dm.getSummaryView((DesktopId) value);
         return info.getDesktopSummaryData().getName();
      } else if (EVENT_SV_NAME.data.applicationId.cname().equals(memberName)) {
         ApplicationManager am = new ApplicationManager(ctx);
         Application.ApplicationSummaryView summaryView = am.getSummaryView((ApplicationId) value);
         return summaryView.applicationSummaryData.name;
      } else if (EVENT_SV_NAME.data.machineId.cname().equals(memberName)) {
         // Machines, RDS servers and farms follow the same pattern: decode the API id, fetch the
         // object from its DAL store by internal id and return the stored object id. An unknown id
         // becomes an entity-not-found fault.
         MachineIdX machineIdX = new MachineIdX((MachineId) value);
         DALObjectStore objectStore =
               MachineEntityDefinition.MACHINE_SV_ENTITY.getObjectStore(ctx.getDALContext());
         try {
            DALObjectStore.DALPartialObject po = objectStore.get(machineIdX.getInternalId());
            return po.getObjectId();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(machineIdX, "Requested Machine does not exist", new Object[0]);
         }
      } else if (EVENT_SV_NAME.data.rdsServerId.cname().equals(memberName)) {
         RDSServerIdX rdsServerIdX = new RDSServerIdX((RDSServerId) value);
         DALObjectStore objectStore =
               RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY.getObjectStore(ctx.getDALContext());
         try {
            DALObjectStore.DALPartialObject po = objectStore.get(rdsServerIdX.getInternalId());
            return po.getObjectId();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(rdsServerIdX, "Requested RDS Server machine does not exist", new Object[0]);
         }
      } else if (EVENT_SV_NAME.data.farmId.cname().equals(memberName)) {
         FarmIdX farmIdX = new FarmIdX((FarmId) value);
         DALObjectStore objectStore =
               FarmEntityDefinition.FARM_SV_ENTITY_READ.getObjectStore(ctx.getDALContext());
         try {
            DALObjectStore.DALPartialObject po = objectStore.get(farmIdX.getInternalId());
            return po.getObjectId();
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(farmIdX, "Requested Farm does not exist", new Object[0]);
         }
      } else if (EVENT_SV_NAME.data.sessionId.cname().equals(memberName)) {
         // Session and persistent disk ids need no lookup; their decoded internal id is the stored
         // value.
         SessionIdX sessionIdX = new SessionIdX((SessionId) value);
         return sessionIdX.getInternalId();
      } else if (EVENT_SV_NAME.data.persistentDiskId.cname().equals(memberName)) {
         PersistentDiskIdX diskIdx = new PersistentDiskIdX((PersistentDiskId) value);
         return diskIdx.getInternalId();
      } else if (EVENT_SV_NAME.eventId.cname().equals(memberName)
            || EVENT_SV_NAME.data.time.cname().equals(memberName)) {
         // Event id and time map to an empty string. An event id Equals is bound as an int by the
         // fill methods, and time only supports Between, which binds timestamps.
         return "";
      } else {
         // Members without a mapping here are rejected even if they passed the applicability
         // checks.
         throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
      }
   }

   /**
    * Returns the attribute that matches the given common name type
    *
    * @param memberName Type of the attribute
    * @return Attribute name that matches the given common name type
    */
   protected String getEventAttribute(String memberName) {
      // Translates an API member name into the column name used in generated SQL;
      // applyFilterToQuery, addFilterCondition and getSortByQuery all depend on it.
      if (EVENT_SV_NAME.eventId.cname().equals(memberName)) {
         // Only the event id is qualified with the event table name, presumably because joined
         // tables also have an EventID column; the other columns are left unqualified.
         return this.eventTableName + ".EventID";
      } else if (EVENT_SV_NAME.data.eventType.cname().equals(memberName)) {
         return EventAttribute.PROP_TYPE.name;
      } else if (EVENT_SV_NAME.data.severity.cname().equals(memberName)) {
         return EventAttribute.PROP_SEVERITY.name;
      } else if (EVENT_SV_NAME.data.time.cname().equals(memberName)) {
         return EventAttribute.PROP_TIME.name;
      } else if (EVENT_SV_NAME.data.module.cname().equals(memberName)) {
         return EventAttribute.PROP_MODULE.name;
      } else if (EVENT_SV_NAME.data.message.cname().equals(memberName)) {
         return EventAttribute.PROP_EVENT_TEXT.name;
      } else if (EVENT_SV_NAME.data.node.cname().equals(memberName)) {
         return EventAttribute.PROP_NODE.name;
      } else if (EVENT_SV_NAME.data.userId.cname().equals(memberName)) {
         return EventAttribute.PROP_USER_SID.name;
      } else if (EVENT_SV_NAME.data.desktopId.cname().equals(memberName)) {
         return EventAttribute.PROP_DESKTOP_ID.name;
      } else if (EVENT_SV_NAME.data.applicationId.cname().equals(memberName)) {
         return EventAttribute.PROP_APPLICATION_ID.name;
      } else if (EVENT_SV_NAME.data.machineId.cname().equals(memberName)) {
         return EventAttribute.PROP_MACHINE_ID.name;
      } else if (EVENT_SV_NAME.data.rdsServerId.cname().equals(memberName)) {
         return EventAttribute.PROP_RDSSERVER_ID.name;
      } else if (EVENT_SV_NAME.data.farmId.cname().equals(memberName)) {
         return EventAttribute.PROP_FARM_ID.name;
      } else if (EVENT_SV_NAME.data.sessionId.cname().equals(memberName)) {
         return EventAttribute.PROP_SESSION_ID.name;
      } else if (EVENT_SV_NAME.data.persistentDiskId.cname().equals(memberName)) {
         return EventAttribute.PROP_USERDISKPATH_ID.name;
      } else {
         throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
      }
   }

   /**
    * Returns the timing profiler table column that matches the given member name
    *
    * @param memberName Type of the attribute
    * @return Attribute name that matches the given common name type
    */
   protected String getTimingprofilerAttribute(String memberName) {
      // Same kind of mapping for the timing profiler view, limited to five members; any other name
      // gives an invalid-argument fault.
      if (TIMING_PROFILER_VIEW_NAME.eventId.cname().equals(memberName)) {
         return TimingProfilerTableEnum.EVENT_ID.value();
      } else if (TIMING_PROFILER_VIEW_NAME.time.cname().equals(memberName)) {
         return TimingProfilerTableEnum.TIME.value();
      } else if (TIMING_PROFILER_VIEW_NAME.userId.cname().equals(memberName)) {
         return TimingProfilerTableEnum.USER_SID.value();
      } else if (TIMING_PROFILER_VIEW_NAME.sessionId.cname().equals(memberName)) {
         return TimingProfilerTableEnum.SESSION_ID.value();
      } else if (TIMING_PROFILER_VIEW_NAME.eventType.cname().equals(memberName)) {
         return TimingProfilerTableEnum.EVENT_TYPE.value();
      } else {
         throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
      }
   }

   /**
    * Equality works on every member except time, which can only be filtered with Between.
    */
   protected boolean isEqualsApplicable(String memberName) {
      return (!EVENT_SV_NAME.data.time.cname().equals(memberName));
   }

   /**
    * Time is the only member accepted by Between.
    */
   protected boolean isBetweenApplicable(String memberName) {
      return (EVENT_SV_NAME.data.time.cname().equals(memberName));
   }

   /**
    * Pattern matching is allowed only on the free-text members: event type, message and node.
    */
   protected boolean isContainsApplicable(String memberName) {
      return (EVENT_SV_NAME.data.eventType.cname().equals(memberName)
            || EVENT_SV_NAME.data.message.cname().equals(memberName)
            || EVENT_SV_NAME.data.node.cname().equals(memberName));
   }

   /**
    * Same three members as Contains, since both produce a LIKE condition.
    */
   protected boolean isStartsWithApplicable(String memberName) {
      return (EVENT_SV_NAME.data.eventType.cname().equals(memberName)
            || EVENT_SV_NAME.data.message.cname().equals(memberName)
            || EVENT_SV_NAME.data.node.cname().equals(memberName));
   }

   /**
    * An Or with an empty filters array runs no iterations and returns an empty string, so it adds
    * no condition and no parameters.
    */
   private String applyOrFilterToQuery(Or filter, boolean processOptionalAttr) {
      StringBuilder dbQuery = new StringBuilder();
      for (int i = 0; i < filter.filters.length; ++i) {
         Filter childFilter = filter.filters[i];
         // Each child is parenthesised, so that AND inside a child binds before the OR that joins
         // the children. Two children give "(x) OR (y)". A child that produces no condition may
         // match any row, so the whole OR then produces none.
         String db = applyFilterToQuery(childFilter, processOptionalAttr);
         if (db.isEmpty()) {
            return "";
         }
         dbQuery.append("(");
         dbQuery.append(db);
         dbQuery.append(")");
         // The separator is written only between children, so three children give "(a) OR (b) OR
         // (c)".
         if (i < filter.filters.length - 1) {
            dbQuery.append(" OR ");
         }
      }
      return dbQuery.toString();
   }

   /**
    * Children that produce no condition are skipped, so an And with two children whose first is a
    * skipped optional Equals yields just "(y)". If every child is empty, the result is an empty
    * string.
    */
   private String applyAndFilterToQuery(And filter, boolean processOptionalAttr) {
      StringBuilder dbQuery = new StringBuilder();
      for (Filter childFilter : filter.filters) {
         String db = applyFilterToQuery(childFilter, processOptionalAttr);
         // Each kept child is wrapped in parentheses, so an Or nested inside stays grouped.
         if (!db.isEmpty()) {
            dbQuery.append("(")
                  .append(db)
                  .append(")");
            dbQuery.append(AND);
         }
      }

      // Remove trailing AND
      if (StringUtils.endsWith(dbQuery, AND)) {
         // Every kept child is followed by AND, so the last one is cut off: "(a) AND (b) AND "
         // becomes "(a) AND (b)".
         dbQuery.delete(dbQuery.length() - AND.length(), dbQuery.length());
      }
      return dbQuery.toString();
   }

   /**
    * Returns ten columns in a fixed order starting with EventID; getEventList puts the optional
    * list after them to form eventColumnList.
    */
   protected String getMandatoryEventAttributes() {
      StringBuilder buffer = new StringBuilder();
      buffer.append("EventID")
            .append("," + EventAttribute.PROP_TYPE.name)
            .append("," + EventAttribute.PROP_SEVERITY.name)
            .append("," + EventAttribute.PROP_TIME.name)
            .append("," + EventAttribute.PROP_MODULE.name)
            .append("," + EventAttribute.PROP_EVENT_TEXT.name)
            .append("," + EventAttribute.PROP_NODE.name)
            .append("," + EventAttribute.PROP_USER_SID.name)
            .append("," + EventAttribute.PROP_DESKTOP_ID.name)
            .append("," + EventAttribute.PROP_USERDISKPATH_ID.name);

      String mandatoryAttributes = buffer.toString();
      return mandatoryAttributes;
   }

   /*
    * Returns the optional attributes for temp table creation.
    * Optional attribute:
    * the attribute which may not be associated with
    * the event.
    */
   protected String getOptionalEventAttributes() {
      // Builds the names from the three event_data lists in string, integer and blob order, joined
      // by commas. When optAttr is set, it is returned instead.
      if (null == optAttr) {
         StringBuilder sb = new StringBuilder();
         List<String> attrList = new ArrayList<String>();
         attrList.addAll(evtDataTablestrAttr);
         attrList.addAll(evtDataTableintAttr);
         attrList.addAll(evtDataTablestrblobAttr);
         for (String s:attrList) {
            sb.append(s).append(",");
         }
         // Removes the comma after the last name; with all three lists empty, sb would be empty
         // and deleteCharAt(-1) would throw.
         sb.deleteCharAt(sb.length() - 1);
         return sb.toString();
      } else{
         return optAttr;
      }
   }

   /*
    * Return the type of optional attributes for the event data.
    */
   protected Map<String,List<String>> getOptionalEventAttributeMap() {
      // Filled lazily on first call; the values are the static lists themselves, so any change to
      // those lists is visible through this map.
      if (optionalmap.isEmpty()) {
         optionalmap.put(STRVAL, evtDataTablestrAttr);
         optionalmap.put(INTVAL, evtDataTableintAttr);
         optionalmap.put(STRBLOBVAL, evtDataTablestrblobAttr);
      }
      return optionalmap;
   }

   /*
    *
    * Merge mandatory event attribute with optional
    * attributes and returns them for temp table creation.
    */
   private String getEventList() {
      // Gives mandatory plus optional names in one comma list; the constructor stores it in
      // eventColumnList.
      return getMandatoryEventAttributes() + "," + getOptionalEventAttributes();
   }


   /**
    * Fill parameter values in Prepared statement.
    *
    * @param filter               filter object
    * @param stmt                 prepared statement
    * @param processOptionalAttr Need to process the filters with optional attributes
    *
    * @return filled Preparedstatement.
    */
   public PreparedStatement fillQueryParameterValuesFromFilter(Filter filter, PreparedStatement stmt, boolean processOptionalAttr) {
      // Must visit filters in exactly the order applyFilterToQuery wrote them, since each ? is
      // filled positionally from the shared param counter.
      try {
         // A null filter binds nothing and returns the statement as is.
         if (filter == null) {
            return stmt;
         } else if (filter instanceof And) {
            // Recursively fill parameters for AND filter
            for (Filter childFilter : ((And) filter).filters) {
               fillQueryParameterValuesFromFilter(childFilter, stmt, processOptionalAttr);
            }
         } else if (filter instanceof Or) {
            // recursively fill parameters for OR filter, unless it produces no condition
            if (!applyFilterToQuery(filter, processOptionalAttr).isEmpty()) {
               // Re-runs applyFilterToQuery on the Or to take the same skip decision. If the Or
               // wrote no SQL, no values are bound, and the placeholder count still matches.
               for (Filter childFilter : ((Or) filter).filters) {
                  fillQueryParameterValuesFromFilter(childFilter, stmt, processOptionalAttr);
               }
            }
         } else if (filter instanceof Equals) {
            Equals equalsFilter = (Equals) filter;
            String memberName = equalsFilter.memberName;
            // Mirrors the optional-attribute skip in applyFilterToQuery, so a skipped condition
            // consumes no parameter index.
            if (processOptionalAttr || !isOptionalAttribute(memberName)) {
               if (EVENT_SV_NAME.eventId.cname().equals(memberName)) {
                  // The event id is bound as an int, so an Equals value for it must be an Integer
                  // or the cast fails.
                  stmt.setInt(param++, ((Integer) equalsFilter.getValue()).intValue());
               } else {
                  String dbAttrValue = (String) convertValueToDbObject(memberName, equalsFilter.getValue());
                  // The converted value is upper-cased to match UPPER(column) = ?; a desktop name
                  // "Pool1" is bound as "POOL1".
                  stmt.setString(param++, conditionValueForFilter(dbAttrValue));
               }
            }
         } else if (filter instanceof Contains) {
            Contains containsFilter = (Contains) filter;
            String memberName = containsFilter.getMemberName();
            String dbAttrValue = (String) convertValueToDbObject(memberName, containsFilter.getValue());
            // Wraps the value in LIKE wildcards, so "error" is bound as "%ERROR%" and matches the
            // text anywhere in the column.
            stmt.setString(param++, "%" + dbAttrValue.toUpperCase() + "%");
         } else if (filter instanceof StartsWith) {
            StartsWith startsWithFilter = (StartsWith) filter;
            String memberName = startsWithFilter.getMemberName();
            String dbAttrValue = (String) convertValueToDbObject(memberName, startsWithFilter.getValue());
            // Only a trailing wildcard, so "err" is bound as "ERR%" and matches only at the start.
            stmt.setString(param++, dbAttrValue.toUpperCase() + "%");
         } else if (filter instanceof Between) {
            Between betweenFilter = (Between) filter;
            // Both bounds are converted from the caller's Calendar to broker-local time before
            // binding, and both are bound for the two placeholders BETWEEN writes.
            LocalDateTime fromDate = Util.convertToBrokerTime((Calendar) betweenFilter.fromValue);
            LocalDateTime toDate = Util.convertToBrokerTime((Calendar) betweenFilter.toValue);

            // A bound that cannot be converted aborts the query rather than binding a null
            // timestamp.
            if (fromDate == null || toDate == null) {
               throw FaultUtil.createUnexpectedFault("Unable to convert the times (in between filter) to broker time");
            }

            // Order matters: the from value fills the first ? after BETWEEN, and the to value
            // fills the second.
            stmt.setTimestamp(param++, Timestamp.valueOf(fromDate));
            stmt.setTimestamp(param++, Timestamp.valueOf(toDate));
         } else {
            throw FaultUtil.createInvalidQuery("Query definition filter type %s not supported by" +
                  " EventSummaryView queries", filter.getClass().getName());
         }
         return stmt;
      } catch (SQLException e) {
         // A JDBC failure while binding is logged with its cause and turned into an unexpected
         // fault for the API caller.
         logger.error("Error while filling the parameters in PreparedStatement", e);
         throw FaultUtil.createUnexpectedFault("Unable to build the SQL query with given filters.");
      }
   }

   /**
    * Hook for the Equals value form; the base version upper-cases it to match the UPPER(column)
    * comparison.
    */
   protected String conditionValueForFilter(String value) {
      return value.toUpperCase();
   }

   /**
    * Get a sort by query.
    *
    * @param sortBy             Property name to sort by.
    * @param sortDescending  Descending or ascending sort.
    * @return sortByQuery according to the sortBy and sortDescending
    */
   protected String getSortByQuery(String sortBy,
                                   boolean sortDescending) {
      // Produces text for an ORDER BY clause: a column name followed, when descending, by " DESC".
      String sortDescendingQuery = StringUtils.EMPTY;
      if (sortDescending) {
         sortDescendingQuery += " DESC";
      }

      // With no sort member, the result is the time column, for example "<time column> DESC" when
      // descending.
      if (sortBy == null) {
         return getEventAttribute(EVENT_SV_NAME.data.time.cname()) + sortDescendingQuery;
      } else if (EVENT_SV_NAME.eventId.cname().equals(sortBy) ||
            EVENT_SV_NAME.data.eventType.cname().equals(sortBy) ||
            EVENT_SV_NAME.data.severity.cname().equals(sortBy) ||
            EVENT_SV_NAME.data.time.cname().equals(sortBy) ||
            EVENT_SV_NAME.data.module.cname().equals(sortBy) ||
            EVENT_SV_NAME.data.message.cname().equals(sortBy) ||
            EVENT_SV_NAME.data.node.cname().equals(sortBy)) {
         // Only the seven event-table members may be sorted on; the id-type members that need
         // conversion are excluded.
         return getEventAttribute(sortBy) + sortDescendingQuery;
      } else {
         // Any other member is reported as an invalid query.
         throw FaultUtil.createInvalidQuery(sortBy, "Invalid member for sortBy in QueryDefinition");
      }
   }


   /**
    * Sets the index of the first placeholder to fill; call it before
    * fillQueryParameterValuesFromFilter, usually with 1.
    */
   public void setParam(int param) {
      this.param = param;
   }
   /**
    * AuditSummary View query; not supported by the base class.
    */
   public String getAuditSummaryQuery(Query.Definition queryDef, int startIndex, int pageSize) throws Exception {
      // Subclasses that support audit summaries override this; the base version always throws.
      throw new Exception("Not Supported in base class implementation");
   }

   /**
    * Get Query parameter values in a filter into a list object.
    *
    * @param filter               filter object
    * @param processOptionalAttr Need to process the filters with optional attributes
    * @param parameterList List which needs to be filled with all paramter values in a filter
    */
   public void getQueryParameterValuesFromFilter(Filter filter, boolean processOptionalAttr, List<Object> parameterList) {
      // Same traversal and values as fillQueryParameterValuesFromFilter, but values are appended
      // to parameterList. The list order equals the placeholder order in the SQL from
      // applyFilterToQuery, and a null filter adds nothing.
      if (filter != null) {
         if (filter instanceof And) {
            // Recursively fill parameters for AND filter
            for (Filter childFilter : ((And) filter).filters) {
               getQueryParameterValuesFromFilter(childFilter, processOptionalAttr, parameterList);
            }
         } else if (filter instanceof Or) {
            // recursively fill parameters for OR filter, unless it produces no condition
            if (!applyFilterToQuery(filter, processOptionalAttr).isEmpty()) {
               // Skipped in the same way as in applyFilterToQuery, so an Or that wrote no SQL adds
               // no values.
               for (Filter childFilter : ((Or) filter).filters) {
                  getQueryParameterValuesFromFilter(childFilter, processOptionalAttr, parameterList);
               }
            }
         } else if (filter instanceof Equals) {
            Equals equalsFilter = (Equals) filter;
            String memberName = equalsFilter.memberName;
            if (processOptionalAttr || !isOptionalAttribute(memberName)) {
               if (EVENT_SV_NAME.eventId.cname().equals(memberName)) {
                  // Adds the event id as an Integer, keeping the type that an int placeholder
                  // needs.
                  parameterList.add(Integer.valueOf(((Integer) equalsFilter.getValue()).intValue()));
               } else {
                  String dbAttrValue = (String) convertValueToDbObject(memberName, equalsFilter.getValue());
                  // Adds the converted, upper-cased value, for example "POOL1" for a desktop named
                  // "Pool1".
                  parameterList.add(conditionValueForFilter(dbAttrValue));
               }
            }
         } else if (filter instanceof Contains) {
            Contains containsFilter = (Contains) filter;
            String memberName = containsFilter.getMemberName();
            String dbAttrValue = (String) convertValueToDbObject(memberName, containsFilter.getValue());
            // Wrapped as "%VALUE%" for a LIKE match anywhere in the column.
            parameterList.add("%" + dbAttrValue.toUpperCase() + "%");
         } else if (filter instanceof StartsWith) {
            StartsWith startsWithFilter = (StartsWith) filter;
            String memberName = startsWithFilter.getMemberName();
            String dbAttrValue = (String) convertValueToDbObject(memberName, startsWithFilter.getValue());
            // Trailing wildcard only, as "VALUE%", for a match at the start of the column.
            parameterList.add(dbAttrValue.toUpperCase() + "%");
         } else if (filter instanceof Between) {
            Between betweenFilter = (Between) filter;
            LocalDateTime fromDate = Util.convertToBrokerTime((Calendar) betweenFilter.fromValue);
            LocalDateTime toDate = Util.convertToBrokerTime((Calendar) betweenFilter.toValue);

            if (fromDate == null || toDate == null) {
               throw FaultUtil.createUnexpectedFault("Unable to convert the times (in between filter) to broker time");
            }

            // Adds two entries, from then to, matching the two placeholders of the BETWEEN
            // condition.
            parameterList.add(Timestamp.valueOf(fromDate));
            parameterList.add(Timestamp.valueOf(toDate));
         } else {
            // Unsupported filter classes fail here as they do in applyFilterToQuery.
            throw FaultUtil.createInvalidQuery("Query definition filter type %s not supported by" +
                  " EventSummaryView queries", filter.getClass().getName());
         }
      }
   }


}
