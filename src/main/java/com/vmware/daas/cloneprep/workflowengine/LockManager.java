/*
 * Coordinates process-wide locking among workflow tasks. Each task carries an InterTaskLock made
 * of one or more Combinations, each a lock guid plus READ or WRITE, and acquireLock records the
 * task as an owner of every combination or reports BLOCK or FAIL_TASK. Read combinations are
 * shared, while a write on either side blocks or fails the requester. Blocked tasks are parked per
 * combination and handed back by releaseLock once the last owner leaves, split into tasks that
 * inherit the owner's results and tasks that resume their own routine. Factory methods build
 * image-link locks keyed by master VM image and CPE locks keyed by clone or internal template
 * UUID, and each lock kind decides which task classes contend.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil.MasterVmProperties;
import com.vmware.daas.cloneprep.task.CreateSingleCloneTask;
import com.vmware.daas.cloneprep.task.DeleteSingleCloneTask;
import com.vmware.daas.cloneprep.task.FinalizeSingleCloneTask;
import com.vmware.daas.cloneprep.task.PrimeResourcesTask;
import com.vmware.daas.cloneprep.task.ProvisionClonesTask;
import com.vmware.daas.cloneprep.task.RefreshSingleCloneTask;
import com.vmware.daas.cloneprep.task.ResyncClonesTask;
import com.vmware.daas.cloneprep.task.ResyncSingleCloneTask;
import com.vmware.daas.cloneprep.task.SingleClonePowerOpTask;
import com.vmware.daas.cloneprep.task.UnprimeResourcesTask;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock.Combination;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock.LOCKING_RESULT;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock.LOCK_TYPE;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock.UNLOCKING_RESULT;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static, so locks are shared by every task in the JVM; both maps are private and
 * touched only inside static synchronized methods, so every read and update runs under the
 * LockManager class monitor.
 */
public class LockManager {
	
	// InterTaskLock.combinations -> set of tasks that own that combination at a time.	
	private static final Map<Combination, Set<Task>> lockOwnersMap = new HashMap<>();
	
	// InterTaskLock.combinations -> tasks blocked waiting on that combination.
	private static final Map<Combination, Set<Task>> blockedTasksMap = new HashMap<>();
	
	private static final CPLogger log = new CPLogger(LockManager.class);

	/**
	 * A task's lock request. The constructor supplies the first combination and addCombination
	 * appends more. Subclasses decide which task classes conflict through contendsOn, whether a
	 * conflict fails instead of blocking through failWhenBlockedOn, and how a waiter continues
	 * through unblockedBy.
	 */
	public static abstract class InterTaskLock {
		
		/**
		 * Class of the requesting task; the contention, failure and unblocking rules compare these
		 * classes across locks.
		 */
		protected final Class<? extends Task> taskClz;
		private final List<Combination> combinations = new ArrayList<>();
		
		public static class Combination {
			
			private final String lockGuid;
			private final LOCK_TYPE type;
			private final InterTaskLock enclosingLock;

			public Combination(String lockGuid, LOCK_TYPE type, InterTaskLock enclosingInterTaskLock) {
				this.lockGuid = lockGuid;
				this.type = type;
				this.enclosingLock = enclosingInterTaskLock;
			}
			
			/**
			 * Hash uses only the guid, so combinations that equals tells apart by contention still
			 * share a bucket, and equals then picks among them.
			 */
			public int hashCode() {
				return lockGuid.hashCode();
			}

			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null || getClass() != obj.getClass())
					return false;
				
				Combination other = (Combination) obj;
				// Equality needs contention in at least one direction: two locks whose classes
				// neither side lists as contenders get separate map entries for the same guid and
				// never see each other as owners or waiters.
				if (!enclosingLock.contendsOn(other.enclosingLock) && !other.enclosingLock.contendsOn(this.enclosingLock))
					return false;
				
				return lockGuid.equals(other.lockGuid);
			}

			public boolean isWriteLock() {
				return type == LOCK_TYPE.WRITE;
			}
			
			public boolean isImageLinkCombination() {
				return lockGuid.startsWith(GLOBAL_IMAGE_LINKS_PREFIX);
			}
			
