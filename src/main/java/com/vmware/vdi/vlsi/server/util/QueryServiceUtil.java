package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Class QueryServiceUtil.
 */
public class QueryServiceUtil {
	/**
    * Gets the desktop summary view.
    *
    * @param ctx the service context
    * @param geId the ge id
    * @return the desktop summary view
    */
    public static List<Desktop.DesktopSummaryView> getDesktopSummaryView(final ViewAPIContext ctx, final GlobalEntitlementId geId) {
        // Each call builds a fresh QueryManager and makes a single query call; no further pages
        // are requested here, so only what that call returns (page size capped at 1000) is seen.
        final QueryManager queryManager = new QueryManager(ctx);
        final QueryDefinition queryDfn = new QueryDefinition();
        final TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap()
                .getVmodlType(Desktop.DesktopSummaryView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);
        // set filters
        final QueryFilter.Equals geIdEquals = new QueryFilter.Equals();
        geIdEquals.setMemberName("desktopSummaryData.globalEntitlement");
        geIdEquals.setValue(geId);
        final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{geIdEquals});
        queryDfn.setFilter(filter);
        queryDfn.setMaxPageSize(1000);
         // execute query and get the results
        final QueryResults queryResults = queryManager.query(queryDfn);
        if (queryResults.results != null && queryResults.results.length > 0) {
            // Copying into a DesktopSummaryView array gives the list its element type; an element
            // of another type would throw ArrayStoreException. The list is fixed-size, while the
            // empty case returns an immutable list.
            return Arrays.asList(Arrays.copyOf(queryResults.results,
                    queryResults.results.length, Desktop.DesktopSummaryView[].class));
        }
        return Collections.emptyList();
    }

    /**
     * Returns the summary views whose id matches one of desktopIds, in the order the query
     * returned them. Duplicate ids do not duplicate results, and a null id element throws
     * NullPointerException. Null or empty input returns an empty list without querying.
     */
    public static List<Desktop.DesktopSummaryView> getDesktopSummaryViews(final ViewAPIContext ctx, final DesktopId [] desktopIds) {
        if (desktopIds == null || desktopIds.length == 0) {
                return Collections.emptyList();
        }
        final QueryManager queryManager = new QueryManager(ctx);
        final QueryDefinition queryDfn = new QueryDefinition();
        final TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap()
                .getVmodlType(Desktop.DesktopSummaryView.class).getTypeName();
        // No filter is set, so every desktop summary view is fetched and matching is done in
        // memory.
        queryDfn.setQueryEntityType(queryEntityType);
         // execute query and get the results
        final QueryResults queryResults = queryManager.query(queryDfn);
        if (queryResults.results != null && queryResults.results.length > 0) {
            // Collect the list of ids to keep
            final List<String> ids = Arrays.asList(desktopIds).stream().map(desktopId -> desktopId.getId()).collect(Collectors.toList());
            final List<Desktop.DesktopSummaryView> desktopSummaryViews = Arrays.asList(Arrays.copyOf(queryResults.results,
                    queryResults.results.length, Desktop.DesktopSummaryView[].class));
            // keep only the requested desktops
            return desktopSummaryViews.stream().filter(desktopSummaryView -> ids.contains(desktopSummaryView.id.getId())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

	/**
    * Gets the number of connected sessions.
    *
    * @param ctx the service context
    * @param desktopIds the desktop ids
    * @return the number of connected sessions
    */
    public static int getNumberOfConnectedSessions(final ViewAPIContext ctx, final Set<DesktopId> desktopIds) {
        // Runs one count query per desktop and sums the counts. An empty set returns 0 without
        // querying.
        int connectedSessions = 0;
        for (DesktopId desktopId: desktopIds) {
            connectedSessions = connectedSessions + getNumberOfConnectedSessions(ctx, desktopId);
        }
        return connectedSessions;
    }

	/**
    * Gets the number of connected sessions.
    *
    * @param ctx the service context
    * @param desktopId the desktop id
    * @return the number of connected sessions
    */
    public static int getNumberOfConnectedSessions(final ViewAPIContext ctx, final DesktopId desktopId) {
        final QueryManager queryManager = new QueryManager(ctx);
        final QueryDefinition queryDfn = new QueryDefinition();
        final TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap()
                .getVmodlType(Machine.MachineDetailsView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);
        // set filters
        final QueryFilter.Equals desktopIdEquals = new QueryFilter.Equals();
        desktopIdEquals.setMemberName("desktopData.id");
        desktopIdEquals.setValue(desktopId);

        final QueryFilter.Equals desktopStateEquals = new QueryFilter.Equals();
        desktopStateEquals.setMemberName("data.basicState");
        // The state is matched as the string "CONNECTED", so only machines in exactly that state
        // are counted.
        desktopStateEquals.setValue("CONNECTED");
        final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{desktopIdEquals, desktopStateEquals});
        queryDfn.setFilter(filter);
        // execute query and get the count of connected sessions
        return queryManager.getCount(queryDfn);
    }

    /**
     * Runs one count query per desktop and sums the counts. An empty set returns 0.
     */
    public static int getNumberOfAssignedMachines(final ViewAPIContext ctx, final Set<DesktopId> desktopIds) {
        int numberOfAssignedMachines = 0;
        for (DesktopId desktopId: desktopIds) {
            numberOfAssignedMachines = numberOfAssignedMachines + getNumberOfAssignedMachines(ctx, desktopId);
        }
        return numberOfAssignedMachines;

    }

    public static int getNumberOfAssignedMachines(final ViewAPIContext ctx, final DesktopId desktopId) {
        final QueryManager queryManager = new QueryManager(ctx);
        final QueryDefinition queryDfn = new QueryDefinition();
        final TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap()
                .getVmodlType(Machine.MachineDetailsView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);
        // set filters
        final QueryFilter.Equals desktopIdEquals = new QueryFilter.Equals();
        desktopIdEquals.setMemberName("desktopData.id");
        desktopIdEquals.setValue(desktopId);
        final QueryFilter.NotEquals assignedUserNotEquals = new QueryFilter.NotEquals();
        assignedUserNotEquals.setMemberName("data.assignedUser");
        // NotEquals against null restricts the count to machines that have an assigned user.
        assignedUserNotEquals.setValue(null);
        final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{desktopIdEquals, assignedUserNotEquals});
        queryDfn.setFilter(filter);
        // execute query and get the count of assigned machines
        return queryManager.getCount(queryDfn);
    }

	/**
    * Gets the number of user entitlements in a domain.
    *
    * @param ctx the service context
    * @param dnsName the dns name of the domain
    * @param queryEntityType the entity type to query
    * @return the number of matching entitlements
    */
    public static int getUserEntitlementsCount(final ViewAPIContext ctx,
                                                  final String dnsName,
                                                  final TypeName queryEntityType) {
        // The entity type comes from the caller, so it must expose a "base.domain" member for this
        // filter to apply.
        final QueryManager queryManager = new QueryManager(ctx);
        final QueryDefinition queryDfn = new QueryDefinition();
        queryDfn.setQueryEntityType(queryEntityType);
        final QueryFilter.Equals dnsNameEquals = new QueryFilter.Equals();
        dnsNameEquals.setMemberName("base.domain");
        dnsNameEquals.setValue(dnsName);
        final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{dnsNameEquals});
        queryDfn.setFilter(filter);
        // execute query and get the count of entitlements
        return queryManager.getCount(queryDfn);
    }
}
