/*
 * Maps each background job to a display name and to the class that runs it, with NONE as a
 * placeholder that has no class. getBackgroundTasks turns a comma-separated, case-insensitive list
 * of names into a set of tasks, and getEnumFromClass finds the task that belongs to a given class.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.internalvm.ClusterParentVmsCleaner;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum BackgroundTask {
	HOST_MAINTENANCE_ENABLER("HostMaintenanceEnabler", HostMaintenanceEnabler.class),
	CLUSTER_PARENT_VMS_CLEANER("ClusterParentVmsCleaner", ClusterParentVmsCleaner.class),
	INTERNAL_VM_SWEEPER("InternalVmSweeper", InternalVmSweeper.class),
	PARENT_VM_RECOVERER("ParentVmRecoverer", ParentVmRecoverer.class),
	NONE("none", null);
	
	private String taskName;
	private Class<?> clazz;
	
	private BackgroundTask(String taskName, Class<?> clazz) {
		this.taskName = taskName;
		this.clazz = clazz;
	}
	
	public static Set<BackgroundTask> getAllBackgroundTasks() {
		HashSet<BackgroundTask> enums = new HashSet<>(Arrays.asList(BackgroundTask.values()));
		enums.remove(NONE);
		return enums;
	}
	
	public static BackgroundTask getEnumFromClass(Class<?> cl) {
	   for (BackgroundTask bt : BackgroundTask.values()) {
	      // The null check skips NONE, so a null argument never matches and the method returns
	      // null.
	      if (bt.clazz != null && bt.clazz.equals(cl)) {
	         return bt;
	      }
	   }
	   return null;
	}
	
	public static Set<BackgroundTask> getBackgroundTasks(String backgroundTasks) {
		Set<BackgroundTask> result = new HashSet<>();
		if (backgroundTasks == null || backgroundTasks.trim().isEmpty()) {
			// A null or blank list selects every real task; only the literal name none selects
			// NONE.
			return BackgroundTask.getAllBackgroundTasks();
		}
		
		// Names are trimmed and lowercased, so " internalvmsweeper , ParentVmRecoverer" selects
		// two tasks, and unknown names are dropped without error.
		Set<String> tasks = Arrays.stream(backgroundTasks.trim().split(","))
			.map(task -> task.trim())
			.map(task -> task.toLowerCase())
			.collect(Collectors.toSet());
		
		for (BackgroundTask bt : BackgroundTask.values()) {
			if (tasks.contains(bt.taskName.toLowerCase())) {
				result.add(bt);
			}
		}
		
		/* "none" only counts when it is the only selected task */
		if (result.contains(NONE) && result.size() != 1) {
			// For input "none,InternalVmSweeper" the loop yields NONE and INTERNAL_VM_SWEEPER, so
			// NONE is removed here and one task remains.
			result.remove(NONE);
		}
		
		return result;
	}
}
