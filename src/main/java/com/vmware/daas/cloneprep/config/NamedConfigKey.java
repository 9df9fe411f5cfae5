/*
 * Defines the internal configuration keys, each bound to a dotted property name that getKeyName
 * and toString both return. Every constant's constructor adds its name to a static map held in a
 * nested class, and fromKeyName uses that map to turn a property-name string back into its
 * constant.
 */
package com.vmware.daas.cloneprep.config;

import java.util.HashMap;
import java.util.Map;

public enum NamedConfigKey implements ConfigKey {
	
	AD_DNS_LOOKUP_RETRY_COUNT ("activeDirectory.dns.lookup.retry.count"),
	AD_DNS_LOOKUP_RETRY_INITIAL_INTERVAL ("activeDirectory.dns.lookup.retry.initial.interval"),

	AD_LDAP_CONNECTION_POOL_INITIAL_SIZE ("activeDirectory.ldap.connectionPool.initialSize"),
	AD_LDAP_CONNECTION_POOL_MAX_SIZE ("activeDirectory.ldap.connectionPool.maxSize"),
	AD_LDAP_DEFUNCT_CONTEXT_TTL ("activeDirectory.ldap.defunctContext.ttl"),
	
	// Boolean 
	AD_LDAP_FOLLOW_REFERRALS ("activeDirectory.ldap.followReferrals"),
	
	
	AD_LDAP_KERBEROS_CONFIG_FILE_PATH ("activeDirectory.ldap.kerberos.configFilePath"),
	AD_OPERATION_MAX_RETRY_NUM ("activeDirectory.operation.maxRetryNum"),
	AD_OPERATION_RETRY_STEP_SEC ("activeDirectory.operation.retryStepSec"),
	CP_PROGRESS_UPDATE_TIMEOUT ("cloneprep.progress.timeout"),
	CP_PROGRESS_IDLE_EXPIRATION ("cloneprep.progress.idle.expiration"),
	CP_ENABLE_PROFILING ("cloneprep.profiling.enable"),  // Boolean

	// Background Jobs config
	INTERNAL_VM_SWEEPER_INITIAL_WAKEUP_INTERVAL ("cloneprep.backgroundJob.sweepInternalVm.wakeup.initialInterval"),
	INTERNAL_VM_SWEEPER_WAKEUP_INTERVAL ("cloneprep.backgroundJob.sweepInternalVm.wakeup.interval"),
	INTERNAL_FOLDER_PROTECT_WAKEUP_RATE ("cloneprep.backgroundJob.protectInternalFolder.wakeup.rate"),
	PARENT_RECOVER_INITIAL_WAKEUP_INTERVAL ("cloneprep.backgroundJob.recoverParentVm.wakeup.initialInterval"),
	PARENT_RECOVER_WAKEUP_INTERVAL ("cloneprep.backgroundJob.recoverParentVm.wakeup.interval"),
	MOVE_INTERNAL_VMS_WAKEUP_INTERVAL ("cloneprep.backgroundJob.moveInternalVms.wakeup.rate"),
	
	// Workflow engine
	WFE_MAX_TASKS ("cloneprep.workflowengine.maxConcurrentTasks"),
	WFE_MAX_VC_TASKS ("cloneprep.workflowengine.maxVcTasks"),
	WFE_WORK_THREAD_COUNT ("cloneprep.workflowengine.workerThreadCount"),
	
	// Background cache refresh
	CACHE_REFRESH_WAKEUP_INTERVAL ("cloneprep.cache.cacheRefresh.wakeup.interval"), 	// ie, how often we wake up.
	CACHE_BASIC_REFRESH_RATE ("cloneprep.cache.basicRefreshRate"), 	// How often to refresh basic information
	CACHE_DATASTORE_REFRESH_RATE ("cloneprep.cache.datastoreRefreshRate"), 	// How often to refresh datastore associations
	CACHE_FULL_REFRESH_RATE ("cloneprep.cache.fullRefreshRate"), 	// How often to refresh the whole VC
	CACHE_REFRESH_DATASTORE_STATS ("cloneprep.cache.datastoreRefreshStats"), 	// TRUE or FALSE: Should we refresh datastore throughput stats?

	// call timeout period when sending requests to VC.
	VC_TASK_TIMEOUT ("cloneprep.vc.task.timeout"),
	
	// task timeouts
	INTERNAL_TEMPLATE_CUSTOMIZATION_TIMEOUT ("cloneprep.action.internalTemplateCustomizationTimeout"),
	INTERNAL_TEMPLATE_POWER_OFF_TIMEOUT ("cloneprep.action.internalTemplatePowerOffTimeout"),
	PARENT_TEMPLATE_QUIESCING_TIMEOUT("cloneprep.action.parentTemplateQuiescingTimeout"),
	REPLICA_VM_CUSTOMIZATION_TIMEOUT("cloneprep.action.replicaVMCustomizationTimeout"),
	REPLICA_VM_SYSPREP_CUSTOMIZATION_TIMEOUT("cloneprep.action.replicaVMSysprepCustomizationTimeout"),
	REPLICA_VM_POWER_OFF_TIMEOUT ("cloneprep.action.replicaVMPowerOffTimeout"),
	CLONE_CUSTOMIZATION_TIMEOUT ("cloneprep.action.cloneCustomizationTimeout"),

	// enable VAPI 
	VAPI_ENABLED("cloneprep.vapi.enabled")
	;
	
	/**
	 * The dotted property string given to the constructor, returned unchanged by getKeyName and
	 * toString.
	 */
	private final String keyName;
	
	/**
	 * The map sits in a nested holder class because an enum constructor cannot use the enum's own
	 * non-constant static fields, and those fields are not initialized until after all constants
	 * are built. The holder class is initialized on first access, during the first constructor
	 * call, so the map exists before any constant registers.
	 */
	private static class KeyNameToKey {
		private static final Map<String, NamedConfigKey> keyName2Key = new HashMap<String, NamedConfigKey>();
	}
	
	/**
	 * Each constant registers here as it is built. Two constants with the same name string would
	 * leave only the later one reachable through fromKeyName.
	 */
	private NamedConfigKey(String keyName) {
		this.keyName = keyName;
		
		// put our key name into the static map, for lookup later.
		KeyNameToKey.keyName2Key.put(keyName, this);
	}
	
	@Override public String getKeyName() {
		return keyName;
	}
	
	/**
	 * Returning the dotted name makes string concatenation and logging show the property name,
	 * while name() still gives the constant identifier.
	 */
	@Override public String toString() {
		return getKeyName();
	}
	
	/**
	 * Matches the dotted property name exactly and case-sensitively, not the constant identifier;
	 * for example "cloneprep.vapi.enabled" yields VAPI_ENABLED. An unknown or null name returns
	 * null.
	 */
	static NamedConfigKey fromKeyName(String keyName) {
		return KeyNameToKey.keyName2Key.get(keyName);
	}
}
