/*
 * Static checks that turn bad input for resource operations into faults. Requested tags are
 * matched against tags stored on server-properties entries, a user id is resolved to a summary and
 * refused if it names a group, and a machine's operation record is refused while its status is
 * scheduled or cancelling. The methods share no state and can be called in any order. Each one
 * either returns normally, or returns the resolved summary, or throws the fault built by
 * FaultUtil.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ResourcesUtil {

   /**
    * Null or empty tags pass without reading the store. Otherwise every tag must match, exactly
    * and case-sensitively, a tag on at least one server-properties entry. For example, tags
    * {"a","b"} checked against stored {"a"} fail with a fault naming [b].
    */
   public static void validateResourceTags(final DALContext ctx, final CName<String[]> memberName, String[] tags) {
      if (tags == null || tags.length == 0) {
         return;
      }

      // Gather all available tags.
      Set<String> availableTags = new HashSet<>();
      DALObjectStore store = LocalLDAPObjectStoreFactories.SERVER_PROPERTIES.createObjectStore(ctx,
         AttrDefn.asList(ConnectionServerEntityDefinition.TAGS)); // ConnectionServerEntity includes Gateway

      // Only entries whose CS_TYPE and GATEWAY_TYPE are both other than 1 contribute tags to the
      // available set.
      AttrFilter filter = AttrFilter.And(
         AttrFilter.NotEquals(ConnectionServerEntityDefinition.CS_TYPE, 1),
         AttrFilter.NotEquals(GatewayEntityDefinition.GATEWAY_TYPE, 1));

      // Try-with-resources closes the paged result even if reading a page throws.
      try (DALObjectStore.DALPagedResult result = store.filter(filter)) {
         for (DALObjectStore.DALPartialObject po : result) {
            Set<String> cstags = po.get(ConnectionServerEntityDefinition.TAGS);
            if (cstags != null) {
               availableTags.addAll(cstags);
            }
         }
      }

      // Validate tags.
      List<String> unknownTags = new ArrayList<>();
      // All unknown tags are gathered before failing, so one fault reports them together; an
      // unknown tag given twice is listed twice.
      for (String tag : tags) {
         if (!availableTags.contains(tag)) {
            unknownTags.add(tag);
         }
      }

      if (!unknownTags.isEmpty()) {
         throw FaultUtil.createInvalidArgument(
            memberName.cname(),
            "The specified tags '%s' are not used by any connection server.",
            unknownTags);
      }
   }

   /**
    * inAD selects the lookup: true reads the account from the directory through ADUtil, and false
    * reads it through ADUserOrGroupManager. The summary is returned only when it is not a group; a
    * group gives an invalid-argument fault on the argument.
    */
   public static ADUserOrGroup.ADUserOrGroupSummaryView enforceUser(
      ViewAPIContext ctx, UserOrGroupId id, CName<UserOrGroupId> argument, boolean inAD) {
      ADUserOrGroup.ADUserOrGroupSummaryView summary;
      if (inAD) {
         ADUtil adUtil = new ADUtil(ctx);
         UserOrGroupIdX ug = new UserOrGroupIdX(id);
         summary = adUtil.getUserOrGroupSummaryViewFromAD(ug);
      } else {
         ADUserOrGroupManager adMgr = new ADUserOrGroupManager(ctx);
         summary = adMgr.getSummaryView(id);
      }
      if (summary.base.group) {
         throw FaultUtil.createInvalidArgument(argument, "Specified user is a group.");
      }
      return summary;
   }

   /**
    * Does the same check as enforceUser but always reads from the directory. The fault carries the
    * USER_IS_A_GROUP error code and the group's display name, and it names the array argument.
    */
   public static ADUserOrGroup.ADUserOrGroupSummaryView enforceUsers(
      ViewAPIContext ctx, UserOrGroupId id, CName<UserOrGroupId[]> argument) {
      ADUserOrGroup.ADUserOrGroupSummaryView summary;
      ADUtil adUtil = new ADUtil(ctx);
      UserOrGroupIdX ug = new UserOrGroupIdX(id);
      summary = adUtil.getUserOrGroupSummaryViewFromAD(ug);
      if (summary.base.group) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.USER_IS_A_GROUP.name(), argument.cname(),
            "%s is a group.", summary.base.getDisplayName());
      }
      return summary;
   }

   /**
    * Throws invalid-state when the operation status is scheduled or cancelling, compared without
    * regard to case. A null or any other status passes, because StringUtils.equalsIgnoreCase is
    * null-safe.
    */
   public static void enforceNoOperation(MachineId id, DALObjectStore.DALPartialObject po) {
      String status = po.get(ViewComposerOperationEntityDefinition.OPERATION_STATUS);
      if (StringUtils.equalsIgnoreCase("scheduled", status) ||
         StringUtils.equalsIgnoreCase("cancelling", status)) {
         throw FaultUtil.createInvalidState(id, "Another operation is scheduled on the specified machine.");
      }
   }
}
