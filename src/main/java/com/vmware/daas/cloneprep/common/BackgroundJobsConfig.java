package com.vmware.daas.cloneprep.common;

import java.util.HashSet;
import java.util.Set;

public class BackgroundJobsConfig {

   private static BackgroundJobsConfig config;
   private final Object lock = new Object();
   private Set<BackgroundTask> disabled = new HashSet<>();
   private long timeReset;

   /**
    * 1800000 ms is 30 min × 60 s × 1000 ms.
    */
   public static final int MAX_TIME_TASK_DISABLED_MS = 1800000; // 30 mins

   private BackgroundJobsConfig() {
   }

   /**
    * Creates the single shared instance on first use. Synchronized so that two threads calling at
    * the same time cannot create two instances.
    */
   public static synchronized BackgroundJobsConfig getInstance() {
      if (config == null) {
         config = new BackgroundJobsConfig();
      }
      return config;
   }

   /**
    * Checks if a background class is disabled
    */
   public boolean isTaskDisabled(Class<?> cl) throws IllegalArgumentException {
      // Unmapped classes throw here. Since NONE has no class, it never maps from a class.
      BackgroundTask task = BackgroundTask.getEnumFromClass(cl);
      if (task == null || task.equals(BackgroundTask.NONE)) {
         throw new IllegalArgumentException("Background task does not exist");
      }
      synchronized (lock) {
         // A task counts as disabled only while the window from the last disableTasks call is
         // open. After that, every task reports enabled even if it is still in the set.
         return config.disabled.contains(task) && System.currentTimeMillis() < config.timeReset;
      }
   }

   /**
    * Stores the set of disabled tasks and then resets their disabled state in 30 mins
    * to enable them again
    *
    * @param tasks
    */
   public void disableTasks(Set<BackgroundTask> tasks) {
      synchronized (lock) {
         // Replaces the whole set rather than adding to it, and restarts the 30-minute window for
         // every task in it.
         config.disabled = tasks;
         config.timeReset = System.currentTimeMillis() + MAX_TIME_TASK_DISABLED_MS;
      }
   }

   /**
    * Stores the set of enabled tasks to be excluded from the disabled set of tasks to be
    * executed by their respective background runnables
    *
    * @param tasks
    */
   public void enableTasks(Set<BackgroundTask> tasks) {
      synchronized (lock) {
         // Leaves timeReset unchanged, so the remaining tasks still expire on the original
         // schedule.
         for (BackgroundTask task : tasks) {
            config.disabled.remove(task);
         }
      }
   }
}
