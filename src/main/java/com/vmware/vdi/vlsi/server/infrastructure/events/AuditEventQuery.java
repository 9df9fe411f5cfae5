/*
 * Maps member names of the audit event summary view and the helpdesk activity view onto
 * event-table column names, and turns filter values into the form the event table stores. It is
 * the EventDbQuery variant for those views. The is*Applicable methods decide which filter
 * operators a member allows. getEventAttribute chooses a column from both the member name and
 * queryTypeName. convertValueToDbObject resolves entity ids into stored names or ids through
 * managers built on ctx. addFilterCondition and conditionValueForFilter both read the same
 * renderer flag, so the column and the value are upper-cased together or not at all.
 */
package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dbwrapper.TimingProfilerTableEnum;
import com.vmware.vdi.dbwrapper.structure.AbstractRenderer;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.AuditEventCName;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.resources.ApplicationManager;
import com.vmware.vdi.vlsi.server.resources.DesktopManager;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuditEventQuery extends EventDbQuery {
   private static final Logger logger = Logger.getLogger(AuditEventQuery.class);
   /**
    * Shared by every instance and filled on the first getEventTableAttributeMap call. Each key is
    * SQL column-type text padded with spaces, and each value is the list of column names of that
    * type. The LinkedHashMap keeps the order nvarchar, int, datetime.
    */
   private static Map<String, List<String>> sqlmap = new LinkedHashMap<String, List<String>>();
   /**
    * These view-name objects supply the cname() strings that every member lookup in this class
    * compares against.
    */
   private AuditEventCName.HelpdeskActivityViewCName HELPDESK_SV_NAME = new AuditEventCName.HelpdeskActivityViewCName();
   private AuditEventCName.AuditEventSummaryViewCName AUDIT_EVENT_SV_NAME = new AuditEventCName.AuditEventSummaryViewCName();

   /**
    * Decides whether filter columns and filter values are upper-cased before comparison.
    */
   private AbstractRenderer dbRenderer;


   public AuditEventQuery(String tablePrefixName, AbstractRenderer dbRenderer) {
      super(tablePrefixName);
      this.dbRenderer=dbRenderer;
   }

   @Override
   public String getEventCountQuery(com.vmware.vdi.vlsi.server.query.Query.Definition def) {
      return null;
   }
   @Override
   public String getEventQuery(com.vmware.vdi.vlsi.server.query.Query.Definition def, int startIndex,
      int numOfEvents) {
      return null;
   }
   @Override
   protected String getColumnList() {
      return null;
   }
   @Override
   protected Map<String, List<String>> getEventTableAttributeMap() {
      // The map is filled only while it is empty, so later calls return the same populated map.
      if (sqlmap.isEmpty()) {
         sqlmap.put(" nvarchar(512) ", evtTableNvarcharAttr);
         sqlmap.put(" int ", evtTableIntegerAttr);
         sqlmap.put(" datetime ", evtTableTimeAttr);
      }
      return sqlmap;
   }
   @Override
   protected String getLeftJoinClause() {
      return null;
   }
   @Override
   protected StringBuilder[] createTempTable(
      com.vmware.vdi.vlsi.server.query.Query.Definition def, boolean processEventList,
      int startIndex, int numOfEvents) {
      return null;
   }
   @Override
   protected boolean isEqualsApplicable(String memberName) {
      // Equality is allowed for every member except the time member of either view. For example,
      // time gives false and eventType gives true; unrecognised names also give true.
      return !(HELPDESK_SV_NAME.time.cname().equals(memberName) || AUDIT_EVENT_SV_NAME
         .time.cname().equals(memberName));
   }

   @Override
   protected boolean isBetweenApplicable(String memberName) {
      // Between is the exact opposite of equality here: it is allowed only for the time member of
      // either view.
      return (HELPDESK_SV_NAME.time.cname().equals(memberName) || AUDIT_EVENT_SV_NAME.time
         .cname().equals(memberName));
   }
   @Override
   protected boolean isContainsApplicable(String memberName) {
      // Contains is allowed for eventType and message of both views, and for machineDnsName of the
      // summary view.
      return (HELPDESK_SV_NAME.eventType.cname().equals(memberName)
         || HELPDESK_SV_NAME.message.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.eventType.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.message.cname().equals(memberName) || AUDIT_EVENT_SV_NAME
         .machineDnsName.cname().equals(memberName));
   }
   @Override
   protected boolean isStartsWithApplicable(String memberName) {
      // Starts-with accepts exactly the same five members as contains.
      return (HELPDESK_SV_NAME.eventType.cname().equals(memberName)
         || HELPDESK_SV_NAME.message.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.eventType.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.message.cname().equals(memberName) || AUDIT_EVENT_SV_NAME
         .machineDnsName.cname().equals(memberName));
   }
   @Override
   protected String getEventAttribute(String memberName) {
      // The timing profiler view is checked first. When queryTypeName is its type name, every
      // member goes through getTimingProfilerAttributes, even names that would match a branch
      // below.
      if ((VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.TimingProfilerView.class)
            .getTypeName()).equals(queryTypeName)) {
         return getTimingProfilerAttributes(memberName);

      } else if (HELPDESK_SV_NAME.eventId.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.eventId.cname().equals(memberName)) {
         // Only the event id is qualified with eventTableName; every other branch returns a bare
         // attribute name.
         return eventTableName + ".EventID";
      } else if (HELPDESK_SV_NAME.eventType.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.eventType.cname().equals(memberName)) {
         return EventAttribute.PROP_TYPE.name;
      } else if (AUDIT_EVENT_SV_NAME.severity.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_SEVERITY.name;
      } else if (HELPDESK_SV_NAME.time.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.time.cname().equals(memberName)) {
         return EventAttribute.PROP_TIME.name;
      } else if (HELPDESK_SV_NAME.userId.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.userId.cname().equals(memberName)) {
         return EventAttribute.PROP_USER_SID.name;
      } else if (HELPDESK_SV_NAME.message.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.message.cname().equals(memberName)) {
         return EventAttribute.PROP_EVENT_TEXT.name;
      } else if (AUDIT_EVENT_SV_NAME.sessionId.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_SESSION_ID.name;
      } else if (AUDIT_EVENT_SV_NAME.applicationId.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_APPLICATION_ID.name;
      } else if (AUDIT_EVENT_SV_NAME.machineId.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_MACHINE_ID.name;
      } else if (AUDIT_EVENT_SV_NAME.desktopId.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_DESKTOP_ID.name;
      } else if (AUDIT_EVENT_SV_NAME.persistentDiskRefId.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_USERDISKPATH_ID.name;
      } else if (AUDIT_EVENT_SV_NAME.module.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_MODULE.name;
      } else if (AUDIT_EVENT_SV_NAME.machineDnsName.cname().equals(memberName)
         && (VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName())
            .equals(queryTypeName)) {
         return EventAttribute.PROP_NODE.name;
      } else {
         // Any member not matched above is rejected with an invalid-argument fault that carries
         // the member name.
         throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
      }
   }
   /**
    * Resolves the five timing profiler members (sessionId, userId, time, eventType, eventId) to
    * TimingProfilerTableEnum column values; any other name raises an invalid-argument fault.
    */
   private String getTimingProfilerAttributes(String memberName) {
      if (TIMING_PROFILER_VIEW_NAME.sessionId.cname().equals(memberName)) {
         return TimingProfilerTableEnum.SESSION_ID.value();
      } else if (TIMING_PROFILER_VIEW_NAME.userId.cname().equals(memberName)) {
         return TimingProfilerTableEnum.USER_SID.value();
      } else if (TIMING_PROFILER_VIEW_NAME.time.cname().equals(memberName)) {
         return TimingProfilerTableEnum.TIME.value();
      } else if (TIMING_PROFILER_VIEW_NAME.eventType.cname().equals(memberName)) {
         return TimingProfilerTableEnum.EVENT_TYPE.value();
      } else if (TIMING_PROFILER_VIEW_NAME.eventId.cname().equals(memberName)) {
         return TimingProfilerTableEnum.EVENT_ID.value();
      } else {
         throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
      }
   }

   @Override
   protected Object convertValueToDbObject(String memberName, Object value) {


      // String-valued members pass through unchanged. The cast means a non-String value fails with
      // ClassCastException.
      if (HELPDESK_SV_NAME.eventType.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.severity.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.module.cname().equals(memberName)
         || HELPDESK_SV_NAME.message.cname().equals(memberName)
         || AUDIT_EVENT_SV_NAME.machineDnsName.cname().equals(memberName)) {
         String type = (String)value;
         return type;

      }

      if (AUDIT_EVENT_SV_NAME.userId.cname().equals(memberName)
         || HELPDESK_SV_NAME.userId.cname().equals(memberName)) {
         // The user id is replaced by the SID from its AD summary view, which matches the user SID
         // column that getEventAttribute returns for this member.
         ADUserOrGroupManager ad = new ADUserOrGroupManager(ctx);
         ADUserOrGroup.ADUserOrGroupSummaryView info =
            ad.getSummaryView((UserOrGroupId)value);
         return info.getBase().getSid();
      }

      // The desktop id is resolved to the desktop's name, which is the value compared against the
      // desktop id column.
      if (AUDIT_EVENT_SV_NAME.desktopId.cname().equals(memberName)) {
         DesktopManager dm = new DesktopManager(ctx);
         Desktop.DesktopSummaryView info = dm.getSummaryView((DesktopId)value);
         return info.getDesktopSummaryData().getName();
      }

      // The application id is likewise resolved to the application name from its summary view.
      if (AUDIT_EVENT_SV_NAME.applicationId.cname().equals(memberName)) {
         ApplicationManager am = new ApplicationManager(ctx);
         Application.ApplicationSummaryView summaryView = am.getSummaryView((ApplicationId)value);
         return summaryView.applicationSummaryData.name;
      }

      // The checks above each return early, so the else-if chain starts here. The machine id is
      // turned into its internal id and looked up in the DAL machine store, and the stored object
      // id is returned.
      if (AUDIT_EVENT_SV_NAME.machineId.cname().equals(memberName)) {
         MachineIdX machineIdX = new MachineIdX((MachineId)value);
         DALObjectStore objectStore =
            MachineEntityDefinition.MACHINE_SV_ENTITY.getObjectStore(ctx.getDALContext());
         try {
            DALObjectStore.DALPartialObject po = objectStore.get(machineIdX.getInternalId());
            return po.getObjectId();
         } catch (ObjectNotFound e) {
            // A machine missing from the store becomes an entity-not-found fault instead of a DAL
            // exception.
            throw FaultUtil.createEntityNotFound(machineIdX, "Requested Machine does not exist");
         }
      } else if (AUDIT_EVENT_SV_NAME.sessionId.cname().equals(memberName)) {
         SessionIdX sessionIdX = new SessionIdX((SessionId)value);
         // The session filter uses the internal id carried by SessionIdX, with no store lookup.
         return sessionIdX.getInternalId();
      } else if (AUDIT_EVENT_SV_NAME.persistentDiskRefId.cname().equals(memberName)) {
         return value;
      } else if (AUDIT_EVENT_SV_NAME.eventId.cname().equals(memberName)
         || (AUDIT_EVENT_SV_NAME.time.cname().equals(memberName)
            || HELPDESK_SV_NAME.eventId.cname().equals(memberName) || HELPDESK_SV_NAME
            .time.cname().equals(memberName))) {
         return "";
      } else {
         throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
      }

   }
   @Override
   protected String getMandatoryEventAttributes() {
      StringBuilder builder = new StringBuilder();
      // Builds an eleven-column comma-separated list that starts with the unqualified name
      // EventID, e.g. "EventID,<type>,<severity>,...".
      builder.append("EventID")
         .append("," + EventAttribute.PROP_TYPE.name)
         .append("," + EventAttribute.PROP_SEVERITY.name)
         .append("," + EventAttribute.PROP_TIME.name)
         .append("," + EventAttribute.PROP_MODULE.name)
         .append("," + EventAttribute.PROP_EVENT_TEXT.name)
         .append("," + EventAttribute.PROP_NODE.name)
         .append("," + EventAttribute.PROP_USER_SID.name)
         .append("," + EventAttribute.PROP_DESKTOP_ID.name)
         .append("," + EventAttribute.PROP_USERDISKPATH_ID.name)
         .append("," + EventAttribute.PROP_APPLICATION_ID.name);

      String mandatoryAttributes = builder.toString();
      return mandatoryAttributes;
   }

   @Override
   protected void addFilterCondition(StringBuilder dbQuery, String memberName) {
      // Appends a placeholder comparison such as "col=?" or "UPPER(col)=?". An unknown member
      // throws from getEventAttribute before anything is appended.
      String dbAttrName = getEventAttribute(memberName);
      if (dbRenderer.isUpperCaseRequiredForQuery()) {
         dbQuery.append("UPPER").append("(").append(dbAttrName).append(")");
      } else {
         dbQuery.append(dbAttrName);
      }
      dbQuery.append("=").append("?");
   }

   @Override
   protected String conditionValueForFilter(String value) {
      // Pairs with addFilterCondition, so an upper-cased column is compared with an upper-cased
      // value; the value must be non-null when upper-casing is on.
      if (dbRenderer.isUpperCaseRequiredForQuery()) {
         return value.toUpperCase();
      }
      return value;
   }

}
