/*
 * Presents machine aliases as a map from user or group id to alias, built from two stored
 * attributes: the set of assigned SID strings and a SID-to-alias map. Reading yields one key per
 * assigned SID, with null where no alias is stored. Writing converts the ids back to SIDs and
 * keeps only aliases for SIDs already assigned on the same object. Because set reads the stored
 * assigned SIDs, the assignment must be set before the aliases for a new user's alias to be kept.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bi-directional mapping between Entity member name and Object member name for machine alias.
 */
public class MachineAliasTransform extends AbstractTransform<Map<UserOrGroupIdX, String>> {
   AttrDefn<Map<String, String>> attrMachineAlias;
   AttrDefn<? extends Set<String>> attrSidStrings;

   public MachineAliasTransform(AttrDefn<Map<String, String>> attrMachineAlias,
                                AttrDefn<? extends Set<String>> attrSidStrings) {
      super(attrMachineAlias, attrSidStrings);
      this.attrMachineAlias = attrMachineAlias;
      this.attrSidStrings = attrSidStrings;
   }

   @Override
   public Map<UserOrGroupIdX, String> get(DALObjectStore.DALPartialObject po) {
      Map<UserOrGroupIdX, String> machineAliases = new HashMap<UserOrGroupIdX, String>();
      // Get the sid strings
      Set<String> assignedUserSids = po.get(attrSidStrings);
      if (assignedUserSids != null) {
         for (String assignedUserSid : assignedUserSids) {
            UserOrGroupIdX assignedUser =
                     UserOrGroupIdX.TRANSFORMER.fromObjectIdToEntityId(assignedUserSid);
            // Seeding every assigned user with null means the result also lists assigned users
            // that have no alias, and it lets the next loop drop aliases of users who are not
            // assigned.
            machineAliases.put(assignedUser, null);
         }
      }
      // set the alias
      Map<String, String> machileAliasAttrMap = po.get(attrMachineAlias);
      if (machileAliasAttrMap != null) {
         for (Map.Entry<String, String> machileAliasEntry : machileAliasAttrMap.entrySet()) {
            UserOrGroupIdX assignedUser =
                     UserOrGroupIdX.TRANSFORMER.fromObjectIdToEntityId(machileAliasEntry.getKey());
            // Set the alias only if its already set as assigned user. ElseWise discard it
            if (machineAliases.containsKey(assignedUser)) {
               machineAliases.put(assignedUser, machileAliasEntry.getValue());
            }
         }
      }
      return machineAliases;
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, Map<UserOrGroupIdX, String> machineAliases) {
      Map<String, String> machileAliasMap = new HashMap<String, String>();
      // A null input skips this block, and an empty alias map is stored.
      if (machineAliases != null) {
         for (Map.Entry<UserOrGroupIdX, String> machineAliasEntry : machineAliases.entrySet()) {
            if (machineAliasEntry.getValue() == null) {
               // Discard the empty mappings
               continue;
            }
            String sid =
                     UserOrGroupIdX.TRANSFORMER.fromEntityIdtoObjectId(machineAliasEntry.getKey());
            machileAliasMap.put(sid, machineAliasEntry.getValue());
         }
         // Discard if any entries for which assigned user attribute is not set
         Set<String> assignedUserSids = po.get(attrSidStrings);
         if (assignedUserSids != null) {
            // If no assigned SID set is stored, no filtering happens and every non-null alias is
            // written.
            machileAliasMap.keySet().retainAll(assignedUserSids);
         }
      }
      po.set(attrMachineAlias, machileAliasMap);
   }
}
