// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.task;

import com.vmware.vdi.common.taskframework.Task;
import com.vmware.vdi.common.taskframework.TaskException;
import com.vmware.vdi.common.taskframework.TaskValueNotSetException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.DataLayerException;

/**
 * An attribute read from a task of the task framework.
 */
public abstract class TaskAttrDefn<T> implements AttrDefn.StoreAttrDefn<T> {
   public abstract T getFromTask(Task task) throws TaskException;

   @Override
   public boolean accepts(DALObjectStore.DALPartialObject po) {
      return po.getKind() == TaskAttrDefn.class;
   }

   /** A value the task has not set yet (its result, while it runs) reads as null. */
   @Override
   public T read(DALObjectStore.DALPartialObject po) {
      try {
         return getFromTask((Task) po.getSource());
      } catch (TaskValueNotSetException e) {
         return null;
      } catch (TaskException e) {
         throw new DataLayerException("Cannot read task " + po.getObjectId(), e);
      }
   }

   @Override
   public void write(DALObjectStore.DALPartialObject po, T value) {
      throw new UnsupportedOperationException("Task attributes are read-only");
   }
}
