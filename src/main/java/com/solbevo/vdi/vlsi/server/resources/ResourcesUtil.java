package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.solbevo.vdi.vlsi.cname.CName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.solbevo.vdi.vlsi.server.users.ADUtil;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

// Util methods used by resource implementation classes.
public class ResourcesUtil {
    /**
     * Checks that every requested tag is carried by at least one server the filter keeps. A null
     * or empty array always passes.
     */
    public static void validateResourceTags(DALContext ctx, CName<String[]> memberName, String[] resourceTags) {

        /*
         * If no tags are specified, nothing is unknown. Hence safe to proceed.
         */
        if (resourceTags == null || resourceTags.length == 0) {
            return;
        }

        /*
         * First compute the set of tags which are actually in use by the
         * available connection servers.
         */
        Set<String> availableTags = new HashSet<String>();
        DALObjectStore store = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(ctx, AttrDefn
                .asList(ConnectionServerEntityDefinition.TAGS));

        // Servers whose CS_TYPE or GATEWAY_TYPE equals 1 are left out, so tags found only on those
        // servers count as unknown.
        AttrFilter filter = AttrFilter.And(
                AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, 1),
                AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1)
        );
        // The paged result is closed by try-with-resources, even when reading a page fails.
        try (DALObjectStore.DALPagedResult pr = store.filter(filter)) {
            for (DALObjectStore.DALPartialObject po : pr) {
                @SuppressWarnings("unchecked") Set<String> csTags = po.get(ConnectionServerEntityDefinition.TAGS);
                if (csTags != null) {
                    availableTags.addAll(csTags);
                }
            }
        }

        /*
         * Now proceed to check whether any of the specified tags belongs to this set of available tags.
         */
        List<String> unknownTags = new ArrayList<String>();

        // All unknown tags are collected first, so one fault lists every offending tag rather than
        // only the first.
        for (String tag : resourceTags) {
            if (!availableTags.contains(tag)) {
                unknownTags.add(tag);
            }
        }

        if (!unknownTags.isEmpty()) {
            throw FaultUtil.createInvalidArgument(memberName.cname(),
                    "The specified tags '%s' are not used by any connection server.", unknownTags);
        }
    }

    /**
     * For given UserOrGroupId, validate that its a user from AD, or throw an
     * exception.
     *
     * @param id       - Id of user/group to verify
     * @param argument - name of the argument (for exception)
     * @return ADUserOrGroup object
     */
    @SuppressWarnings("deprecation")
    public static ADUserOrGroup.ADUserOrGroupSummaryView enforceUser(ViewAPIContext ctx, UserOrGroupId id,
                                                       CName<UserOrGroupId> argument, boolean validateInAD) {
        ADUserOrGroup.ADUserOrGroupSummaryView result;

        // validateInAD picks the lookup path: ADUtil when true, the ADUserOrGroupManager summary
        // otherwise. Either way, a group is rejected below.
        if (validateInAD) {
            ADUtil adUtil = new ADUtil(ctx);
            result = adUtil.getUserOrGroupSummaryViewFromAD(new UserOrGroupIdX(id));
        } else {
            ADUserOrGroupManager ad = new ADUserOrGroupManager(ctx);
            result = ad.getSummaryView(id);
        }

        if (result.base.group) {
            throw FaultUtil.createInvalidArgument(argument, "Specified user is a group.");
        }

        return result;
    }

    /**
     * For given UserOrGroupId, validate that it's a user from AD, or throw an
     * exception.
     *
     *
     * @param id       - Id of user/group to verify
     * @param argument - name of the argument (for exception)
     * @return ADUserOrGroup object
     */
    public static ADUserOrGroup.ADUserOrGroupSummaryView enforceUsers(ViewAPIContext ctx, UserOrGroupId id,
                                                        CName<UserOrGroupId[]> argument) {
        ADUserOrGroup.ADUserOrGroupSummaryView result;
        ADUtil adUtil = new ADUtil(ctx);
        result = adUtil.getUserOrGroupSummaryViewFromAD(new UserOrGroupIdX(id));

        if (result.base.group) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.USER_IS_A_GROUP.name(),
                    argument.cname(), "%s is a group.", result.base.getDisplayName());
        }

        return result;
    }

    /**
     * For given machine's partial object, verify that no operation is
     * scheduled or being cancelled on the machine.
     */
    public static void enforceNoOperation(MachineId id, DALObjectStore.DALPartialObject po) {
        String operationState = po.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
        // The match ignores case. A null or any other status lets the operation go ahead.
        if (StringUtils.equalsIgnoreCase("scheduled", operationState)
                || StringUtils.equalsIgnoreCase("cancelling",
                operationState)) {
            throw FaultUtil.createInvalidState(id, "Another operation is scheduled on the specified machine.");
        }
    }
}
