// Stand-in for the product's log collector service of a connection server (no registry serves it): this server as a collection participant; written from its callers.
package com.vmware.vdi.logcollector;

import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.vmware.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskTrackerAttr;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.tracker.RemoveException;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Publishes this server in the participants tracker, then looks at the task entries each second:
 * it takes up the requests to collect this server's logs (owning the task, in COLLECT, published in
 * the task tracker from its start) and carries out the abort and purge actions on the tasks it owns
 * or that no server took up, removing them. Collecting the bundle itself is the data collection
 * tool's, a host program that does not run beside this stand-in, so a task stays in COLLECT.
 */
public class LogCollectorService {
   private static final Logger log = Logger.getLogger(LogCollectorService.class);

   public static void start() {
      String server = WinAuthUtils.getNetBIOSComputerName();
      TrackerManager.getInstance().getTrackerInstance("LOG_COLLECTOR_PARTICIPATORS_TRACKER")
            .report(server, Map.of("name", server));
      ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
         Thread t = new Thread(r, "log-collector");
         t.setDaemon(true);
         return t;
      });
      timer.scheduleWithFixedDelay(() -> serve(server), 1, 1, TimeUnit.SECONDS);
   }

   private static void serve(String server) {
      TrackerInstance tracker = TrackerManager.getInstance().getTrackerInstance("LOG_COLLECTOR_TRACKER");
      try {
         for (DALPartialObject po : LogCollectorADLDSEntityDefn.LOG_COLLECTOR_OU_ENTITY_DEFN
               .getObjectStore(new DALContext(null)).readAll()) {
            LogCollectorEntity task = new LogCollectorEntity(po, true);
            String owner = task.getTaskOwner();
            if (task.isNewTask() && owner == null && task.isCS()
                  && server.equalsIgnoreCase(po.get(LogCollectorADLDSEntityDefn.COMPONENT_ID_ATTR))) {
               po.set(LogCollectorADLDSEntityDefn.TASK_OWNER_ATTR, server);
               task.setTaskState(LogCollectorTaskStateEnum.COLLECT);
               po.write();
               Map<String, Object> state = new HashMap<>();
               state.put(LogCollectorTaskTrackerAttr.TASK_ID.name(), task.getObjectId());
               state.put(LogCollectorTaskTrackerAttr.TASK_STATE.name(), LogCollectorTaskStateEnum.COLLECT.name());
               state.put(LogCollectorTaskTrackerAttr.START_TIME.name(), String.valueOf(System.currentTimeMillis()));
               state.put(LogCollectorTaskTrackerAttr.INITIATED_BY.name(), task.getInitiatedBy());
               state.put(LogCollectorTaskTrackerAttr.LOG_COMPONENT_ID.name(), server);
               state.put(LogCollectorTaskTrackerAttr.LOG_COMPONENT_TYPE.name(), "CONNECTION_SERVER");
               state.put(LogCollectorTaskTrackerAttr.DCT_FILTER.name(),
                     Arrays.asList(((String) po.get(LogCollectorADLDSEntityDefn.FILTERS_ATTR)).split(",")));
               tracker.report(task.getObjectId(), state);
            } else if ((task.isAbortAction() || task.isPurgeAction()) && (owner == null || server.equals(owner))) {
               po.delete();
               if (tracker.getTrackerObject(task.getObjectId()) != null) {
                  tracker.removeTrackerObject(task.getObjectId());
               }
            }
         }
      } catch (RuntimeException | RemoveException e) {
         log.warn("Log collection tasks not served: {}", e.getMessage());
      }
   }
}
