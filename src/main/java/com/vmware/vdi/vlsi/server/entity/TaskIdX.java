/*
 * Types the id of a task as an internal id under the fixed type Task, built from a string or from
 * another TaskId.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.TaskId;

public class TaskIdX extends LocalEntityIdX implements TaskId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "Task";
   }

   public TaskIdX(String internalId) {
      super(internalId);
   }

   public TaskIdX(TaskId id) {
      super(id);
   }
}
