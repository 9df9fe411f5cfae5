/*
 * A concrete TaskStateDo that adds no state of its own and only supplies the constructors and
 * clone.
 */
package com.vmware.daas.cloneprep.dataobject;

public class BaseTaskStateDo extends TaskStateDo {
	public BaseTaskStateDo(String taskId) {
		super(taskId);
	}

	public BaseTaskStateDo(String taskId, String taskName) {
		super(taskId, taskName);
	}

	/**
	 * The copy is built from the task id alone, so its name, shares, result, fault and action
	 * indexes start from the constructor defaults.
	 */
	@Override
	public TaskStateDo clone() {
		BaseTaskStateDo clone = new BaseTaskStateDo(getTaskId());
		return clone;
	}
}
