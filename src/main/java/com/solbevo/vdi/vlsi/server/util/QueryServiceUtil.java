/*
 * Builds and runs queries through a QueryManager to fetch desktop summary views or to count
 * machine details and user entitlements. Each method creates its own QueryManager from the
 * caller's context and a fresh QueryDefinition whose entity type comes from the VMODL type map. It
 * then either returns the matching rows as a typed list or returns the number reported by
 * getCount. The Set-based overloads make one query per desktop id and add the counts together. No
 * state is kept between calls, so the methods can be called in any order.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.query.QueryManager;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class QueryServiceUtil {

    /**
     * Returns the summary views whose global entitlement equals geId, or an empty list when the
     * query yields a null or empty results array.
     */
    public static List<Desktop.DesktopSummaryView> getDesktopSummaryView(ViewAPIContext ctx, GlobalEntitlementId geId) {
        QueryManager queryManager = new QueryManager(ctx);
        QueryDefinition queryDfn = new QueryDefinition();
        // Resolves the query's entity type from the Java class through the VMODL type map, so the
        // query targets DesktopSummaryView records.
        TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(Desktop.DesktopSummaryView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);

        // Create query filter
        QueryFilter.Equals geIdEquals = new QueryFilter.Equals();
        geIdEquals.setMemberName("desktopSummaryData.globalEntitlement");
        geIdEquals.setValue(geId);
        // An And holding a single clause matches exactly the rows that geIdEquals matches.
        QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{geIdEquals});
        queryDfn.setFilter(filter);

        // Set max page size
        queryDfn.setMaxPageSize(1000);

        QueryResults queryResults = queryManager.query(queryDfn);
        if (queryResults.results != null && queryResults.results.length > 0) {
            // Copies the untyped results into a DesktopSummaryView[] so the list is typed;
            // Arrays.copyOf throws ArrayStoreException if any element is of another type, and
            // Arrays.asList returns a fixed-size list backed by that copy.
            return Arrays.asList(Arrays.copyOf(queryResults.results, queryResults.results.length, Desktop.DesktopSummaryView[].class));
        }
        return Collections.emptyList();
    }

    /**
     * A null or empty id array returns an empty list without querying. Otherwise the query has no
     * filter and no page size set, and matching against desktopIds happens in memory afterwards.
     */
    public static List<Desktop.DesktopSummaryView> getDesktopSummaryViews(final ViewAPIContext ctx, final DesktopId[] desktopIds) {

        if (desktopIds == null || desktopIds.length == 0) {
            return Collections.emptyList();
        }

        QueryManager queryManager = new QueryManager(ctx);
        QueryDefinition queryDfn = new QueryDefinition();
        TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(Desktop.DesktopSummaryView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);

        QueryResults queryResults = queryManager.query(queryDfn);
        if (queryResults.results != null && queryResults.results.length > 0) {
            // Keeps only the string ids, because results are matched by
            // desktopSummaryView.id.getId(). For example, ids ["a","b"] against results with ids a
            // and c return only the view for a. List.contains is linear, so the cost grows with
            // results times ids.
            List<String> ids = Arrays.asList(desktopIds).stream().map(desktopId -> desktopId.getId()).collect(Collectors.toList());
            List<Desktop.DesktopSummaryView> desktopSummaryViews = Arrays.asList(Arrays.copyOf(queryResults.results, queryResults.results.length, Desktop.DesktopSummaryView[].class));

            return desktopSummaryViews.stream()
                    .filter(desktopSummaryView -> ids.contains(desktopSummaryView.id.getId()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }


    /**
     * Adds up the per-desktop counts, making one query per id; an empty set gives 0.
     */
    public static int getNumberOfConnectedSessions(final ViewAPIContext ctx, final Set<DesktopId> desktopIds) {
        int connectedSessions = 0;
        for (DesktopId desktopId : desktopIds) {
            connectedSessions += getNumberOfConnectedSessions(ctx, desktopId);
        }
        return connectedSessions;
    }

    /**
     * Counts the machines of one desktop whose basic state is CONNECTED, using getCount instead of
     * fetching the rows.
     */
    public static int getNumberOfConnectedSessions(final ViewAPIContext ctx, final DesktopId desktopId) {
        QueryManager queryManager = new QueryManager(ctx);
        QueryDefinition queryDfn = new QueryDefinition();
        TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(Machine.MachineDetailsView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);

        // Create query filter
        QueryFilter.Equals desktopIdEquals = new QueryFilter.Equals();
        desktopIdEquals.setMemberName("desktopData.id");
        desktopIdEquals.setValue(desktopId);

        QueryFilter.Equals desktopStateEquals = new QueryFilter.Equals();
        desktopStateEquals.setMemberName("data.basicState");
        // The state is matched as the literal string "CONNECTED" against the data.basicState
        // member.
        desktopStateEquals.setValue("CONNECTED");

        QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{desktopIdEquals, desktopStateEquals});
        queryDfn.setFilter(filter);
        return queryManager.getCount(queryDfn);
    }

    /**
     * Adds up the per-desktop assigned-machine counts, making one query per id; an empty set gives
     * 0.
     */
    public static int getNumberOfAssignedMachines(final ViewAPIContext ctx, final Set<DesktopId> desktopIds) {
        int numberOfAssignedMachines = 0;
        for (DesktopId desktopId : desktopIds) {
            numberOfAssignedMachines += getNumberOfAssignedMachines(ctx, desktopId);
        }
        return numberOfAssignedMachines;
    }

    /**
     * Counts the machines of one desktop whose data.assignedUser is not equal to null.
     */
    public static int getNumberOfAssignedMachines(final ViewAPIContext ctx, final DesktopId desktopId) {
        QueryManager queryManager = new QueryManager(ctx);
        QueryDefinition queryDfn = new QueryDefinition();
        TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(Machine.MachineDetailsView.class).getTypeName();
        queryDfn.setQueryEntityType(queryEntityType);

        // Create query filter
        QueryFilter.Equals desktopIdEquals = new QueryFilter.Equals();
        desktopIdEquals.setMemberName("desktopData.id");
        desktopIdEquals.setValue(desktopId);

        QueryFilter.NotEquals assignedUserNotEquals = new QueryFilter.NotEquals();
        assignedUserNotEquals.setMemberName("data.assignedUser");
        assignedUserNotEquals.setValue(null);

        QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{desktopIdEquals, assignedUserNotEquals});
        queryDfn.setFilter(filter);
        return queryManager.getCount(queryDfn);
    }

    /**
     * The caller supplies the entity type, so the same domain filter on base.domain can count
     * entitlements of different kinds.
     */
    public static int getUserEntitlementsCount(final ViewAPIContext ctx, String dnsName, TypeName queryEntityType) {
        QueryManager queryManager = new QueryManager(ctx);
        QueryDefinition queryDfn = new QueryDefinition();
        queryDfn.setQueryEntityType(queryEntityType);

        // Create query filter
        QueryFilter.Equals dnsNameEquals = new QueryFilter.Equals();
        dnsNameEquals.setMemberName("base.domain");
        dnsNameEquals.setValue(dnsName);

        QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{dnsNameEquals});
        queryDfn.setFilter(filter);

        return queryManager.getCount(queryDfn);
    }
}
