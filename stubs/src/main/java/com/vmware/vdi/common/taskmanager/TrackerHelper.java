// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskmanager;

import com.vmware.vdi.common.taskframework.TaskValueNotSetException;
import com.vmware.vdi.tracker.RemoveException;
import com.vmware.vdi.tracker.TrackerInstance;

public class TrackerHelper {

   public static void removeTrackerObject(TrackerInstance instance, String objectName)
         throws TaskValueNotSetException {
      try {
         instance.removeTrackerObject(objectName);
      } catch (RemoveException e) {
         throw new TaskValueNotSetException(e.getMessage());
      }
   }
}
