// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.task;

import com.vmware.vdi.common.taskframework.Task;
import com.vmware.vdi.common.taskframework.TaskController;
import com.vmware.vdi.common.taskmanager.TaskControllerImpl;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.exception.ObjectNotFound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes read-only stores over the tasks the task controller knows; an object's id is the task id.
 */
public class TaskObjectStoreFactory implements DALObjectStoreFactory {
   @Override
   public DALObjectStore createObjectStore(DALContext ctx, Collection<? extends AttrDefn<?>> attrDefns) {
      final TaskController controller = TaskControllerImpl.getInstance();
      return new DALObjectStore() {
         @Override
         public DALPartialObject get(String objectId) {
            Task task;
            try {
               task = objectId == null ? null : controller.lookup(objectId);
            } catch (Exception e) {
               task = null;
            }
            if (task == null) {
               throw new ObjectNotFound("No task " + objectId);
            }
            return new DALPartialObject(this, objectId, TaskAttrDefn.class, task, null);
         }

         @Override
         public List<DALPartialObject> readAll() {
            List<DALPartialObject> result = new ArrayList<DALPartialObject>();
            for (Task task : controller.getTasks()) {
               result.add(new DALPartialObject(this, task.getId(), TaskAttrDefn.class, task, null));
            }
            return result;
         }

         @Override
         public DALPartialObject createPartialObject(String objectId) {
            throw new UnsupportedOperationException("Task stores are read-only");
         }

         @Override
         public void write(DALPartialObject po, boolean create) {
            throw new UnsupportedOperationException("Task stores are read-only");
         }

         @Override
         public void delete(String objectId) {
            throw new UnsupportedOperationException("Task stores are read-only");
         }
      };
   }
}
