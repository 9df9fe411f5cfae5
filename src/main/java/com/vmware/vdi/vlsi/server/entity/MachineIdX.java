/*
 * Types the id of a machine, whose first hierarchy part names one of three machine kinds. One
 * constructor layout is a one-part hierarchy holding only the kind, with the CN or other key as
 * internal id. The other is a three-part hierarchy of kind, VC internal id and VM path, with the
 * moid as internal id. parseEntityTypeHierarchy recovers the kind and path from such a list. The
 * transformer and both transforms map stored strings only to assigned machine ids, for
 * single-valued and set-valued attributes.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Id of a machine. The first hierarchy part is the machine type. An assigned machine or an
 * unassigned physical machine is then known by its CN; an unassigned VC machine by its VC's
 * internal id and its inventory path, then its moid.
 */
public class MachineIdX extends LocalEntityIdX implements MachineId {
   private static final long serialVersionUID = 1L;

   public enum MachineType {
      AssignedMachine,
      UnassignedPhysicalMachine,
      UnassignedVirtualMachine
   }

   /**
    * Neither field has an initializer, so a value set while the superclass constructor runs is not
    * overwritten afterwards; vmPath stays null for one-part ids.
    */
   private MachineType machineType;
   private String vmPath;

   @Override
   protected String getEntityType() {
      return "Machine";
   }

   /**
    * An assigned machine, known by its CN.
    */
   public MachineIdX(String cn) {
      this(MachineType.AssignedMachine, cn);
   }

   public MachineIdX(MachineType machineType, String internalId) {
      super(Collections.singletonList(machineType.name()), internalId);
      this.machineType = machineType;
   }

   public MachineIdX(MachineType machineType, VirtualCenterIdX virtualCenterId, String moid, String vmPath) {
      // Example: kind UnassignedVirtualMachine, VC id vc1, moid vm-42 and path /dc/vm/a give the
      // hierarchy [UnassignedVirtualMachine, vc1, /dc/vm/a] and the internal id vm-42.
      super(Arrays.asList(machineType.name(), virtualCenterId.getInternalId(), vmPath), moid);
      this.machineType = machineType;
      this.vmPath = vmPath;
   }

   public MachineIdX(MachineId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Only sizes one and three are accepted, matching the two constructor layouts; the VC id at
      // index one is checked only by count and is not kept.
      if (typeHierarchy.size() != 1 && typeHierarchy.size() != 3) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      // valueOf throws IllegalArgumentException for a name that is not exactly a MachineType
      // constant, including one that differs only in case.
      this.machineType = MachineType.valueOf(typeHierarchy.get(0));
      if (typeHierarchy.size() == 3) {
         this.vmPath = typeHierarchy.get(2);
      }
   }

   public MachineType getMachineType() {
      return machineType;
   }

   public String getVmPath() {
      return vmPath;
   }

   /**
    * Converts between stored machine CNs and ids of assigned machines. A null input gives null in
    * both directions.
    */
   private static class AssignedMachineIdTransformer implements EntityIdTransformer<MachineId> {
      @Override
      public MachineIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new MachineIdX(MachineType.AssignedMachine, objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(MachineId entityId) {
         if (entityId == null) {
            return null;
         }
         // Gives the internal id whatever the machine type, so for a three-part id the result is
         // the moid.
         MachineIdX idX = entityId instanceof MachineIdX ? (MachineIdX) entityId : new MachineIdX(entityId);
         return idX.getInternalId();
      }
   }

   public static final EntityIdTransformer<MachineId> ASSIGNED_MACHINE_TRANSFORMER = new AssignedMachineIdTransformer();

   public static class AssignedMachineIdTransform extends ObjectIdToEntityIdTransform<MachineId> {
      public AssignedMachineIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, ASSIGNED_MACHINE_TRANSFORMER);
      }
   }

   public static class AssignedMachineIdSetTransform extends ObjectIdSetToEntityIdSetTransform<MachineId> {
      public AssignedMachineIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ASSIGNED_MACHINE_TRANSFORMER);
      }
   }
}
