/*
 * Builds and parses a desktop task's id, with the desktop's CN as the single hierarchy part and
 * the operation id as the internal id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopTaskId;

import java.util.Collections;
import java.util.List;

/**
 * Id of a task of a desktop: the desktop's CN, then the operation id.
 */
public class DesktopTaskIdX extends LocalEntityIdX implements DesktopTaskId {
   private static final long serialVersionUID = 1L;
   private String desktopCn;

   @Override
   protected String getEntityType() {
      return "DesktopTask";
   }

   public DesktopTaskIdX(String desktopCn, String operationId) {
      super(Collections.singletonList(desktopCn), operationId);
      this.desktopCn = desktopCn;
   }

   public DesktopTaskIdX(DesktopTaskId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Rejects any hierarchy that is not exactly the one CN part.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
      this.desktopCn = typeHierarchy.get(0);
   }

   /**
    * A new DesktopIdX is built from the stored CN on every call, so each caller gets a separate
    * instance.
    */
   public DesktopIdX getDesktopId() {
      return new DesktopIdX(desktopCn);
   }
}
