/*
 * Maps helpdesk-activity and audit-event summary view members onto event-table columns and
 * database filter values, supplying the per-member hooks of EventDbQuery. Each member check
 * compares the incoming name with column names from two view name holders. The inherited
 * queryTypeName decides whether timing-profiler columns or event columns apply, and whether
 * summary-only members are accepted. convertValueToDbObject resolves entity ids through managers
 * or the object store before they are bound. addFilterCondition and conditionValueForFilter both
 * consult the renderer, so when it asks for upper-casing, both sides of an equality are
 * upper-cased.
 */
package com.solbevo.vdi.vlsi.server.infrastructure.events;

import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dbwrapper.TimingProfilerTableEnum;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Application;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.AuditEventCName;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.resources.ApplicationManager;
import com.solbevo.vdi.vlsi.server.resources.DesktopManager;
import com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuditEventQuery extends EventDbQuery{

    private static final Logger logger = Logger.getLogger(AuditEventQuery.class);
    /**
     * Shared by every instance and filled on first use; as a LinkedHashMap it iterates its column
     * types in insertion order: nvarchar(512), int, datetime.
     */
    private static Map<String, List<String>> sqlmap = new LinkedHashMap<String, List<String>> ();
    /**
     * Holds the helpdesk view's column names; the member checks below compare the incoming name
     * against these cname() values.
     */
    private AuditEventCName.HelpdeskActivityViewCName HELPDESK_SV_NAME = new AuditEventCName.HelpdeskActivityViewCName();
    /**
     * Holds the summary view's column names; severity, sessionId, machineId and the other
     * summary-only members are matched only against this holder.
     */
    private AuditEventCName.AuditEventSummaryViewCName AUDIT_EVENT_SV_NAME = new AuditEventCName.AuditEventSummaryViewCName();
    /**
     * Its isUpperCaseRequiredForQuery answer decides whether filter columns and values are
     * upper-cased.
     */
    private AbstractRenderer dbRenderer;


    public AuditEventQuery(String tablePrefixName,AbstractRenderer dbRenderer) {
        super(tablePrefixName);
        this.dbRenderer = dbRenderer;
    }

    @Override
    public String getEventCountQuery(Query.Definition def) {
    	return null;
    }

    @Override
    public String getEventQuery(Query.Definition def, int startIndex, int numOfEvents) {
    	return null;
    }

    @Override
    protected String getColumnList() {
        return null;
    }

    @Override
    protected Map<String, List<String>> getEventTableAttributeMap() {
        // Keys are the SQL type text, surrounding spaces included, and each maps to the base
        // class's attribute names of that type; entries are added only while the map is empty, so
        // later calls return the same map.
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
    protected StringBuilder[] createTempTable(Query.Definition def, boolean processEventList, int startIndex, int numOfEvents) {
        return null;
    }

    @Override
    protected boolean isEqualsApplicable(String memberName) {
        // Equality is offered for every member except the two time members, which take range
        // filters instead.
        return !HELPDESK_SV_NAME.time.cname().equals(memberName) &&
                !AUDIT_EVENT_SV_NAME.time.cname().equals(memberName);
    }

    @Override
    protected boolean isBetweenApplicable(String memberName) {
        // Only the time members accept a between filter, the exact complement of
        // isEqualsApplicable for those names.
        return HELPDESK_SV_NAME.time.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.time.cname().equals(memberName);
    }

    @Override
    protected boolean isContainsApplicable(String memberName) {
        // Substring matching is limited to text members: event type and message on both views,
        // plus the machine DNS name on the summary view.
        return HELPDESK_SV_NAME.eventType.cname().equals(memberName) ||
                HELPDESK_SV_NAME.message.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.eventType.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.message.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.machineDnsName.cname().equals(memberName);
    }

    @Override
    protected boolean isStartsWithApplicable(String memberName) {
        // Prefix matching allows the same five members as isContainsApplicable.
        return HELPDESK_SV_NAME.eventType.cname().equals(memberName) ||
                HELPDESK_SV_NAME.message.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.eventType.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.message.cname().equals(memberName) ||
                AUDIT_EVENT_SV_NAME.machineDnsName.cname().equals(memberName);
    }

    @Override
    protected String getEventAttribute(String memberName) {

        // When the query targets the timing-profiler view, its members map to timing-profiler
        // table columns instead, and none of the checks below run.
        if((VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.TimingProfilerView.class).getTypeName()).equals(queryTypeName)){
            return getTimingProfilerAttributes(memberName);
        }

        // The chain returns the column of the first branch whose member name matches; where both
        // views carry a member, they share one branch.
        if (HELPDESK_SV_NAME.eventId.cname().equals(memberName) ||
            AUDIT_EVENT_SV_NAME.eventId.cname().equals(memberName)) {
            // This is the only result qualified with the event table name; every other branch
            // returns a bare column name.
            return eventTableName + ".EventID";
        } else if (HELPDESK_SV_NAME.eventType.cname().equals(memberName) ||
                   AUDIT_EVENT_SV_NAME.eventType.cname().equals(memberName)) {
            return EventAttribute.PROP_TYPE.name;
        } else if (AUDIT_EVENT_SV_NAME.severity.cname().equals(memberName) && 
                ((VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName))) {
            return EventAttribute.PROP_SEVERITY.name;
        } else if (HELPDESK_SV_NAME.time.cname().equals(memberName) ||
                   AUDIT_EVENT_SV_NAME.time.cname().equals(memberName)) {
            return EventAttribute.PROP_TIME.name;
        } else if (HELPDESK_SV_NAME.userId.cname().equals(memberName) ||
                   AUDIT_EVENT_SV_NAME.userId.cname().equals(memberName)) {
            return EventAttribute.PROP_USER_SID.name;
        } else if (HELPDESK_SV_NAME.message.cname().equals(memberName) ||
                   AUDIT_EVENT_SV_NAME.message.cname().equals(memberName)) {
            return EventAttribute.PROP_EVENT_TEXT.name;
        } else if (AUDIT_EVENT_SV_NAME.sessionId.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_SESSION_ID.name;
        } else if (AUDIT_EVENT_SV_NAME.applicationId.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_APPLICATION_ID.name;
        } else if (AUDIT_EVENT_SV_NAME.machineId.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_MACHINE_ID.name;
        } else if (AUDIT_EVENT_SV_NAME.desktopId.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_DESKTOP_ID.name;
        } else if (AUDIT_EVENT_SV_NAME.persistentDiskRefId.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_USERDISKPATH_ID.name;
        } else if (AUDIT_EVENT_SV_NAME.module.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_MODULE.name;
        } else if (AUDIT_EVENT_SV_NAME.machineDnsName.cname().equals(memberName) &&
        		(VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName()).equals(queryTypeName)) {
        	return EventAttribute.PROP_NODE.name;
        }

        // An unknown member, or a summary-only member on another view type, raises an
        // invalid-argument fault naming it.
        throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
    }

    /**
     * Maps the five timing-profiler members, named by the inherited TIMING_PROFILER_VIEW_NAME, to
     * timing-profiler table columns, and raises an invalid-argument fault for any other name.
     */
    private String getTimingProfilerAttributes(String memberName) {
        if(TIMING_PROFILER_VIEW_NAME.sessionId.cname().equals(memberName)){
            return TimingProfilerTableEnum.SESSION_ID.value();
        } else if(TIMING_PROFILER_VIEW_NAME.userId.cname().equals(memberName)){
            return TimingProfilerTableEnum.USER_SID.value();
        } else if(TIMING_PROFILER_VIEW_NAME.time.cname().equals(memberName)){
            return TimingProfilerTableEnum.TIME.value();
        } else if(TIMING_PROFILER_VIEW_NAME.eventType.cname().equals(memberName)){
            return TimingProfilerTableEnum.EVENT_TYPE.value();
        } else if(TIMING_PROFILER_VIEW_NAME.eventId.cname().equals(memberName)){
            return TimingProfilerTableEnum.EVENT_ID.value();
        }

        throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
}
    @Override
    protected Object convertValueToDbObject(String memberName, Object value) {
        // Turns a filter value into the form the event table holds; text members are returned as
        // they are but must already be Strings, or the cast throws ClassCastException.
        if (HELPDESK_SV_NAME.eventType.cname().equals(memberName) ||
            AUDIT_EVENT_SV_NAME.severity.cname().equals(memberName) ||
            AUDIT_EVENT_SV_NAME.module.cname().equals(memberName) ||
            HELPDESK_SV_NAME.message.cname().equals(memberName) ||
            AUDIT_EVENT_SV_NAME.machineDnsName.cname().equals(memberName)) {
            return (String)value;
        } else if (AUDIT_EVENT_SV_NAME.userId.cname().equals(memberName) ||
                HELPDESK_SV_NAME.userId.cname().equals(memberName)) {
            // A user or group id is resolved to its summary view and replaced by the SID taken
            // from it.
            ADUserOrGroupManager ad = new ADUserOrGroupManager(ctx);
            ADUserOrGroup.ADUserOrGroupSummaryView info =
                    ad.getSummaryView((UserOrGroupId) value);
            return info.getBase().getSid();
        } else if (AUDIT_EVENT_SV_NAME.desktopId.cname().equals(memberName)) {
        	// A desktop id is replaced by the desktop's name, looked up through a DesktopManager
        	// on the same context.
        	DesktopManager dm = new DesktopManager(ctx);
        	Desktop.DesktopSummaryView info = dm.getSummaryView((DesktopId)value);
        	return info.getDesktopSummaryData().getName();
        } else if (AUDIT_EVENT_SV_NAME.applicationId.cname().equals(memberName)) {
        	// An application id is likewise replaced by the application's name from its summary
        	// view.
        	ApplicationManager am = new ApplicationManager(ctx);
        	Application.ApplicationSummaryView summaryView = am.getSummaryView((ApplicationId)value);
        	return summaryView.applicationSummaryData.name;
        } else if (AUDIT_EVENT_SV_NAME.machineId.cname().equals(memberName)) {
        	// The machine is fetched from the machine object store by its internal id, and the
        	// stored object id is returned; an ObjectNotFound becomes an entity-not-found fault.
        	MachineIdX machineIdX = new MachineIdX((MachineId) value);
			DALObjectStore objectStore = MachineEntityDefinition.MACHINE_SV_ENTITY.getObjectStore(ctx.getDALContext());
			try {
				DALObjectStore.DALPartialObject po = objectStore.get(machineIdX.getInternalId());
				return po.getObjectId();
			} catch (ObjectNotFound e) {
				throw FaultUtil.createEntityNotFound(machineIdX, "Requested Machine does not exist");
			}
        } else if (AUDIT_EVENT_SV_NAME.sessionId.cname().equals(memberName)) {
        	// A session id becomes its internal id directly, with no store lookup.
        	SessionIdX sessionIdX = new SessionIdX((SessionId)value);
        	return sessionIdX.getInternalId();
        } else if (AUDIT_EVENT_SV_NAME.persistentDiskRefId.cname().equals(memberName)) {
            // A persistent disk reference id is bound exactly as given.
            return value;
        } else if(AUDIT_EVENT_SV_NAME.eventId.cname().equals(memberName)
                || AUDIT_EVENT_SV_NAME.time.cname().equals(memberName)
                || HELPDESK_SV_NAME.eventId.cname().equals(memberName)
                || HELPDESK_SV_NAME.time.cname().equals(memberName)
                ) {
            // Event id and time members yield an empty string rather than a fault.
            return "";
        }

        // Any member not handled above raises an invalid-argument fault naming it.
        throw FaultUtil.createInvalidArgument("Invalid member type: %s", memberName);
    }

    @Override
    protected String getMandatoryEventAttributes() {
        StringBuilder builder = new StringBuilder();
        // Builds eleven comma-separated column names with no spaces and no table prefix; EventID
        // comes first, and the session and machine id columns are not among them.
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
        // Resolves the column through getEventAttribute, so an unknown member throws before
        // anything is appended to the query.
        String dbAttrName = getEventAttribute(memberName);
        // With upper-casing on, the condition becomes UPPER(column)=? and conditionValueForFilter
        // upper-cases the bound value, so the match ignores case; otherwise it is column=?.
        // Example: the value "Abc" is bound as "ABC".
        if (dbRenderer.isUpperCaseRequiredForQuery()) {
            dbQuery.append("UPPER").append("(").append(dbAttrName).append(")");
        } else {
            dbQuery.append(dbAttrName);
        }
        dbQuery.append("=").append("?");
    }

    @Override
    protected String conditionValueForFilter(String value) {
        // Uses the same renderer check as addFilterCondition, so an upper-cased column is never
        // compared with a mixed-case value; a null value throws NullPointerException when
        // upper-casing applies.
        if (dbRenderer.isUpperCaseRequiredForQuery()) {
            return value.toUpperCase();
        }
        return value;
    }
}