			/**
			 * Since both CPE prefixes begin with CPE_LOCK_GUID_PREFIX, this is true for clone and
			 * internal-template combinations alike.
			 */
			private boolean isCpeLockCombination() {
				return lockGuid.startsWith(CPE_LOCK_GUID_PREFIX);
			}
			
			private boolean isCpeCloneLockCombination() {
				return lockGuid.startsWith(CPE_CLONE_LOCK_GUID_PREFIX);
			}
			
			private boolean isCpeItLockCombination() {
				return lockGuid.startsWith(CPE_IT_LOCK_GUID_PREFIX);
			}

			public String toString() {
				return "Combination [lockGuid=" + lockGuid + ", type=" + type + "]";
			}
		}
		
		public enum LOCK_TYPE {
			READ, WRITE
		}
		
		/**
		 * SUCCESS means the task is now recorded as an owner, BLOCK that it is parked in
		 * blockedTasksMap until releaseLock hands it back, and FAIL_TASK that it was marked failed
		 * and parked nowhere.
		 */
		public enum LOCKING_RESULT {
			SUCCESS,
			BLOCK,
			FAIL_TASK
		}
		
		public enum UNLOCKING_RESULT {
			INHERIT_RESULT, // task will inherit results from the owner task that was blocked on
			RESUME // task will resume executing a lock routine as the owner task executed a significantly different routine
		}

		public InterTaskLock(String lockGuid, LOCK_TYPE type, Class<? extends Task> clz) {
			this.taskClz = clz;
			this.combinations.add(new Combination(lockGuid, type, this));
		}
		
		/**
		 * Rejects a guid already present among this lock's combinations, where equality also
		 * requires this lock to contend on itself, then appends; a lock with more than one
		 * combination makes acquireLock take the check-then-commit path.
		 */
		public void addCombination(String lockGuid, LOCK_TYPE type) {
			Combination newCombination = new Combination(lockGuid, type, this);
			if (null != findMatchingCombination(newCombination)) {
				Assert.fail("New combination " + newCombination.toString() + "not unique for this lock " + toString());
			}
			combinations.add(new Combination(lockGuid, type, this));
		}
		
		/**
		 * Linear search by Combination.equals; attemptSharingOwnedLock uses it to find the owner's
		 * combination that corresponds to a requested one.
		 */
		public Combination findMatchingCombination(Combination requiredCombination) {
			for (Combination myCombination : combinations) {
				if (myCombination.equals(requiredCombination)) {
					return myCombination;
				}
			}
			return null;
		}
		
		public boolean isAnyWriteLock() {
			for (Combination combinationLock : combinations) {
				if (combinationLock.type == LOCK_TYPE.WRITE) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			for (Combination combinationLock : combinations) {
				result = prime * result + combinationLock.hashCode();
			}
			return result;
		}

		/**
		 * Two locks are equal when they are the same class and hold equally many combinations, all
		 * of the other's found in this one by Combination.equals; task classes are compared only
		 * indirectly through contendsOn.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			InterTaskLock other = (InterTaskLock) obj;
			if (other.combinations == null)
				return false;
			if (this.combinations.size() != other.combinations.size())
				return false;
			if (!this.combinations.containsAll(other.combinations)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "InterTaskLock [taskClz=" + taskClz.getSimpleName() + ", combinations=" + Arrays.toString(combinations.toArray()) + "]";
		}
		
		protected abstract boolean contendsOn(InterTaskLock otherLock);
		
		/**
		 * Default keeps a conflicting request waiting; returning true makes
		 * attemptSharingOwnedLock fail the task instead.
		 */
		protected boolean failWhenBlockedOn(InterTaskLock otherLock) {
			return false;
		}

		/**
		 * Called on the waiting task's lock with the releasing owner's lock: a waiter of the same
		 * task class inherits the owner's results, and any other resumes its own locking routine.
		 */
		protected UNLOCKING_RESULT unblockedBy(InterTaskLock otherLock) {
			if (this.taskClz == otherLock.taskClz) {
				return UNLOCKING_RESULT.INHERIT_RESULT;
			}
			return UNLOCKING_RESULT.RESUME;
		}
		
		/**
		 * True only for a lock with exactly one combination whose guid has the image-link prefix;
		 * a multi-combination lock gives false even if its first guid matches, and the CPE checks
		 * below follow the same rule.
		 */
		public boolean isImageLinkLock() {
			if (combinations.size() == 1 &&
				combinations.get(0).isImageLinkCombination()) {
				return true;
			}
			return false;
		}
		
		public boolean isCpeLock() {
			return combinations.size() == 1 &&
				combinations.get(0).isCpeLockCombination();
		}
		
		public boolean isCpeCloneLock() {
			return combinations.size() == 1 &&
					combinations.get(0).isCpeCloneLockCombination();
		}
		
		public boolean isCpeItLock() {
			return combinations.size() == 1 &&
					combinations.get(0).isCpeItLockCombination();
		}
	}


	/**
	 * Result of releaseLock; only LockManager can build or fill it, and callers read the two lists
	 * to tell tasks that copy the owner's results from tasks that resume their own lock routine.
	 */
	public static class UnblockedTasks {
		private final List<Task> inheritResultTasks = new ArrayList<>();
		private final List<Task> resumeTasks = new ArrayList<>();
		
		private UnblockedTasks() {}
		
		private void addInheritResultTask(Task blockedTask) {
			inheritResultTasks.add(blockedTask);
		}
		
		private void addResumeTask(Task blockedTask) {
			resumeTasks.add(blockedTask);
		}
		
		public List<Task> getInheritResultTasks() {
			return inheritResultTasks;
		}
		
		public List<Task> getResumeTasks() {
			return resumeTasks;
		}
	}
	
	// Image Links Lock
	public static final String GLOBAL_IMAGE_LINKS_PREFIX = "ImageLinks-";
	/**
	 * Prime, unprime, sweep and recover task classes take the image-link combination as WRITE, and
	 * lookup, create, resync and finalize as READ, so clone work on one image shares it while any
	 * priming or sweeping excludes all others. Any other class triggers Assert.fail.
	 */
	public static final InterTaskLock createImageLinkLock(MasterVmProperties masterVmProps, Class<? extends Task> taskClz) {
		LOCK_TYPE lockType = LOCK_TYPE.READ;
		if (taskClz == PrimeInternalVmsWrapperTask.class ||
			taskClz == UnprimeInternalVmsTask.class ||
			taskClz == SweepReplicaVmTask.class ||
			taskClz == SweepParentVmTask.class ||
			taskClz == SweepInternalTemplateVmTask.class ||
			taskClz == ForceSweepParentVmTask.class ||
			taskClz == RecoverParentTemplateTask.class ||
			taskClz == ForceRecoverParentTemplateTask.class) {
			lockType = LOCK_TYPE.WRITE;
		} else if(taskClz == InternalVmLookupTask.class ||
				  taskClz == CreateSingleCloneWrapperTask.class ||
				  taskClz == ResyncSingleCloneWrapperTask.class ||
				  taskClz == FinalizeClonesTask.class) {
			lockType = LOCK_TYPE.READ;
		} else {
			Assert.fail("ImageLinks lock is incorrectly being acquired by " + taskClz.getSimpleName());
		}
		return new ImageLinkLock(masterVmProps, lockType, taskClz);
	}
	
	/**
	 * Guid is the prefix plus masterVmProps.flattenImage(), so all tasks on the same image meet on
	 * one combination, while the full flattenAll() value decides whether a blocked prime can reuse
	 * the owner's result.
	 */
	public static class ImageLinkLock extends InterTaskLock {
		private final MasterVmProperties masterVmProps;

		public ImageLinkLock(MasterVmProperties masterVmProps, LOCK_TYPE lockType, Class<? extends Task> taskClz) {
			super(GLOBAL_IMAGE_LINKS_PREFIX + masterVmProps.flattenImage(),
				lockType, taskClz);
			this.masterVmProps = masterVmProps;
		}
		
		@Override
		protected boolean contendsOn(InterTaskLock otherLock) {
			// Lists the same twelve classes that createImageLinkLock accepts, so any two
			// image-link locks built through it contend and their combinations compare by guid
			// alone.
			return (otherLock.taskClz == PrimeInternalVmsWrapperTask.class ||
					otherLock.taskClz == UnprimeInternalVmsTask.class ||
					otherLock.taskClz == SweepReplicaVmTask.class ||
					otherLock.taskClz == SweepParentVmTask.class ||
					otherLock.taskClz == SweepInternalTemplateVmTask.class ||
		            otherLock.taskClz == ForceSweepParentVmTask.class ||
		            otherLock.taskClz == RecoverParentTemplateTask.class ||
		            otherLock.taskClz == ForceRecoverParentTemplateTask.class ||
					otherLock.taskClz == InternalVmLookupTask.class ||
					otherLock.taskClz == CreateSingleCloneWrapperTask.class ||
					otherLock.taskClz == ResyncSingleCloneWrapperTask.class ||
					otherLock.taskClz == FinalizeClonesTask.class);
		}
		
		@Override
		protected UNLOCKING_RESULT unblockedBy(InterTaskLock otherLock) {
			// Example: two PrimeInternalVmsWrapperTask locks with identical flattenAll() values
			// give INHERIT_RESULT, so the waiter reuses the finished prime; if only flattenImage()
			// matches, or the classes differ, the waiter gets RESUME.
			if (this.taskClz == PrimeInternalVmsWrapperTask.class &&
					otherLock.taskClz == PrimeInternalVmsWrapperTask.class) {
				if (this.masterVmProps.flattenAll().equals(((ImageLinkLock) otherLock).masterVmProps.flattenAll())) {
					return UNLOCKING_RESULT.INHERIT_RESULT;
				}
			}
			return UNLOCKING_RESULT.RESUME;
		}
		
		@Override
		protected boolean failWhenBlockedOn(InterTaskLock otherLock) {
			// Sweep replica, sweep parent, sweep internal template and recover parent template
			// fail rather than wait; the force variants are not listed and block like the rest.
			// Example: SweepParentVmTask asks for WRITE while an InternalVmLookupTask holds READ,
			// giving FAIL_TASK.
			if (this.taskClz == SweepReplicaVmTask.class ||
				this.taskClz == SweepParentVmTask.class ||
				this.taskClz == SweepInternalTemplateVmTask.class ||
				this.taskClz == RecoverParentTemplateTask.class) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Returns null after logging when the VM has no master metadata or parsing it throws
	 * CPException; the log says the VM is then swept without a lock, so callers must handle a null
	 * lock.
	 */
	public static final InterTaskLock createImageLinkLockForSweeping(CPVirtualMachine vm, Class<? extends Task> taskClz) {
		try {
			if (vm.getMasterMetaData() == null) {
				throw new CPException("Null masterMetaData");
			}
			MasterVmProperties masterVmCoreProps = InternalVmLookupUtil.parseMasterVmCoreProperties(vm.getMasterMetaData());
			return LockManager.createImageLinkLock(masterVmCoreProps, taskClz);
		} catch (CPException e) {
			log.warn("Error defining lock for sweeping " + taskClz.getSimpleName() + "vmMoid: " + vm.getMoid() + " vmName: " + vm.getName() +" - " + e.getMessage());
			log.warn("Will sweep " + vm.getMoid() + " without locking.");
			return null;
		}
	}
	
	/**
	 * URL-decodes the blob as UTF-8 and appends the datastore moid to form a guid; every Java
	 * platform must support UTF-8, so the wrapped UnsupportedEncodingException is not expected in
	 * practice.
	 */
	public static String getMasterVMDSGuid(String encodedMasterVmCoreBlob, String datastoreMoId) throws CPException {
		String masterMetaData;
		try {
			masterMetaData = URLDecoder.decode(encodedMasterVmCoreBlob, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CPRuntimeException(e);
		}
		return masterMetaData + datastoreMoId;
	}
	
	/**
	 * Appends the host moid to the datastore guid, giving one guid per master image, datastore and
	 * host.
	 */
	public static String getMasterVMDSHostGuid(String encodedMasterVmCoreBlob, String datastoreMoId, String hostMoId) throws CPException {
		String masterMetaData = getMasterVMDSGuid(encodedMasterVmCoreBlob, datastoreMoId);
		return masterMetaData + hostMoId;
	}
	
	/**
	 * A one-combination lock is claimed in a single step; a multi-combination lock is first
	 * checked on every combination and committed only when all succeed, so the task never owns
	 * part of a combination lock. Check and commit both run inside this synchronized method, so no
	 * other task can take a combination between them.
	 */
	public static synchronized LOCKING_RESULT acquireLock(Task task) {
		
		InterTaskLock requiredLock = task.getInterTaskLock();
		
		if (requiredLock.combinations.size() == 1) {// single combination
			LOCKING_RESULT result = lockSingleCombination(task);
			if (result == LOCKING_RESULT.SUCCESS) {
				task.setLockOwner(true);
			}
			return result;
		}
		
		// Combination lock. Check all locks and then intent to lock. 
		LOCKING_RESULT result = checkLockingAllCombinations(task);
		if (result == LOCKING_RESULT.SUCCESS) {
			commitLockingAllCombinations(task);
			task.setLockOwner(true);
			if (log.isDebugEnabled()) {
				log.debug("Task: " + task.getTaskId() + " successfully acquired the combination lock : " + requiredLock.toString());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Task: " + task.getTaskId() + " could not acquire the combination lock: " + requiredLock.toString());
			}
		}
		return result;
	}
	
	/**
	 * A task already among the owners gets SUCCESS again with no change, so a repeated call is
	 * idempotent; otherwise the request is tested against a current owner and, if shared, the task
	 * joins the owner set.
	 */
	private static synchronized LOCKING_RESULT lockSingleCombination(Task task) {
		
		InterTaskLock requiredLock = task.getInterTaskLock();
		Combination requiredCombination = requiredLock.combinations.get(0);
		
		if (lockOwnersMap.containsKey(requiredCombination)) {
			Set<Task> ownerTasks = lockOwnersMap.get(requiredCombination);
			if (ownerTasks.contains(task)) {
				return LOCKING_RESULT.SUCCESS;
			}
			LOCKING_RESULT result = attemptSharingOwnedLock(task, requiredLock, requiredCombination, ownerTasks);
			if (result == LOCKING_RESULT.SUCCESS) {
				ownerTasks.add(task);
				if (log.isDebugEnabled()) {
					log.debug("Task: " + task.getTaskId() + " successfully added to list of owners for: " + requiredLock.toString());
				}
			}
			return result;
		}
		
		// no one else has a lock, we can successfully lock it.
		lockOwnersMap.put(requiredCombination, new HashSet<Task>(Arrays.asList(task)));
		if (log.isDebugEnabled()) {
			log.debug("Task: " + task.getTaskId() + " became the sole owner of: " + requiredLock.toString());
		}
		return LOCKING_RESULT.SUCCESS;
	}
	
	/**
	 * Stops at the first conflicting combination, so on BLOCK the task is parked only under that
	 * combination and not under later ones; owner sets are left unchanged here.
	 */
	private static synchronized LOCKING_RESULT checkLockingAllCombinations(Task task) {
		
		InterTaskLock requiredLock = task.getInterTaskLock();
		for (Combination requiredCombination : requiredLock.combinations) {
			if (lockOwnersMap.containsKey(requiredCombination)) {
				Set<Task> ownerTasks = lockOwnersMap.get(requiredCombination);
				if (ownerTasks.contains(task)) {
					continue;
				}
				LOCKING_RESULT result = attemptSharingOwnedLock(task, requiredLock, requiredCombination, ownerTasks);
				if (result == LOCKING_RESULT.SUCCESS) {
					continue;
				}
				return result; // Either FAIL or BLOCK. 
			} 
		}
		return LOCKING_RESULT.SUCCESS;
	}
	
	/**
	 * Adds the task to each combination's owner set, creating missing entries; it relies on
	 * checkLockingAllCombinations having just returned SUCCESS under the same monitor.
	 */
	private static synchronized void commitLockingAllCombinations(Task task) {
		InterTaskLock requiredLock = task.getInterTaskLock();
		for (Combination requiredCombination : requiredLock.combinations) {
			if (lockOwnersMap.containsKey(requiredCombination)) {
				Set<Task> ownerTasks = lockOwnersMap.get(requiredCombination);
				ownerTasks.add(task);
			} else {
				lockOwnersMap.put(requiredCombination, new HashSet<Task>(Arrays.asList(task)));
			}
		}
	}
	
	/**
	 * Only one owner, taken from a copy of the set, is inspected: since a write on either side
	 * always blocks or fails, a set reaches several owners only by READ requests joining a READ
	 * owner.
	 */
	private static synchronized LOCKING_RESULT attemptSharingOwnedLock(Task task, InterTaskLock requiredLock, Combination requiredCombination, Set<Task> ownerTasks) {
		Task ownerTask =  new ArrayList<Task>(ownerTasks).get(0);
		InterTaskLock ownedLock = ownerTask.getInterTaskLock();
		Combination ownedCombination = ownedLock.findMatchingCombination(requiredCombination);
		
		// Example: a ProvisionClonesTask READ on an internal template guid shares with a
		// ResyncClonesTask READ on the same guid, but a PrimeResourcesTask WRITE on it conflicts
		// and blocks.
		if (requiredCombination.isWriteLock() || ownedCombination.isWriteLock()) {
			// blocked to perform intra/inter task synchronizations
			if (requiredLock.failWhenBlockedOn(ownedLock)) {
				if (log.isDebugEnabled()) {
					log.debug("Task: " + task.getTaskId() + " is FAILING because the needed lock combination: " + requiredLock.taskClz.getSimpleName() + ":" + requiredCombination.toString()
						+ " is currently owned by task: " + ownerTask.getTaskId());
				}
				task.setFailedDueToLocking();
				return LOCKING_RESULT.FAIL_TASK;
			}
			if (log.isDebugEnabled()) {
				log.debug("Task: " + task.getTaskId() + " is being BLOCKED because the needed lock combination: " + requiredLock.taskClz.getSimpleName() + ":" + requiredCombination.toString()
					+ " is currently owned by task: " + ownerTask.getTaskId());
			}
			// The waiter is keyed by the owner's combination, which equals the requested one, so
			// releaseLock finds it when that combination's last owner leaves.
			Set<Task> blockedTasks = blockedTasksMap.get(ownedCombination);
			if (blockedTasks == null) {
				blockedTasks = new HashSet<>();
				blockedTasksMap.put(ownedCombination, blockedTasks);
			}
			blockedTasks.add(task);
			return LOCKING_RESULT.BLOCK;
		} 
		return LOCKING_RESULT.SUCCESS;
	}
	
	/**
	 * For each combination, if other owners remain, only this task is removed and waiters stay
	 * parked; if this task is the last owner, each waiter is classified by its own lock's
	 * unblockedBy with this lock, and both map entries are dropped. Waiters are only returned
	 * here; none is made an owner.
	 */
	public static synchronized UnblockedTasks releaseLock(Task task) {
		InterTaskLock ownedLock = task.getInterTaskLock();
		if (log.isDebugEnabled()) {
			log.debug("Task: " + task.getTaskId() + " is releasing the lock : " + ownedLock.toString());
		}
		UnblockedTasks unblockedTasks = new UnblockedTasks();
		
		for (Combination ownedCombination : ownedLock.combinations) {
			Set<Task> ownerTasks = lockOwnersMap.get(ownedCombination);
			// Example: Provision and Resync share an IT READ and Prime is blocked; Provision's
			// release sees two owners and just leaves, while Resync's release sees one, returns
			// Prime as RESUME because the classes differ, and clears both entries.
			if (ownerTasks.size() != 1) { // other owners remain: release without removing the entry
				ownerTasks.remove(task);
				continue;
			} 
			
			// we need to unblock waiting tasks. There is no task other than me holding a lock. Might be null.
			Set<Task> blockedTasks = blockedTasksMap.get(ownedCombination);
			if (blockedTasks != null) {
				for (Task blockedTask : blockedTasks) {
					// Pass down this instance of the 'task's lock to know what semantics to use in deciding
					// if erstwhile blocked task has to do its own thing. 
					UNLOCKING_RESULT result = blockedTask.getInterTaskLock().unblockedBy(ownedLock);
					switch (result) {
					case INHERIT_RESULT:
						blockedTask.setInheritResults();
						unblockedTasks.addInheritResultTask(blockedTask);
						if (log.isDebugEnabled()) {
							log.debug("Task: " + blockedTask.getTaskId() + " will be inheriting results from task : " + task.getTaskId());
						}
						break;
					case RESUME:
						unblockedTasks.addResumeTask(blockedTask);
						if (log.isDebugEnabled()) {
							log.debug("Task: " + blockedTask.getTaskId() + " will be resuming executing after acquiring : " + blockedTask.getInterTaskLock().toString());
						}
						break;
					}
				}
			}
			blockedTasksMap.remove(ownedCombination);
			lockOwnersMap.remove(ownedCombination);			
		}
		task.setLockOwner(false);
		return unblockedTasks;
	}
	
	/* CPE locks */
	
	public static final Map<Class<? extends Task>, LOCK_TYPE> CpeCloneLockContenderMap = Map.ofEntries(
			Map.entry(CreateSingleCloneTask.class, LOCK_TYPE.WRITE),
			Map.entry(DeleteSingleCloneTask.class, LOCK_TYPE.WRITE),
			Map.entry(SingleClonePowerOpTask.class, LOCK_TYPE.WRITE),
			Map.entry(FinalizeSingleCloneTask.class, LOCK_TYPE.WRITE),
			Map.entry(RefreshSingleCloneTask.class, LOCK_TYPE.WRITE),
			Map.entry(ResyncSingleCloneTask.class, LOCK_TYPE.WRITE)
		);
	
	/**
	 * Prime and unprime take an internal template exclusively, while provision and resync only
	 * read it and so run together; the clone map above makes every clone operation WRITE, so
	 * operations on one clone UUID run one at a time.
	 */
	public static final Map<Class<? extends Task>, LOCK_TYPE> CpeItLockContenderMap = Map.ofEntries(
			Map.entry(PrimeResourcesTask.class, LOCK_TYPE.WRITE),
			Map.entry(UnprimeResourcesTask.class, LOCK_TYPE.WRITE),
			Map.entry(ProvisionClonesTask.class, LOCK_TYPE.READ),
			Map.entry(ResyncClonesTask.class, LOCK_TYPE.READ)
		);
	
	public static final String CPE_LOCK_GUID_PREFIX = "CPE_LOCK_GUID_";
	public static final String CPE_CLONE_LOCK_GUID_PREFIX = CPE_LOCK_GUID_PREFIX + "CLONE-";
	public static final String CPE_IT_LOCK_GUID_PREFIX = CPE_LOCK_GUID_PREFIX + "IT-";
	
	public static boolean isCpeCloneLockContender(Class<? extends Task> taskClz) {
		return CpeCloneLockContenderMap.containsKey(taskClz);
	}
	
	public static boolean isCpeItLockContender(Class<? extends Task> taskClz) {
		return CpeItLockContenderMap.containsKey(taskClz);
	}
	
	/**
	 * Guid is the clone prefix plus the UUID, and the type comes from the contender map once
	 * Assert has checked membership; any two clone-lock contenders contend, so their combinations
	 * on the same UUID compare equal.
	 */
	public static InterTaskLock createSingleCloneCpeOperationLock(String cloneUUID, Class<? extends Task> taskClz) {
		Assert.that(isCpeCloneLockContender(taskClz),
				"CPE clone lock is incorrectly being acquired by " + taskClz.getSimpleName());
		String lockGuid = CPE_CLONE_LOCK_GUID_PREFIX + cloneUUID;
		LOCK_TYPE lockType = CpeCloneLockContenderMap.get(taskClz);
		return new InterTaskLock(lockGuid, lockType, taskClz) {
			
			@Override
			protected boolean contendsOn(InterTaskLock otherLock) {
				return isCpeCloneLockContender(otherLock.taskClz);
			}
		};
	}
	
	/**
	 * Same scheme as the clone lock, keyed by internal template UUID and checked against the
	 * internal template contender map, so READ holders share and a WRITE excludes.
	 */
	public static InterTaskLock createInternalTemplateCpeOperationLock(String itUUID, Class<? extends Task> taskClz) {
		Assert.that(isCpeItLockContender(taskClz),
				"CPE internal template lock is incorrectly being acquired by " + taskClz.getSimpleName());
		String lockGuid = CPE_IT_LOCK_GUID_PREFIX + itUUID;
		LOCK_TYPE lockType = CpeItLockContenderMap.get(taskClz);
		return new InterTaskLock(lockGuid, lockType, taskClz) {
			
			@Override
			protected boolean contendsOn(InterTaskLock otherLock) {
				return isCpeItLockContender(otherLock.taskClz);
			}
		};
	}
}
