/*
 * Wraps one vCenter (VC) connection. It starts a PropertyCollectorUpdateTracker thread that
 * follows asynchronous VC tasks, builds a CacheManager over the inventory, and offers VM,
 * snapshot, disk, folder, network, guest-operation and cache queries. Synchronous calls go through
 * callVcMethod, which wraps an IVcMethodCall in VcExceptionHandler for retries and fault
 * translation. Asynchronous calls go through AsynchronousVcMethod, which starts a VC task and
 * hands its moref and a VcTaskCompletionCallback to the tracker. Property reads are built as
 * PropertyFilterSpecs and sent by retrieveProperties. Connection state is guarded by padLock, and
 * cache-backed methods first wait in ensureCacheInitialized until the constructor has created the
 * cache manager.
 */
package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.ArrayOfUserSession;
import com.vmware.vim25hic.Event;
import com.vmware.vim25hic.EventFilterSpec;
import com.vmware.vim25hic.EventFilterSpecByEntity;
import com.vmware.vim25hic.EventFilterSpecByTime;
import com.vmware.vim25hic.EventFilterSpecRecursionOption;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.KmipClusterInfo;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.UserSession;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import java.util.Set;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcVmIpAddressInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcVmNicInfo;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.vim25hic.ArrayOfGuestNicInfo;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.GuestNicInfo;
import com.vmware.vim25hic.NetIpConfigInfoIpAddress;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext.VcOperation;
import com.vmware.daas.cloneprep.vcsubsystem.VcType.DiskLayout;
import com.vmware.daas.cloneprep.vcsubsystem.VcType.MOR;
import com.vmware.daas.cloneprep.vcsubsystem.VcType.VmFileLayout;
import com.vmware.vim25hic.DisabledMethodRequest;
import com.vmware.vim25hic.EntityDisabledMethodInfo;
import com.vmware.vim25hic.FileQueryFlags;
import com.vmware.vim25hic.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineMovePriority;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import org.apache.commons.lang3.ArrayUtils;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.vimclient.ssl.CPCertContext;
import com.vmware.vim25hic.ArrayOfVirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.HostDatastoreBrowserSearchResults;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.VirtualSCSIController;
import com.vmware.vim25hic.VmDiskFileInfo;
import com.vmware.vim25hic.VmDiskFileQuery;
import com.vmware.vim25hic.VmDiskFileQueryFlags;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.MissingProperty;
import com.vmware.vim25hic.NotAuthenticated;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineCloneSpec;
import com.vmware.vim25hic.VirtualMachineFileLayout;
import com.vmware.vim25hic.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25hic.VirtualMachineRelocateTransformation;
import java.util.Collections;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.FileInfo;
import com.vmware.vim25hic.FolderFileInfo;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.VirtualMachineHelper;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.vim25hic.ArrayOfCustomizationSpecInfo;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.CustomizationSpecInfo;
import com.vmware.vim25hic.CustomizationSpecItem;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualMachineCreateChildSpec;
import java.util.stream.Collectors;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
import java.util.HashSet;
import javax.xml.ws.WebServiceException;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.DistributedVirtualSwitchPortCriteria;
import com.vmware.vim25hic.GuestInfo;
import com.vmware.vim25hic.NamePasswordAuthentication;
import com.vmware.vim25hic.VirtualMachineInstantCloneSpec;
import com.vmware.vim25hic.VirtualMachineToolsRunningStatus;
import com.vmware.vim25hic.VirtualMachineToolsVersionStatus;
import java.math.BigInteger;
import com.vmware.vim25hic.GuestFileAttributes;
import com.vmware.vim25hic.GuestFileInfo;
import com.vmware.vim25hic.GuestListFileInfo;
import com.vmware.vim25hic.GuestProcessInfo;
import com.vmware.vim25hic.GuestProgramSpec;
import com.vmware.vim25hic.HostConfigInfo;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * VC subsystem: connection accessors, shutdown handling, event and session queries,
 * and property retrieval against a VC server.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

   /**
    * A single VC call wrapped so that it can be run through callVcMethod.
    */
   public interface IVcMethodCall<T> {
        /**
         * Invoke a VC method and obtain a return value.
         *
         * @return Value returned by VC method invocation.
         * @throws Exception
         */
      T invoke() throws Exception;
   }

   // ======================================================================
   // VM: MO property names
   // ======================================================================
   public static final String TASK_INFO_ERROR_PROPERTY = "info.error";
   public static final String TASK_INFO_RESULT_PROPERTY = "info.result";
   public static final String TASK_INFO_STATE_PROPERTY = "info.state";
   public static final String TASK_INFO_ENTITY = "info.entity";
   public static final String TASK_INFO_NAME = "info.name";
   public static final String TASK_INFO = "info";
   /**
    * getVmsRuntimePropertiesMap matches the power state, host and guest.net paths by these same
    * literal strings. It treats any other path as a Boolean quiesce flag, which is what the two
    * runtime Boolean paths below provide. Renaming a path here without changing those literals
    * breaks that parsing.
    */
   public static final String VM_POWERSTATE_PROPERTY = "runtime.powerState";
   public static final String VM_PARENT_RUNTIME_HOST_PROPERTY = "runtime.host";
   public static final String VM_GUEST_NET_PROPERTY = "guest.net";
   public static final String VM_INSTANT_CLONE_FROZEN_PROPERTY = "runtime.instantCloneFrozen";
   public static final String VM_PARENT_TEMPLATE_PROPERTY = "runtime.quiescedForkParent";
   public static final String RECENT_TASK ="recentTask";

   // ======================================================================
   // VM: Private Constants
   // ======================================================================
   private static final String VM_CONFIG = "config";
   private static final String VM_LAYOUT = "layout";
   private static final String OWNER = "owner";
   private static final String ENVIRONMENT_BROWSER = "environmentBrowser";
   private static final String LAYOUT_DOT_SNAPSHOT = "layout.snapshot";
   private static final String PROPERTY_NAME = "name";
   private static final String PROPERTY_CHILD_ENTITY = "childEntity";

   // ======================================================================
   // ComputeResource: Private Constants
   // ======================================================================
   private static final String CLUSTER_CONFIG = "configuration";
   // ======================================================================
   // Customization Spec: Private Constants
   // ======================================================================
   private static final String CUSTOMIZATION_SPEC_INFO = "info";
   private static final String VM_VIRTUAL_DISK = "VirtualDisk";

   private static final CPLogger log = new CPLogger(VcSubsystem25.class);
   /**
    * Assigned in the constructor only after the tracker thread has started. It can be null only
    * while the constructor is failing and calls shutdown, which is why shutdown checks it before
    * stopping the cache.
    */
   private final CacheManager cm;
   /**
    * Shared with every AsynchronousVcMethod, which registers task and VM morefs on it. The same
    * Runnable instance is reused when requestStartupTaskUpdateThread starts a replacement thread.
    */
   public final PropertyCollectorUpdateTracker updateTracker;
   /**
    * Replaced under padLock by requestStartupTaskUpdateThread and joined by shutdown, so both read
    * it under or after that lock.
    */
   private Thread updateTrackerThread; // tracking VC task updates

   /**
    * Both flags start true, so the object counts as shut down until the constructor clears them.
    * shutdownInitiated is read under padLock and checked by every VcExceptionHandler, so once
    * shutdown sets it no new VC call can be wrapped. shutdownSuccess is set only at the very end
    * of shutdown.
    */
   private boolean shutdownInitiated = true;
   private boolean shutdownSuccess = true;

   // Signalled once the cache manager has been created by the constructor.
   private volatile boolean isCacheManagerInitialized = false;
   /**
    * The lock and condition let ensureCacheInitialized block until the constructor sets
    * isCacheManagerInitialized. The flag is volatile, so the first unlocked check in
    * ensureCacheInitialized sees the constructor's write without taking the lock.
    */
   private final ReentrantLock cmInitLock = new ReentrantLock();
   private final Condition cmInitCondition = cmInitLock.newCondition();
   /**
    * Length of the single timed wait in ensureCacheInitialized. After it passes, the assertion
    * there fails instead of waiting again.
    */
   private static final long MAX_CM_INIT_WAIT_TIME_MIN = 10L;
   private static final int rootIndexOffsetForVMC = 3;

   /**
    * Create an instance of vc subsystem for a specific user and vc url.
    *
    * @param config
    * @param connection
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   public VcSubsystem25(VimClientConfig config, VimClientConnection connection) throws CPVcSubsystemException, CPVcException {
      // The tracker thread starts before the cache manager is built, so task tracking is already
      // running while CacheManager is constructed with this subsystem as its VC access.
      super(config,connection);
      updateTracker = new PropertyCollectorUpdateTracker(this);
      updateTrackerThread = new Thread(updateTracker, "VC thread");
      updateTrackerThread.start();

      log.debug("Created a vc subsystem for vc url " + config.getServiceUrl() + "and user "
            + config.getUsername());
      // The flags are cleared before CacheManager is created. Otherwise any VcExceptionHandler
      // created while the cache is built would fail its not-shutting-down assertion.
      shutdownInitiated = false;
      shutdownSuccess = false;
      try {
         // If the cache cannot be created, the subsystem shuts itself down, stopping the tracker
         // thread and dropping the connection, and rethrows. A caller therefore never receives a
         // half-built instance. cm is still null at that point, which shutdown tolerates.
         cm = new CacheManager(config.getId(),this);
      } catch (CPVcSubsystemException | CPVcException ex) {
         log.error("Error initializing the cache. Shutting down.");
         log.debug("Error initializing the cache", ex);
         this.shutdown();
         throw ex;
      }
      try {
         // Setting the flag under the lock and signalling all waiters releases every thread
         // already blocked in ensureCacheInitialized. Any later caller sees the volatile flag and
         // skips the lock entirely.
         cmInitLock.lock();
         isCacheManagerInitialized = true;
         cmInitCondition.signalAll();
      } finally {
         cmInitLock.unlock();
      }
   }

   /**
    * Wait for the cache manager to be created, then make sure the VC cache is initialized.
    */
   private void ensureCacheInitialized() {
      // Double-checked wait. The volatile read avoids the lock once the flag is set, and the
      // second check under the lock stops a thread from waiting after the signal has already been
      // sent. Only one timed await is made, so a wakeup before the flag is set, or the ten-minute
      // timeout, falls through to the assertion.
      if (!isCacheManagerInitialized) {
         try {
            cmInitLock.lock();
            if (!isCacheManagerInitialized) {
               cmInitCondition.await(MAX_CM_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
            }
         } catch (InterruptedException ie) {
            // The interrupt status is restored and the method falls through. An interrupted waiter
            // therefore fails the assertion below unless the constructor set the flag meanwhile.
            Thread.currentThread().interrupt();
         } finally {
            cmInitLock.unlock();
         }
      }
      // Two separate conditions: the cache manager object exists, and its own initialization,
      // reported by ensureInitalization, completed. Either failing raises through Assert, so every
      // cache reader that calls this gets an error instead of an empty cache.
      Assert.that(isCacheManagerInitialized, "CacheManager failed to initialize in time.");
      Assert.that(cm.ensureInitalization(), "VC Cache failed to initialize in time.");
   }

   /**
    * On fatal error, the task update thread may terminate itself. Use this method to check if the
    * task update thread is still alive as a sign that the vc subsystem may still be fine.
    */
   public boolean isTaskUpdateThreadAlive() {
      // Reports alive when the thread is still running, or when the tracker has not yet marked
      // itself terminated. Reading under padLock keeps this consistent with
      // requestStartupTaskUpdateThread swapping in a new thread.
      boolean isAlive = false;
      synchronized (padLock) {
         if (updateTrackerThread != null) {
            isAlive = updateTrackerThread.isAlive() || !updateTracker.isTerminated();
         }
      }
      return isAlive;
   }

   /**
    * Starts a new thread only when none exists, or when the old thread has died and the tracker
    * also reports itself terminated. Requiring both avoids running two threads over the same
    * Runnable. Holding padLock serialises this with shutdown setting shutdownInitiated, so no
    * thread is started once shutdown has begun.
    */
   public void requestStartupTaskUpdateThread() {
      synchronized (padLock) {
         // Don't start the thread if we are shutting down obviously.
         if (shutdownInitiated) {
            log.info("The VC subsystem is shutting down. Skip starting up task update thread.");
            return;
         }

         if (updateTrackerThread == null || (!updateTrackerThread.isAlive() && updateTracker.isTerminated())) {
            log.info("Starting up task update thread...");
            updateTrackerThread = new Thread(updateTracker, "VC thread");
            updateTrackerThread.start();

         }
      }
   }

   /**
    * Close vc subsystem.
    */
   @Override
   public void shutdown() {
      // Order matters. The cache manager is stopped first, then shutdownInitiated is set so no
      // further VcExceptionHandler can be created. The tracker thread is then stopped and joined,
      // and only after it has finished is the connection dropped.
      log.debug("Starting shutdown of vc subsystem with vc url " + vimConfig.getServiceUrl()
      + " and user " + vimConfig.getUsername());


      // Reports the count kept by getService, which is incremented only while profiling is
      // enabled.
      if (VcConnectionFactory.getProfilingInfo().isEnable()) {
         log.debug("Total VC invocations: " + vcInvocationCount.get());
      }

      // The cache manager is not yet set when the constructor fails to create it.
      if (cm != null) {
         cm.shutdown();
      }

      // The VC subsystem has been closed. Not allowed to make any more
      // vc invocations.
      synchronized (padLock) {
         shutdownInitiated = true;
      }

      // Shutdown PropertyCollectorUpdateTracker.
      updateTracker.shutdown();
      try {
         // join has no timeout, so shutdown blocks until the tracker's run loop returns. An
         // interrupt ends the wait early and is re-flagged on the calling thread, after which
         // disconnection proceeds anyway.
         updateTrackerThread.join();
      } catch (InterruptedException e) {
         log.debug("Interrupted while waiting to join. Ignoring");
         Thread.currentThread().interrupt();
      }
      log.debug("Finish shut down PropertyCollectorUpdateTracker.");

      synchronized (padLock) {
         try {
            log.debug("Start to disconnect vimConnection");

            // Disconnect failures are logged and swallowed. The finally block still clears
            // vimConnection and sets shutdownSuccess, so the subsystem always ends with no
            // connection and reports the shutdown as finished.
            this.disconnect();
         } catch (Exception ex) {
            log.warn("Failed to disconnect to the VC server at: " + vimConfig.getServiceUrl()
            + " with user: " + vimConfig.getUsername());
            // Surpress this exception
         } finally {
            vimConnection = null;

            shutdownSuccess = true;
            log.debug("Vc subsystem with url " + vimConfig.getServiceUrl() + " and user "
                  + vimConfig.getUsername() + " has been shutdown.");
         }
      }
   }

   /**
    * Check if the VC subsytem is shutting down.
    */
   private boolean shutdownInitiated() {
      // Read under padLock because shutdown and requestStartupTaskUpdateThread use the same lock
      // around the flag.
      synchronized (padLock) {
         return shutdownInitiated;
      }
   }

   /**
    * Every VC call obtains its port here. When profiling is enabled, each lookup is counted in
    * vcInvocationCount. The connection check and the port lookup run together under padLock, so
    * the port always comes from the connection that passed the check, not one that a reconnect or
    * shutdown is swapping out.
    */
   public InternalVimPortType getService() throws CPVcConnectionException, CPInternalErrorException {
      // Count VC invocations for profiling.
      if (VcConnectionFactory.getProfilingInfo().isEnable()) {
         vcInvocationCount.incrementAndGet();
      }

      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getService();
      }
   }

   /**
    * This and the following accessors follow getService's pattern without the profiling count.
    * Each validates the connection under padLock and returns one service-side reference or value
    * from the current VimClientConnection.
    */
   public ManagedObjectReference getPropCol() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getPropCol();
      }
   }

   public ManagedObjectReference getFileManager() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getFileManager();
      }
   }

   public ManagedObjectReference getViewManager() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getViewManager();
      }
   }

   public ManagedObjectReference getCustManager() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getCustManager();
      }
   }

   public String getVcApiVersion() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getVcApiVersion();
      }
   }

   private ManagedObjectReference getAuthorizationManager() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getAuthorizationManager();
      }
   }

   private ManagedObjectReference getNfcService() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getNfcService();
      }
   }


   private ManagedObjectReference getSearchIndex() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getSearchIndex();
      }
   }

   public UserSession getCurrentSession() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getSession();
      }
   }

   private ManagedObjectReference getSessionMgr() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getSessionMgr();
      }
   }

   public ManagedObjectReference getCbrcManager() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getCbrcManager();
      }
   }

   public ManagedObjectReference getCustomFieldsManager() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getCustomFieldsManager();
      }
   }

   public ManagedObjectReference getCryptoManager() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getCryptoManager();
      }
   }

   public ManagedObjectReference getAlarmManager() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getAlarmManager();
      }
   }

   /**
    * Passes a null entity to getAlarm, which in the vSphere API lists alarms defined on all
    * entities. The call bypasses callVcMethod, so a VC fault reaches the caller directly with no
    * retries.
    */
   public List<ManagedObjectReference> getAllAlarms(ManagedObjectReference alarmManager) throws CPVcConnectionException,
   CPInternalErrorException,
   RuntimeFaultFaultMsg {
      return getService().getAlarm(alarmManager, null);
   }

   @Override
   public void disableMemoryAlarm(String vmMoId) throws CPVcConnectionException, RuntimeFaultFaultMsg {
     // Acts only when the cache manager knows the moid of the VM memory-usage alarm; otherwise it
     // logs a warning and returns. The alarm is disabled on the VM given as a generic managed
     // entity. The call bypasses callVcMethod, so faults are thrown unretried.
     if (!StringUtils.isEmpty(cm.getVmMemoryUsageAlarmMoid())) {
        getService().disableAlarm(getAlarmManager(),
              MoType.ALARM.getMoRef(cm.getVmMemoryUsageAlarmMoid()),
              MoType.MANAGED_ENTITY.getMoRef(vmMoId));
     } else {
        log.warn("vmMemoryUsageAlarmMoid is null, hence cannot disable it for VM {}.", vmMoId);
     }
   }

   public ManagedObjectReference getEventManager() throws CPVcConnectionException,
   CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getEventManager();
      }
   }

   public boolean hasRecentEDRSScaleOutEvent(String clusterMoid)
         throws CPVcConnectionException,
         CPInternalErrorException,
         RuntimeFaultFaultMsg {
      // Starts from the EDRS event filter built by CPComputeResource, adds a begin time of the VC
      // clock minus 11 minutes, and restricts events to the cluster itself (recursion SELF).
      // Example: VC time 10:30:00 gives begin time 10:19:00, and any matching event since then
      // makes the result true.
      ManagedObjectReference eventManager = getEventManager();
      EventFilterSpec filterSpec = CPComputeResource.getFilterSpecForEdrs();
      XMLGregorianCalendar vcTime;
      // Look for events from the last 11 minutes of VC time.
      final int edrsTimeFilterInMin = 11;
      try {
         EventFilterSpecByTime timeFilter = new EventFilterSpecByTime();
         DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
         // The window is measured from the server's clock rather than the local one, so it lines
         // up with the event timestamps VC stores.
         vcTime = getVCSystemTime();
         GregorianCalendar vcGregorianCalendar = vcTime.toGregorianCalendar();
         vcGregorianCalendar.add(Calendar.MINUTE, -edrsTimeFilterInMin);
         vcTime = datatypeFactory.newXMLGregorianCalendar(vcGregorianCalendar);
         timeFilter.setBeginTime(vcTime);
         filterSpec.setTime(timeFilter);
         log.trace("VC time {}", vcTime);
      } catch (DatatypeConfigurationException e) {
         log.warn("Ignoring Scale out events query");
         return false;
      }
      EventFilterSpecByEntity entity = new EventFilterSpecByEntity();
      entity.setEntity(MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid));
      entity.setRecursion(EventFilterSpecRecursionOption.SELF);
      filterSpec.setEntity(entity);
      List<Event> edrsEvents = getService().queryEvents(eventManager, filterSpec);
      if (CollectionUtils.isNotEmpty(edrsEvents)) {
         log.debug("Seen {} EDRS Scale out events for {} in the last 11 mins",
               edrsEvents.size(), clusterMoid);
         return true;
      }
      return false;
   }

   /**
    * Static reference to the ServiceInstance managed object. getVCSystemTime sets both its type
    * and its value to "ServiceInstance" before each currentTime call.
    */
   final static ManagedObjectReference svcRef = new ManagedObjectReference();
   static final String SERVICE_INSTANCE = "ServiceInstance";
   public XMLGregorianCalendar getVCSystemTime() throws CPVcConnectionException, CPInternalErrorException,
   RuntimeFaultFaultMsg {
      svcRef.setType(SERVICE_INSTANCE);
      svcRef.setValue(SERVICE_INSTANCE);
      return getService().currentTime(svcRef);
   }

   /**
    * Lists every KMIP cluster known to the crypto manager (null filter) and starts one
    * status-retrieval task over that whole list. The returned task moref is what the callback
    * overload of this method hands to the tracker.
    */
   public ManagedObjectReference getKmipClustersCheckStatus() throws CPVcConnectionException, CPInternalErrorException,
   RuntimeFaultFaultMsg {
      ManagedObjectReference cryptoManager = this.getCryptoManager();
      List<KmipClusterInfo> kmipClusters = getService().listKmipServers(cryptoManager, null);
      ManagedObjectReference checkStatus = getService().retrieveKmipServersStatusTask(cryptoManager, kmipClusters);
      return checkStatus;
   }

   public ManagedObjectReference getRoot() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getRoot();
      }
   }

   public AboutInfo getAbout() throws CPVcConnectionException, CPInternalErrorException {
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getAbout();
      }
   }



   /**
    * Reads the sessionList property of the session manager and collects each session's key. The
    * assertion fails on an empty list, so the method raises rather than returning an empty result.
    */
   public Iterable<String> getAllSessions() throws Exception {
      ArrayOfUserSession sessionsArray =
            getSingleProperty(getSessionMgr().getValue(), MoType.SESSION_MGR, "sessionList",
                  ArrayOfUserSession.class);
      UserSession[] sessions = (UserSession[]) sessionsArray.getUserSession().toArray(new UserSession[0]);
      Assert.notNullOrEmpty(sessions, "List of sessions cannot be null.");
      List<String> sessionKeys = new ArrayList<String>();
      for (UserSession session : sessions) {
         sessionKeys.add(session.getKey());
      }
      return sessionKeys;
   }



   /**
    * Builds one property filter that starts at the given folder and walks the inventory. Folders
    * recurse through childEntity (traverseChild); datacenters enter vmFolder and hostFolder and
    * list their datastores; compute resources reach resource pools, hosts and datastores; resource
    * pools recurse through child pools (ResourcePoolToResourcePool). Every reached object whose
    * type matches one of the PropertySpecs reports those properties.
    */
   private ObjectContent[] getContentsRecursively(final ManagedObjectReference folder,
         List<PropertySpec> propSpec)
   throws CPVcSubsystemException, CPVcException {
      Assert.notNull(folder, "Folder moref cannot be null.");
      Assert.that(propSpec != null && !propSpec.isEmpty(), "Invalid typeinfo.");

      // Resource pool traversal spec to be used if needed
      final String TRAVERSE_CHILD = "traverseChild";
      final String CHILD_RESOURCE_POOL = "ResourcePoolToResourcePool";

      // These SelectionSpecs carry only names. They let the datacenter and resource-pool
      // traversals loop back into the traversals with those names defined below, which is what
      // makes the walk recursive.
      SelectionSpec travChdSpec = new SelectionSpec(); // ObjectSet -> SelectionSpecArray ->
      // Traversal Spec
      SelectionSpec chdResSpec = new SelectionSpec(); // ObjectSet -> SelectionSpecArray ->
      // Traversal Spec
      travChdSpec.setName(TRAVERSE_CHILD); // Traversal Spec Name is set to Self for traversing the
      // next set of resources
      chdResSpec.setName(CHILD_RESOURCE_POOL); // Traversal Spec Name is set to Self for traversing
      // the next set of resources

      TraversalSpec datacenterToFolder = new TraversalSpec();
      datacenterToFolder.setType(MoType.DATACENTER.toString());
      datacenterToFolder.setPath("vmFolder");
      datacenterToFolder.setSkip(false);
      datacenterToFolder.getSelectSet().add(travChdSpec);

      TraversalSpec computeResourceToResourcePool = new TraversalSpec();
      computeResourceToResourcePool.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToResourcePool.setPath("resourcePool");
      computeResourceToResourcePool.setSkip(false);
      computeResourceToResourcePool.getSelectSet().add(chdResSpec);

      TraversalSpec resourcePoolToResourcePool = new TraversalSpec();
      resourcePoolToResourcePool.setType(MoType.RESOURCE_POOL.toString());
      resourcePoolToResourcePool.setName(CHILD_RESOURCE_POOL);
      resourcePoolToResourcePool.setPath("resourcePool");
      resourcePoolToResourcePool.setSkip(false);
      resourcePoolToResourcePool.getSelectSet().add(chdResSpec);

      TraversalSpec computeResourceToHostSystem = new TraversalSpec();
      computeResourceToHostSystem.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToHostSystem.setPath("host");
      computeResourceToHostSystem.setSkip(false);

      TraversalSpec computeResourceToDatastore = new TraversalSpec();
      computeResourceToDatastore.setType(MoType.COMPUTE_RESOURCE.toString());
      computeResourceToDatastore.setPath("datastore");
      computeResourceToDatastore.setSkip(false);

      TraversalSpec datacenterToHostFolder = new TraversalSpec();
      datacenterToHostFolder.setType(MoType.DATACENTER.toString());
      datacenterToHostFolder.setPath("hostFolder");
      datacenterToHostFolder.setSkip(false);
      datacenterToHostFolder.getSelectSet().add(travChdSpec);

      TraversalSpec datacenterToDatastore = new TraversalSpec();
      datacenterToDatastore.setType(MoType.DATACENTER.toString());
      datacenterToDatastore.setPath("datastore");
      datacenterToDatastore.setSkip(false);

      // The root traversal is named traverseChild, so newSelSpec, which has the same name, makes
      // folder walking recursive. It also lists every other traversal, so each one can fire on the
      // objects reached from a folder.
      TraversalSpec traversalSpec = new TraversalSpec();
      traversalSpec.setType(MoType.FOLDER.toString());
      traversalSpec.setName(TRAVERSE_CHILD);
      traversalSpec.setPath(PROPERTY_CHILD_ENTITY);
      traversalSpec.setSkip(false);
      SelectionSpec newSelSpec = new SelectionSpec();
      newSelSpec.setName(traversalSpec.getName());
      traversalSpec.getSelectSet().addAll(
            Arrays.asList(newSelSpec, datacenterToFolder, datacenterToHostFolder, datacenterToDatastore,
                  computeResourceToResourcePool, resourcePoolToResourcePool, computeResourceToHostSystem,
                  computeResourceToDatastore));

      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(folder);
      objectSpec.setSkip(false);
      objectSpec.getSelectSet().addAll(Arrays.asList(traversalSpec));

      PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(propSpec);
      spec.getObjectSet().add(objectSpec);

      // Sent through callVcMethod, so connection problems are retried and VC faults translated
      // with a GetContents context naming the starting folder.
      ObjectContent[] ret = callVcMethod(new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.GetContents, folder));
      return ret;
   }


   // ======================================================================
   // VcSubsystem: Private Constants
   // ======================================================================
   private static final String MACHINE_DOT_ID_KEY = "machine.id";
   private static final int KILOBYTES = 1024;
   private AtomicLong vcInvocationCount = new AtomicLong();
   private static class RevertToSnapshotMethod
      implements
         IVcMethodCall<ManagedObjectReference>
   {

      private final ManagedObjectReference snapshotMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToSnapshotMethod(VcSubsystem25 vcSubsystem,
         ManagedObjectReference snapshotMoRef)
      {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(snapshotMoRef, "snapshotMoRef cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.snapshotMoRef = snapshotMoRef;
      }

      public ManagedObjectReference invoke()
         throws Exception
      {
         return vcSubsystem.getService().revertToSnapshotTask(snapshotMoRef, null, false);
      }
   }
   private static class RevertToCurrentSnapshotMethod
      implements
         IVcMethodCall<ManagedObjectReference>
   {
      private final ManagedObjectReference vmMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToCurrentSnapshotMethod(VcSubsystem25 vcSubsystem,
         ManagedObjectReference vmMoRef)
      {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(vmMoRef, "VmMoRef cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
      }

      public ManagedObjectReference invoke()
         throws Exception
      {
         return vcSubsystem.getService()
            .revertToCurrentSnapshotTask(vmMoRef, null, false);
      }
   };
    /**
     * Searches the whole inventory from the root folder for objects of the given type. It returns
     * the moid of the first object whose name property equals name exactly; type names compare
     * case-insensitively. Returns null when nothing matches, but the assertion fails if the walk
     * returns no objects at all.
     */
    @Override
    public String getMoId(String name, MoType type)
       throws CPVcSubsystemException, CPVcException
    {
       String ret = null;
       Assert.that(StringUtils.isNotEmpty(name), "MO name cannot be null.");
       Assert.notNull(type, "MO type cannot be null.");

       if (log.isDebugEnabled())
          log.debug("Getting moid for object with name " + name
             + " and type " + type.toString());

       PropertySpec propertySpec = new PropertySpec();
       propertySpec.setAll(false);
       propertySpec.getPathSet().add(type.getNameProperty());
       propertySpec.setType(type.toString());

       ObjectContent[] content = getContentsRecursively(
          getRoot(),
          Arrays.asList(propertySpec));
       Assert.notNullOrEmpty(content, "No property value found!!");

       for (int contentIdx = 0; contentIdx < content.length; contentIdx++)
       {
          ManagedObjectReference mor = content[contentIdx].getObj();

          if (type.toString().equalsIgnoreCase(mor.getType()))
          {
             List<DynamicProperty> properties = content[contentIdx].getPropSet();
             // Only the first property is compared, which is the single name path requested in
             // propertySpec.
             if (properties.size() > 0
                && StringUtils.equals(name, properties.get(0).getVal().toString()))
             {
                ret = mor.getValue();
                break;
             }
          }
       }

       return ret;
    }
    /**
     * A null folderMoId starts the walk at the inventory root, and a null name returns every
     * object of the type beneath the folder. Unlike getMoId, types compare case-sensitively and
     * every match is collected. An empty match yields an empty array, while null comes only from a
     * missing folder reference or null contents.
     */
    @Override
    public String[] getMoIdsInAFolder(String folderMoId, String name, MoType type)
       throws CPVcSubsystemException, CPVcException
    {
       Assert.notNull(type, "MO type cannot be null.");

       if (log.isDebugEnabled())
          log.debug("Getting moid for objects in the folder "
             + (folderMoId == null ? "root" : folderMoId)
             + " and type " + type.toString());

       PropertySpec propertySpec = new PropertySpec();
       propertySpec.setAll(false);
       propertySpec.getPathSet().add(type.getNameProperty());
       propertySpec.setType(type.toString());

       // A missing folder moid means the search starts at the inventory root
       ManagedObjectReference folderMoRef =
          folderMoId == null ? getRoot() : MoType.FOLDER.getMoRef(folderMoId);

       String[] result = null;
       if (folderMoRef != null)
       {
          ObjectContent[] contents = getContentsRecursively(
             folderMoRef,
             Arrays.asList(propertySpec));

          if (contents != null)
          {
             ArrayList<String> resultList = new ArrayList<>();
             for (ObjectContent content : contents)
             {
                ManagedObjectReference mor = content.getObj();
                List<DynamicProperty> properties = content.getPropSet();
                if (StringUtils.equals(type.toString(), mor.getType())
                   && properties.size() > 0
                   && (name == null
                      || StringUtils.equals(name, properties.get(0).getVal().toString())))
                {
                   resultList.add(content.getObj().getValue());
                }
             }
             result = resultList.toArray(new String[resultList.size()]);
          }
       }

       return result;
    }
    /**
     * Uses the SearchIndex lookup by inventory path, for example a slash-separated datacenter,
     * folder and name. It returns both moid and type because the path can name any kind of entity,
     * and null when VC finds nothing.
     */
    @Override
    public VcType.MOR getMoIdAndType(final String inventoryPath)
       throws CPInvalidParameterException, CPVcSubsystemException, CPVcException
    {
       if (StringUtils.isEmpty(inventoryPath))
          throw new CPInvalidParameterException(
             "Invalid inventory path.",
             "inventoryPath",
             CPInvalidParameterException.Reason.NullOrEmpty);

       if (log.isDebugEnabled())
          log.debug("Getting moid for object with inventory path " + inventoryPath);

       ManagedObjectReference ret = callVcMethod(
          new IVcMethodCall<ManagedObjectReference>()
          {
             public ManagedObjectReference invoke()
                throws Exception
             {
                return getService().findByInventoryPath(getSearchIndex(), inventoryPath);
             }
          },
          new VcOperationContext(VcOperationContext.VcOperation.GetMoId));

       if (ret != null)
          return new VcType.MOR(ret.getValue(), ret.getType());

       return null;
    }
    @Override
    public String getServiceUrl()
    {
       return vimConfig.getServiceUrl();
    }
    public String getServiceUsername()
    {
       return vimConfig.getUsername();
    }
    /**
     * Creates a full clone from a master vm
     * @param vmName The name to assign to create vm
     * @param vmMoId The moid of master vm
     * @param folderMoId The moid of directory to store the new vm
     * @param isSparse The flag to indicate whether the new vm should be sparse or not
     * @param vcTaskCb This callback will be invoked when the clone has completed
     */
    @Override
    @Deprecated
    public void createClone(
       String vmName,
       String vmMoId,
       String folderMoId,
       String datastoreMoId,
       String resourcePoolMoId,
       boolean isSparse,
       VcTaskCompletionCallback vcTaskCb)
    {
       // Validates inputs with assertions and converts moids to morefs; the datastore and pool are
       // set only when given. It then chains CreateCloneMethod inside VcExceptionHandler inside
       // AsynchronousVcMethod. invoke starts the clone task and registers it with the tracker, and
       // vcTaskCb receives the task result because isResultExpected is true.
       Assert.that(StringUtils.isNotEmpty(vmName), "New vm name cannot be null.");
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Master vm moid cannot be null.");
       Assert.that(StringUtils.isNotEmpty(folderMoId),
           "Destination folder moid cannot be null.");
       Assert.that(vcTaskCb != null, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
       {
          log.debug("Creating full clone with vm name " + vmName
             + " from vm " + vmMoId
             + " in folder " + folderMoId
             + " and sparse flag " + isSparse);
          log.debug("Clone will be created in "
             + "datastore " + (StringUtils.isEmpty(datastoreMoId) ? "(unset)" : datastoreMoId)
             + " , resourcePool " + (StringUtils.isEmpty(resourcePoolMoId) ? "(unset)" : resourcePoolMoId));
       }

       //Get the vm mor
       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       //Get the folder mor
       ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);

       ManagedObjectReference datastoreMoRef = null;
       if (StringUtils.isNotEmpty(datastoreMoId))
          datastoreMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);

       ManagedObjectReference resourcePoolMoRef = null;
       if (StringUtils.isNotEmpty(resourcePoolMoId))
          resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);

       CreateCloneMethod createCloneMethod =
          new CreateCloneMethod(
             this,
             vmName,
             vmMor,
             folderMor,
             datastoreMoRef,
             resourcePoolMoRef,
             isSparse);
       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference>(
             this,
             createCloneMethod,
             new VcOperationContext(
                VcOperationContext.VcOperation.CloneLinkedVm,
                vmMor));

       AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(
          this,
          exceptionHandlerMethod,
          true,
          vcTaskCb);
       asyncMethod.invoke();

    }
    /**
     * Register the virtual machine described by the VM's configuration file to an inventory folder
     * @param folderMoId The moid of directory where the VM will be registered
     * @param vmName The name of VM
     * @param dsPath The datastore path of the VM's configuration file
     * @param resourcePoolMoId The moid of the resourcePool used
     * @param hostMoId The moid of the host on which the VM will be registered
     * @param vcTaskCb This callback will be invoked when the registration has completed
     */
    @Override
    @Deprecated
    public void registerVm(
       String folderMoId,
       String vmName,
       String dsPath,
       String resourcePoolMoId,
       String hostMoId,
       VcTaskCompletionCallback vcTaskCb)
    {
       // The host is optional: an empty hostMoId leaves it null in the registerVMTask call, while
       // the folder, name, datastore path and pool are required. The result is expected, so the
       // callback receives the registered VM from the task.
       Assert.that(StringUtils.isNotEmpty(folderMoId),
           "The folder where to register the VM should be specified.");
       Assert.that(StringUtils.isNotEmpty(vmName),
           "The vmName argument should not be null.");
       Assert.that(StringUtils.isNotEmpty(dsPath),
          "The datastore path for the linked clone should be specified.");
       Assert.that(StringUtils.isNotEmpty(resourcePoolMoId),
           "The resourcePoolMoId argument should not be null.");
       Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

       if (log.isDebugEnabled())
          log.debug("Registring a vm in folder " + folderMoId
             + " with name " + vmName
             + " and dsPath " + dsPath
             + " and resource pool moid " + resourcePoolMoId);

       //The folder where the VM will be registered
       ManagedObjectReference folderMoRef = MoType.FOLDER.getMoRef(folderMoId);

       //The resourcePool to be used
       ManagedObjectReference resPoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);

       //The moid of host where the new vm will be registered
       ManagedObjectReference hostMoRef = null;
       if (StringUtils.isNotEmpty(hostMoId))
          hostMoRef = MoType.HOST.getMoRef(hostMoId);

       RegisterVmMethod registerVmMethod =
          new RegisterVmMethod(
                this,
                folderMoRef,
                vmName,
                dsPath,
                resPoolMoRef,
                hostMoRef);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference>(
             this,
             registerVmMethod,
             new VcOperationContext(
                VcOperationContext.VcOperation.RegisterVm,
                folderMoRef));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();
    }
    /**
     * Create a snapshot of specified VM
     * @param snapshotName The name of snapshot
     * @param vmMoId The moid of VM
     * @param description The description of snapshot
     * @param includeMemory Indicates whether the snapshot should include the virtual machine's memory
     * @param vcTaskCb This callback will be invoked when the snapshot has completed
     */
    @Override
    public void createSnapshot(
       String vmMoId,
       String snapshotName,
       String description,
       VcTaskCompletionCallback vcTaskCb,
       boolean includeMemory)
    {
       // All three strings must be non-empty, the description included. The call is built as
       // CreateSnapshotMethod inside VcExceptionHandler inside AsynchronousVcMethod, and the
       // result is expected, so the callback receives the task's result.
       Assert.that(StringUtils.isNotEmpty(snapshotName), "Snapshot name cannot be null.");
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
       Assert.that(StringUtils.isNotEmpty(description), "Snapshot description cannot be null.");
       Assert.that(vcTaskCb != null, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
          log.debug("Creating a snapshot " + snapshotName
             + " for vm " + vmMoId
             + " and ss description " + description);

       //Get the vm mor
       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       CreateSnapshotMethod createSsMethod =
          new CreateSnapshotMethod(
             this,
             vmMor,
             snapshotName,
             description,
             includeMemory);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference> (
             this,
             createSsMethod,
             new VcOperationContext(
                VcOperationContext.VcOperation.CreateSnapshot,
                vmMor));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();

    }
    /**
     * Reverts to specified snapshot
     * @param snapshotMoId moId of snapshot which will be reverted to
     * @param vcTaskCb Callback in case of either correct /wrong calling of vCenter operation.
     */
    @Override
    public void revertToSnapshot(String snapshotMoId,
       VcTaskCompletionCallback vcTaskCb)
    {
       // Only null checks are made here, not emptiness checks. RevertToSnapshotMethod passes no
       // host and a suppressPowerOn of false to the revert task, and the result is expected.
       Assert.notNull(snapshotMoId, "Snapshot Moid cannot be null.");
       Assert.notNull(vcTaskCb, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
          log.debug("Reverting to snapshot: " + snapshotMoId);

       // Get the snapshot reference
       ManagedObjectReference snapshotMor = MoType.SNAPSHOT.getMoRef(snapshotMoId);
       RevertToSnapshotMethod revertToSnapshot = new RevertToSnapshotMethod(this, snapshotMor);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference> (
                this,
                revertToSnapshot,
                new VcOperationContext(
                      VcOperationContext.VcOperation.RevertToSnapshot,
                      snapshotMor));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();
    }
    /**
     * Reverts to current snapshot of given VM.
     *
     * @param vmMoId Moid of the VM
     * @param vcTaskCb callback to call upon completion of this operation.
     */
    @Override
    public void revertToCurrentSnapshot(String vmMoId,
       VcTaskCompletionCallback vcTaskCb)
    {
       // Reverts whichever snapshot is current for the VM, so no snapshot moid is needed.
       // Otherwise it is built the same way as revertToSnapshot.
       Assert.notNull(vmMoId, "Vm moid cannot be null.");
       Assert.notNull(vcTaskCb, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
          log.debug("Reverting VM: " + vmMoId + " to current snapshot");

       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
       RevertToCurrentSnapshotMethod revertToCurrentSnapshot =
          new RevertToCurrentSnapshotMethod(this, vmMor);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
             new VcExceptionHandler<ManagedObjectReference> (
                   this,
                   revertToCurrentSnapshot,
                   new VcOperationContext(
                         VcOperationContext.VcOperation.RevertToCurrentSnapshot,
                         vmMor));

       AsynchronousVcMethod asyncMethod =
             new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();
    }
    @Override
    public void addDisks(
       String vmMoId,
       VirtualDisk[] disks,
       VcTaskCompletionCallback vcTaskCb)
    {
       // No callback assertion is made here, but AsynchronousVcMethod asserts a non-null callback.
       // The reconfigure task's result is not requested. AddDisksMethod also writes the chosen
       // controller key and unit number back into each VirtualDisk argument, so callers can read
       // where each disk landed.
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
       Assert.notNullOrEmpty(disks, "Invalid virtual disks specified.");

       if (log.isDebugEnabled())
          for (VirtualDisk disk : disks)
             log.debug("Adding disk " + disk.getFullDiskPath() + " to vm " + vmMoId);

       //Get the vm mor
       ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       AddDisksMethod addDisksMethod = new AddDisksMethod(this, vmMoRef, disks);
       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference> (
             this,
             addDisksMethod,
             new VcOperationContext(VcOperationContext.VcOperation.AddDisk, vmMoRef));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
       asyncMethod.invoke();
    }
    /**
     * Finds the virtual machine with the specified instanceUuid
     *
     * @param instanceUuid instanceUuid of VM to be returned
     *
     * @throws CPInvalidParameterException if instanceUuid is not specified (null or empty string)
     *
     * @return moid of the found VM or null if no VM is found
     */
    @Override
    public String getVmMoId(String instanceUuid)
       throws CPVcSubsystemException, CPVcException, CPInvalidParameterException
    {
       // Looks up by instance UUID (instanceUuid true) among VMs only (vmSearch true), across all
       // datacenters because the datacenter is null. A miss is logged and returned as null rather
       // than raised.
       if (StringUtils.isEmpty(instanceUuid))
          throw new CPInvalidParameterException("bios uuid is null!",
             "biosUuid",
             CPInvalidParameterException.Reason.NullOrEmpty);

       ManagedObjectReference ret = callVcMethod(
                new IVcMethodCall<ManagedObjectReference>()
                {
                   @Override
                   public ManagedObjectReference invoke()
                      throws Exception
                   {
                      //Find the virtual machine using it's instanceUuid
                      return getService().findByUuid(
                         getSearchIndex(),
                         null,
                         instanceUuid,
                         true,
                         true);
                   }
                },
                new VcOperationContext(VcOperationContext.VcOperation.FindVmMoId));

       if (ret == null)
       {
          if (log.isDebugEnabled())
             log.debug("VM with instanceUuid = " + instanceUuid + " is not found on VC.");
          return null;
       }

       return ret.getValue();
    }
    /**
     * Gets a VM biosUuid
     *
     * @param vmMoId Moid of the virtual machine for which to get the uuid
     * @param retryIfEmpty if true will retry for 20 times. For those generic cases, when
     *    biosUuid might not be generated already.
     * @return biosUuid of the given VM
     *
     * @throws CPVcUnexpectedResultException if uuid not found in given number of attempts
     */
    @Override
    public String getVmBiosUuid(String vmMoId, boolean retryIfEmpty)
       throws CPVcSubsystemException, CPVcException, CPVcUnexpectedResultException
    {
       // Reads config and, when retryIfEmpty is set and uuid is empty, sleeps 5 seconds and reads
       // again. retryCount starts at 20 and is tested before it is decremented, so there are at
       // most 21 reads and 20 sleeps, about 100 seconds. An empty uuid after that raises
       // CPVcUnexpectedResultException; without retryIfEmpty an empty uuid is returned as is.
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm MoId is null!");

       ManagedObjectReference vmRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       VirtualMachineConfigInfo vmConfig;

       final int MAX_RETRIES = 20;
       int retryCount = MAX_RETRIES;

       //Just in case we retry reading the configuration, we must put
       // everything in a loop
       boolean retry;
       do {
          vmConfig = getSingleProperty(vmRef, "config", VirtualMachineConfigInfo.class);
          retry = retryIfEmpty && StringUtils.isEmpty(vmConfig.getUuid()) && retryCount > 0;
          retryCount--;

          //Wait before reading the configuration again
          if (retry)
          {
             try
             {
                TimeUnit.SECONDS.sleep(5);
             }
             catch (InterruptedException e)
             {
                // After an interrupt the flag stays set, so each later sleep throws at once and
                // the remaining reads run back to back without delay.
                log.debug("Interrupted while sleeping. Continuing");
                Thread.currentThread().interrupt();
             }
          }
       } while (retry);

       if (retryIfEmpty && StringUtils.isEmpty(vmConfig.getUuid()))
       {
         log.info("BIOS uuid could not be retried for VM: " + vmMoId + " after "+ MAX_RETRIES +" of retries");
         throw new CPVcUnexpectedResultException("Empty uuid returned.", vimConfig.getServiceUrl(), vimConfig.getUsername());
       }

       return vmConfig.getUuid();
    }
    /**
     * Returns a VirtualMachine object for a given VM with specified moid
     *
     * @param vmMoId Moid of the VM
     * @return VirtualMachine object representing the VM with specified moid
     * @throws CPVcUnexpectedResultException
     * @throws CPInvalidParentVmException
     */
    @Override
    public VirtualMachine getVirtualMachine(String vmMoId)
       throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException, CPVcUnexpectedResultException
    {
       // Reads VirtualMachine's property set in one call and checks that exactly one object came
       // back and that it is the requested VM. It then queries the VM's environment browser for
       // config options and attaches them. An empty environment browser or resource pool makes the
       // VM unusable here.
       Assert.notNullOrEmpty(vmMoId, "Vm moid cannot be null or empty.");

       if (log.isDebugEnabled())
          log.debug("Getting virtual machine object for vm " + vmMoId);

       //Get the vm mor
       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       ObjectContent[] objs = getObjectProperties(
          vmMor,
          VirtualMachine.getPropertySet().getPathSet().toArray(new String[0]));

       if (objs == null || objs.length != 1)
          throw new CPVcUnexpectedResultException(
             String.format("Error reading VM %s properties.", vmMoId),
             vimConfig.getServiceUrl(),
             vimConfig.getUsername());

       ObjectContent vmContent = objs[0];
       if (!vmMoId.equals(vmContent.getObj().getValue()))
          throw new CPVcUnexpectedResultException(
             String.format("Properties retrieved for different VM: %s than requested: %s",
                vmContent.getObj().getValue(),
                vmMoId),
             vimConfig.getServiceUrl(),
             vimConfig.getUsername());

       VirtualMachine ret = new VirtualMachine(
          vmContent,
          vmMoId,
          vimConfig.getServiceUrl(),
          vimConfig.getUsername());

       if (StringUtils.isEmpty(ret.getEnvBrowser())
          || StringUtils.isEmpty(ret.getResourcePool()))
       {
          StringBuilder reasonMessage = new StringBuilder();

          if (StringUtils.isEmpty(ret.getEnvBrowser()))
             reasonMessage.append(
                "No MoId received for environmentBrowser.\n");

          if (StringUtils.isEmpty(ret.getResourcePool()))
             reasonMessage.append(
                "No MoId received for resourcePool.\n");

          // A template raises CPInvalidParentVmException with reason VmIsTemplate; any other cause
          // raises CPVcUnexpectedResultException listing which moids were missing.
          if (ret.getConfig().isTemplate())
          {
             reasonMessage.append("Possible reason: VM is a template.\n");
             throw new CPInvalidParentVmException(
                reasonMessage.toString(),
                CPInvalidParentVmException.Reason.VmIsTemplate);
          }

          throw new CPVcUnexpectedResultException(
             reasonMessage.toString(),
             vimConfig.getServiceUrl(),
             vimConfig.getUsername());
       }

       ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(ret.getEnvBrowser());

       // The options are queried with a null key and host, then wrapped with the VM's hardware
       // version and resource pool so callers get all three together. The query runs through
       // callVcMethod with a GetConfigOptions context.
       ret.setVmConfigOptions(
          callVcMethod(
             new IVcMethodCall<VmConfigOptions>()
             {

                @Override
                public VmConfigOptions invoke()
                   throws Exception
                {
                   VirtualMachineConfigOption vmCfgOption =
                      getService().queryConfigOption(
                         envBrowser,
                         null,
                         null);

                   return new VmConfigOptions(
                      ret.getVersion(),
                      ret.getResourcePool(),
                      vmCfgOption);
                }
             },
             new VcOperationContext(
                VcOperationContext.VcOperation.GetConfigOptions,
                envBrowser)));

       return ret;
    }
    /**
     * Single-object variant of getObjectProperties that insists on exactly one result. Zero or
     * several results raise CPVcUnexpectedResultException naming the type and moid.
     */
    public ObjectContent getObjectContent(
       final ManagedObjectReference moRef,
       final String[] pathSet)
       throws CPVcSubsystemException, CPVcException
    {
       Assert.notNull(moRef, "Mor cannot be null.");

       if (log.isDebugEnabled())
       {
          log.debug("Getting " + moRef.getType() + " object for moid=" + moRef.getValue());
       }

       ObjectContent[] objs = getObjectProperties(moRef, pathSet);

       if (objs == null || objs.length != 1)
          throw new CPVcUnexpectedResultException(
               String.format("Error reading %s %s properties.", moRef.getType(), moRef.getValue()),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());

       return objs[0];
    }
    /**
     * Reads the same paths for many objects of one type in a single retrieveProperties call.
     * Missing objects are reported in the results (missing true), so callers must handle entries
     * that carry a missing set instead of values.
     */
    @Override
    public ObjectContent[] getObjectContents(
       Set<String> moids,
       MoType type,
       final String[] pathSet)
          throws CPVcSubsystemException, CPVcException
    {
       Assert.notNullOrEmpty(moids, "Mors cannot be null.");

       if (log.isDebugEnabled())
       {
          log.debug("Getting " + type.toString() + " object for moids="
             + Arrays.toString(moids.toArray()));
       }

       ObjectContent[] objs = getObjectProperties(moids, type, pathSet, true);

       return objs;
    }
   /**
    * Wraps destroyTask so destroyEntity can run it through VcExceptionHandler and the asynchronous
    * tracker like the other task methods.
    */
   private static class DestroyEntityMethod implements IVcMethodCall<ManagedObjectReference> {
      private final VcSubsystem25 vcSubsystem;
      private final ManagedObjectReference mor;

      public DestroyEntityMethod(VcSubsystem25 vcSubsystem, ManagedObjectReference mor) {
         Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
         Assert.that(mor != null, "Entity moref cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.mor = mor;
      }

    /**
     * Destroy entity
     */
      @Override
      public ManagedObjectReference invoke() throws Exception {
         return vcSubsystem.getService().destroyTask(mor);
      }
   }
   /**
    * Reads three hardware paths from the snapshot's config and copies each into
    * ComputeOverrideSpec by name. Values are parsed from their string form, so a memoryMB of 4096
    * becomes memoryInMB 4096. A path the snapshot does not report leaves that field at its
    * default.
    */
   @Override
   public ComputeOverrideSpec getSnapshotComputeProperties(String snapshotMoid) throws CPVcSubsystemException, CPVcException {
      Assert.notNull(snapshotMoid, "Snapshot Moid cannot be null.");

      ManagedObjectReference snapshotMor = MoType.SNAPSHOT.getMoRef(snapshotMoid);

      List<DynamicProperty> snapshotComputeDetails = getObjectContent(snapshotMor, new String[]{"config.hardware.memoryMB",
            "config.hardware.numCPU",
            "config.hardware.numCoresPerSocket"}).getPropSet();
      ComputeOverrideSpec computeSpecInfo = new ComputeOverrideSpec();

      for(DynamicProperty computeProp : snapshotComputeDetails) {
         switch (computeProp.getName()) {
         case "config.hardware.memoryMB":
            computeSpecInfo.memoryInMB = Integer.valueOf(computeProp.getVal().toString());
            break;
         case "config.hardware.numCPU":
            computeSpecInfo.numCPU = Integer.valueOf(computeProp.getVal().toString());
            break;
         case "config.hardware.numCoresPerSocket":
            computeSpecInfo.coresPerSocket = Integer.valueOf(computeProp.getVal().toString());
            break;
         default:
            log.debug("Unknown snapshot property : {}", computeProp.getName());
            break;
         }
      }

      return computeSpecInfo;
   }
   /*
    * Get VGPU info (ie nvidia_M60-8Q) associated with passthru virtual device of specified VM.
    *
    * @param vmMoid moid of VM such as vm-23
    * @return Target VGPU profile name - it should be equivalent to Grid Series card - nvidia_M10-2Q/nvidia_M60-0Q etc..
    */
   public String getVirtualMachineVgpuProfile(String vmMoid) throws CPVcSubsystemException, CPVcException {
      // Returns the vGPU profile of the first PCI passthrough device whose backing is a vmiop
      // backing. Returns null when the device list is null or empty, or when no such device
      // exists.
      Assert.that(StringUtils.isNotEmpty(vmMoid), "VM moid cannot be null.");

      ManagedObjectReference vm = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);

      ArrayOfVirtualDevice devices = getSingleProperty(vm, "config.hardware.device", ArrayOfVirtualDevice.class);

      if (devices == null) {
         return null;
      }
      VirtualDevice[] vDevices = devices.getVirtualDevice().toArray(new VirtualDevice[0]);
      if (vDevices == null || vDevices.length == 0) {
         return null;
      }

      for (VirtualDevice vd : vDevices) {
         if (vd instanceof VirtualPCIPassthrough) {
            VirtualPCIPassthrough ptDevice = (VirtualPCIPassthrough)vd;
            if (ptDevice.getBacking() instanceof VirtualPCIPassthroughVmiopBackingInfo) {
               VirtualPCIPassthroughVmiopBackingInfo backing = (VirtualPCIPassthroughVmiopBackingInfo)ptDevice.getBacking();
               return backing.getVgpu();
            }
         }
      }
      return null;
   }
   /**
    * Returns the config option from vCenter Server.
    *
    * @param envBrowserMoid The moid of the environment browser.
    *
    * @return The config option object.
    */
   public VirtualMachineConfigOption getVirtualMachineConfigOption(String envBrowserMoid) throws CPVcSubsystemException, CPVcException {
      // Queries the environment browser with a null key and host through callVcMethod, so
      // connection failures are retried.
      Assert.that(StringUtils.isNotEmpty(envBrowserMoid), "Environment browser moid cannot be null.");

      final ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(envBrowserMoid);
      VirtualMachineConfigOption configOption = callVcMethod(new IVcMethodCall<VirtualMachineConfigOption>() {

         @Override
         public VirtualMachineConfigOption invoke() throws Exception {
            return getService().queryConfigOption(envBrowser, null, null);
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.GetConfigOptions, envBrowser));

      return configOption;
   }

   /**
    * Removes collection of disk from the specified VM.
    *
    * @param vmMoId        The moid of the VM from which the disk will be removed.
    * @param diskKeys      The keys of the disks to be removed.
    * @param destroyDisk   Determines whether the disks should be deleted from the datastore.
    * @param vcTaskCb      The VC-task completion callback to indicate success or failure.
    *
    */
   @Override
   public void removeDisks(String vmMoId, Collection<Integer> diskKeys, boolean destroyDisk, VcTaskCompletionCallback vcTaskCb) {
      // The reconfigure task's result is not requested. RemoveDiskMethod reads the VM's devices
      // when the task is started, so the keys must match devices present at that moment.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should be null.");
      Assert.notNullOrEmpty(diskKeys, "Invalid disk key specified.");

      if (log.isDebugEnabled()) {
         for(Integer diskKey : diskKeys) {
            log.debug("Removing disk with key " + diskKey + " from vm " + vmMoId + " with destroy flag " + destroyDisk);
         }
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      RemoveDiskMethod removeDiskMethod = new RemoveDiskMethod(this, vmMor, diskKeys, destroyDisk);

      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<>(
            this, removeDiskMethod, new VcOperationContext(VcOperationContext.VcOperation.RemoveDisk, vmMor));

      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);

      asyncMethod.invoke();
   }
   // vcsubsystem utility methods
   @Override
   public void powerOn(String vmMoId, final String hostMoId, VcTaskCompletionCallback vcTaskCb) {
      // The host is optional; an empty hostMoId passes null to powerOnVMTask. The task result is
      // not requested, only its completion status reaches vcTaskCb.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering on vm " + vmMoId + " on host " + hostMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference hostMor = StringUtils.isNotEmpty(hostMoId) ? MoType.HOST.getMoRef(hostMoId) : null;

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {

            @Override
            public ManagedObjectReference invoke() throws Exception {
               return  getService().powerOnVMTask(vmMor, hostMor);
            }
         },
         vcTaskCb,
         false,
         new VcOperationContext(VcOperationContext.VcOperation.PowerOn, vmMor));
   }
   @Override
   public void powerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb) {
      // Power-off result is not requested, so the callback sees only success or failure.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Powering off vm " + vmMoId);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {

            @Override
            public ManagedObjectReference invoke() throws Exception {
               return  getService().powerOffVMTask(vmMor);
            }
         },
         vcTaskCb,
         false,
         new VcOperationContext(VcOperationContext.VcOperation.PowerOff, vmMor));
   }
   /**
    * Starts no VC task. The delegate returns null and AsynchronousVcMethod, seeing the
    * WaitForPowerOffVm operation, takes the VM moref from the context instead. The tracker then
    * watches that VM with the given timeout, which must not be -1 because the VM branch asserts
    * it.
    */
   @Override
   public void waitForPowerOff(String vmMoId, VcTaskCompletionCallback vcTaskCb, long timeout) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      log.debug("Tracking power off state for vm {}", vmMoId);

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      callVcMethodAsync(
         new IVcMethodCall<ManagedObjectReference>() {

            @Override
            public ManagedObjectReference invoke() throws Exception {
               return null;
            }
         },
         vcTaskCb,
         false,
         new VcOperationContext(VcOperationContext.VcOperation.WaitForPowerOffVm, vmMor),
         timeout);
   }
   /**
    * shutdownGuest starts no task, so nothing is tracked; the method returns once the call itself
    * returns through callVcMethod.
    */
   @Override
   public void shutdownGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      callVcMethod(new IVcMethodCall<Object>() {

            @Override
            public Object invoke() throws Exception {
               getService().shutdownGuest(vmMor);
               return null;
            }
         },
         new VcOperationContext(VcOperationContext.VcOperation.ShutdownGuest, vmMor));
   }
   @Override
   public void rebootGuest(String vmMoId) throws CPVcSubsystemException, CPVcException {
      // Like shutdownGuest, the reboot request is a plain synchronous call with retries and no
      // task tracking.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

      callVcMethod(new IVcMethodCall<Object>() {

         @Override
         public Object invoke() throws Exception {
            getService().rebootGuest(vmMor);
            return null;
         }
      },
      new VcOperationContext(VcOperationContext.VcOperation.RebootGuest, vmMor));
   }
   /**
    * Every synchronous VC call in this class funnels here. The delegate is wrapped in
    * VcExceptionHandler for retries and fault mapping. When profiling is enabled, the call is
    * timed in a VcProfileEntry tagged with the request id ("system" outside a request) and the
    * operation's VC method name and variant.
    */
   public <T> T callVcMethod(IVcMethodCall<T> vcMethod, VcOperationContext vcOperationContext) throws CPVcSubsystemException, CPVcException {
      Assert.that(vcMethod != null, "Invalid delegate passed.");

      // Wrap the call in a VcExceptionHandler
      VcExceptionHandler<T> exceptionHandlerMethod = new VcExceptionHandler<>(this, vcMethod, vcOperationContext);

      // profiling
      ProfileEntry pe = null;
      if (VcConnectionFactory.getProfilingInfo().isEnable()) {

         pe = new VcProfileEntry(getServiceUrl(), null);
         String requestId = RequestId.get();
         pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID, (null == requestId) ? "system" : requestId);
         if (vcOperationContext != null) {
            pe.addProfileDetail(ProfileEntry.ProfileField.API_NAME, vcOperationContext.getOperation().getVcMethodName());
            pe.addProfileDetail(ProfileEntry.ProfileField.API_VARIANT, vcOperationContext.getOperation().name());
         }
         pe.goRun();
      }

      // An exception propagates before pe.end(), so only successful calls are ended and logged as
      // profile entries.
      T t = exceptionHandlerMethod.invoke();

      if (VcConnectionFactory.getProfilingInfo().isEnable() &&
            (pe != null)) {
         pe.end();
         if (log.isDebugEnabled()) {
            log.debug(pe.getProfile());
         }
      }
      return t;
   }
   /**
    * A timeout of -1 is the default for task operations; only the VM-tracking path used by
    * waitForPowerOff asserts a real timeout.
    */
   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext) {
      return callVcMethodAsync(vcMethod, vcTaskCb, isResultsExpected, vcOperationContext, -1);
   }
   /**
    * Returns the moref that was registered for tracking, or null when starting failed. Start-up
    * failures go to vcTaskCb with Error status instead of being thrown.
    */
   public ManagedObjectReference callVcMethodAsync(IVcMethodCall<ManagedObjectReference> vcMethod,
         VcTaskCompletionCallback vcTaskCb, boolean isResultsExpected, VcOperationContext vcOperationContext, long timeout) {
      Assert.that(vcMethod != null, "Invalid delegate passed.");

      // Wrap the call in a VcExceptionHandler
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<>(this, vcMethod, vcOperationContext);

      AsynchronousVcMethod asyncMethod;
      asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, isResultsExpected, vcTaskCb, timeout);

      return asyncMethod.invoke();
   }
   /*
    *  Gets the given runtime properties (power state, host, guest NICs, quiesce state) for VMs with given moids.
    */
   @Override
   public Map<String, CPVirtualMachine.VmRuntimeProperties> getVmsRuntimePropertiesMap(Set<String> moids, final List<String> properties) throws CPVcSubsystemException, CPVcException {
      // Returns an empty map for null or empty moids. Each VM with at least one reported property
      // gets a VmRuntimeProperties keyed by its moid; VMs whose property set is empty are left out
      // of the map.
      final Map<String, CPVirtualMachine.VmRuntimeProperties> vmRuntimeProperitesMap = new HashMap<>();
      if (moids == null || moids.isEmpty()) {
         return vmRuntimeProperitesMap;
      }

      log.debug("Getting {} for moids= {}", properties.toString(), Arrays.toString(moids.toArray()));

      ObjectContent[] objs = getObjectProperties(moids, MoType.VIRTUAL_MACHINE, properties.toArray(new String[properties.size()]), true);
      for (ObjectContent obj : objs) {
         List<DynamicProperty> props = obj.getPropSet();

         if (!props.isEmpty()) {
            VirtualMachinePowerState vmPowerState = null;
            Boolean isQuiesced = false;
            List<VcVmNicInfo> nicInfo = new ArrayList<>();
            CPVirtualMachine.VmRuntimeProperties vmRuntimeProperties = new CPVirtualMachine.VmRuntimeProperties();

            // Matching is by literal path. Any other requested property is cast to Boolean and
            // taken as the quiesced flag, so the list may hold only the three known paths plus one
            // Boolean path.
            for (DynamicProperty prop : props) {
               if (prop.getName().equals("runtime.powerState")) {
                  vmPowerState = (VirtualMachinePowerState) prop.getVal();
               } else if (prop.getName().equals("runtime.host")) {
                  ManagedObjectReference hostMor = (ManagedObjectReference) prop.getVal();
                  if (hostMor != null) {
                     vmRuntimeProperties.setRuntimeHost(hostMor.getValue());
                  }
               } else if (prop.getName().equals("guest.net")) {
                  ArrayOfGuestNicInfo  guestNicInfoArr = (ArrayOfGuestNicInfo)prop.getVal();
                  List<GuestNicInfo> vmNics = guestNicInfoArr.getGuestNicInfo();
                  for (GuestNicInfo nic : vmNics) {
                     VcVmNicInfo tempNic = new VcVmNicInfo();
                     tempNic.network = nic.getNetwork();
                     List<VcVmIpAddressInfo> vmIpList = new ArrayList<>();
                     if (nic.getIpConfig() != null) {
                        List<NetIpConfigInfoIpAddress> ipConfigInfo = nic.getIpConfig().getIpAddress();
                        for (NetIpConfigInfoIpAddress ipConfig : ipConfigInfo) {
                           VcVmIpAddressInfo tempVmIp = new VcVmIpAddressInfo();
                           tempVmIp.ipAddress = ipConfig.getIpAddress();
                           tempVmIp.origin = ipConfig.getOrigin();
                           vmIpList.add(tempVmIp);
                        }
                     }
                     tempNic.ipAddressInfo = vmIpList;
                     nicInfo.add(tempNic);
                  }
               } else {
                  isQuiesced = (Boolean) prop.getVal();
               }
            }

            ManagedObjectReference vmMor = obj.getObj();

            // A VM that does not report the Boolean property counts as not quiesced. poweredOff is
            // true only for POWERED_OFF, so a missing power state gives false.
            vmRuntimeProperties.setUnQuiesced(!isQuiesced);
            vmRuntimeProperties.setPoweredOff(vmPowerState == VirtualMachinePowerState.POWERED_OFF);
            vmRuntimeProperties.setPowerState(vmPowerState);
            vmRuntimeProperties.setNicNetwork(nicInfo);

            vmRuntimeProperitesMap.put(vmMor.getValue(), vmRuntimeProperties);
         }
      }

      return vmRuntimeProperitesMap;
   }
   @Override
   public boolean isVmPoweredOff(String vmMoId) throws CPVcSubsystemException, CPVcException {
      return getPowerState(vmMoId) == VirtualMachinePowerState.POWERED_OFF;
   }
   private VirtualMachinePowerState getPowerState(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting power state for vm " + vmMoId);
      }

      return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, "runtime.powerState", VirtualMachinePowerState.class);
   }
   /**
    * Destroys an entity via vCenter server. This could result in removing a VM,
    * datastore, datacenter etc.
    *
    * @param moId The moId of the entity which needs to be destroyed/removed.
    * @param vcTaskCb TaskCompletionCallback which will notify success or failure of this call.
    */
   @Override
   public void destroyEntity(String moId, VcTaskCompletionCallback vcTaskCb) {
      // Uses the generic ManagedEntity type, so any entity moid, such as a VM, folder or
      // datastore, can be destroyed. The task result is not requested.
      Assert.that(StringUtils.isNotEmpty(moId), "The MoId should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Destroying entity " + moId);
      }

      final ManagedObjectReference mor = MoType.MANAGED_ENTITY.getMoRef(moId);

      DestroyEntityMethod destroyEntityMethod = new DestroyEntityMethod(this, mor);

      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<>(
            this, destroyEntityMethod, new VcOperationContext(VcOperationContext.VcOperation.DestroyEntity, mor));

      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);

      asyncMethod.invoke();
   }
   /**
    * The final true asks VC to create missing parent directories as well. The context is built
    * from the file manager reference fetched outside the delegate, so that lookup itself is not
    * retried.
    */
   @Override
   public void makeDirectory(final String directoryName, final String datacenterMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(directoryName), "Invalid parameter: directoryName");
      Assert.that(StringUtils.isNotEmpty(datacenterMoId), "Invalid parameter: datacenterMoId");

      if (log.isDebugEnabled()) {
         log.debug("Make directory " + directoryName + " at datacenter " + datacenterMoId);
      }

      final ManagedObjectReference datacenter = MoType.DATACENTER.getMoRef(datacenterMoId);

      callVcMethod(new IVcMethodCall<Object>() {

         @Override
         public Object invoke() throws Exception {
            getService().makeDirectory(getFileManager(), directoryName, datacenter, true);
            return null;
         }
      }, new VcOperationContext(VcOperationContext.VcOperation.MakeDirectory, getFileManager()));
   }
   /**
    * Searches one datastore folder for names matching a pattern, using "*" when none is given, and
    * requests file types but not owners. The trailing slash is stripped so
    * handleSearchDatastoreResult can append "/" and the name: "[ds1] dir/" becomes "[ds1] dir",
    * and a file a.vmx is reported as "[ds1] dir/a.vmx".
    */
   @Override
   public void searchDatastore(String hostDatastoreBrowserMoId, final String datastorePath, String matchPattern,
         final VcTaskCompletionCallback vcTaskCb) {
      Assert.that(hostDatastoreBrowserMoId != null, "Null browser moid passed.");
      Assert.that(StringUtils.isNotEmpty(datastorePath), "Empty datastorePath passed.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      // If no pattern is specified, match every file
      String searchPattern = matchPattern;
      String logPattern = String.format("pattern %s", matchPattern);
      if (StringUtils.isEmpty(matchPattern)) {
         searchPattern = "*";
         logPattern = "no pattern";
      }

      // Use a final String in inner class's reference!
      final ManagedObjectReference hostDatastoreBrowser = MoType.DATASTORE_BROWSER.getMoRef(hostDatastoreBrowserMoId);
      final String stripedDSPath = StringUtils.stripEnd(datastorePath, "/");

      // Initialize the search spec
      final HostDatastoreBrowserSearchSpec spec = new HostDatastoreBrowserSearchSpec();
      
      if (log.isDebugEnabled()) {
         log.debug("Retrieving files in datastorePath " + stripedDSPath + " at datastore " + hostDatastoreBrowserMoId + " having " + logPattern);
      }

      // set the file type within details flag
      FileQueryFlags query = new FileQueryFlags();
      query.setFileType(true);
      query.setFileOwner(false);
      spec.setDetails(query);

      // "*" means to match every file
      spec.getMatchPattern().add(searchPattern);

      // Filled in by the delegate with the started task's type and value and returned to
      // AsynchronousVcMethod. The completion callback later reads this same object to fetch the
      // task's info.entity.
      final ManagedObjectReference task = new ManagedObjectReference();

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            ManagedObjectReference t = getService().searchDatastoreTask(hostDatastoreBrowser, stripedDSPath, spec);
            task.setType(t.getType());
            task.setValue(t.getValue());
            return task;
         }
      }, new AbstractVcTaskCompletionCallback(vcTaskCb) {
         // On success the raw HostDatastoreBrowserSearchResults is turned into DatastoreFile
         // entries before it reaches the caller's callback. Lookup failures during that step are
         // reported as Error, and other statuses pass through unchanged.
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
               try {
                  handleSearchDatastoreResult(stripedDSPath, task, result, this.vcTaskCb);
               } catch (CPVcSubsystemException | CPVcException ex) {
                  this.vcTaskCb.invoke(VcTaskStatus.Error, ex);
               }
            } else {
               this.vcTaskCb.invoke(status, result);
            }
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return this.vcTaskCb.getProfileEntry();
         }

         @Override
         public VcAction getAction() {
            return null;
         }
      }, true, new VcOperationContext(VcOperation.SearchDatastore, hostDatastoreBrowser));
   }
   @Deprecated
   @Override
   public void setMachineDotId(String vmMoId, String value, VcTaskCompletionCallback vcTaskCb) {
      // Writes machine.id into the VM's extra config through a reconfigure task tracked
      // asynchronously; the task result is not requested.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Setting machine id of vm " + vmMoId + " to " + value);
      }

      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      SetMachineDotIdMethod setMachineDotIdMethod = new SetMachineDotIdMethod(this, value, vmMoRef);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(
            this, setMachineDotIdMethod, new VcOperationContext(VcOperation.SetMachineId, vmMoRef));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }
   @Override
   public String datastoreMoIdToName(String dsMoId)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      // Returns the datastore name wrapped in square brackets, the prefix form used in datastore
      // paths, so name ds1 gives "[ds1]". An empty name raises CPVcUnexpectedResultException.
      Assert.that(StringUtils.isNotEmpty(dsMoId), "Datastore moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting datastore path for datastore mo id " + dsMoId);
      }

      String dsName = getSingleProperty(dsMoId, MoType.DATASTORE, MoType.DATASTORE.getNameProperty(), String.class);
      boolean hasValue = StringUtils.isNotEmpty(dsName);
      if (!hasValue) {
         throw new CPVcUnexpectedResultException(String.format("No path found for dsmoid %s.", dsMoId),
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }

      return "[" + dsName + "]";
   }
   @Override
   public VmFileLayout getVmFileLayout(String vmMoId)
         throws CPVcUnexpectedResultException, CPVcException, CPVcSubsystemException {
      // Runs GetVmFileLayoutMethod through VcExceptionHandler directly, so it gets retries and
      // fault mapping but not callVcMethod's profiling.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting file layout for vm " + vmMoId);
      }
      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      VcExceptionHandler<VmFileLayout> method = new VcExceptionHandler<VmFileLayout>(this,
            new GetVmFileLayoutMethod(this, vmMoRef),
            new VcOperationContext(VcOperation.GetFileLayout, vmMoRef));
      VmFileLayout ret = method.invoke();
      if (ret == null) {
         throw new CPVcUnexpectedResultException(String.format("Unable to find file layout for vm %s.", vmMoId),
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }
      return ret;
   }
   @Override
   public Collection<String> getVirtualDiskDescrFiles(String vmMoId)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      // Takes the first file of each disk's file list as that disk's descriptor. A disk with no
      // files, or a VM with no disks at all, raises CPVcUnexpectedResultException.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting disk descriptor files for vm " + vmMoId);
      }
      VmFileLayout vmLayout = this.getVmFileLayout(vmMoId);
      List<String> ret = new ArrayList<String>();
      for (DiskLayout disk : vmLayout.getDisk()) {
         if (disk.getDiskFile().length == 0)
            throw new CPVcUnexpectedResultException("The main descriptor file for virtual disk should be present.",
                  this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
         ret.add(disk.getDiskFile()[0]);
      }
      if (ret.size() == 0)
         throw new CPVcUnexpectedResultException("A VM should at least have one virtual disk.",
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      return ret;
   }
   @Override
   public void reconfigVm(String vmMoid, VirtualMachineConfigSpec reconfigSpec, VcTaskCompletionCallback vcTaskCb) {
      // A null spec is caught by ReconfigVmMethod's assertion. The task result is not requested.
      Assert.notNull(vmMoid, "The VM moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Configuring the vm " + vmMoid);
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(
            this, reconfigVm, new VcOperationContext(VcOperation.ReconfigVm, vmMor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }
   @Override
   public void reconfigReplicaForIT(String vmMoid, String newItUuid)
         throws CPVcSubsystemException, CPVcException {
      // Stores the new internal template uuid in the VM's extra config, then records it in the
      // cache. callVcMethod returns once the reconfigure task has been started, and that task is
      // not tracked, so the cache is updated without waiting for it to finish.
      Assert.notNull(vmMoid, "The VM moid should not be null");
      if (log.isDebugEnabled()) {
         log.debug("Configuring the replica VM " + vmMoid);
      }
      Map<ExtraConfigKey, String> xConfig = new HashMap<ExtraConfigKey, String>();
      xConfig.put(ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID, newItUuid);
      List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
      final VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      callVcMethod(reconfigVm, new VcOperationContext(VcOperation.ReconfigVm, vmMor));
      // add it_uuid into cache
      cm.updateItUuidForReplicaVm(vmMoid, newItUuid);
   }
   @Override
   public void upgradeVm(VirtualMachine vm, final String version, VcTaskCompletionCallback vcTaskCb) {
      // A null version is passed to upgradeVMTask as is, and the log describes it as the latest
      // version. The task result is not requested.
      Assert.notNull(vm, "The VM should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Upgrading the vm " + vm.getVmMoId() + " to " + ((version == null) ? "the latest" : version));
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vm.getVmMoId());
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().upgradeVMTask(vmMor, version);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperation.UpgradeVm, vmMor));
   }
   /**
    * Only the host is set in the relocate spec, and the move uses default priority, so the VM's
    * storage is not named in the request.
    */
   @Override
   public void relocateVm(String vmMoid, String hostMoid, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The vm moid should not be null");
      Assert.notNull(hostMoid, "The host moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Relocating the vm " + vmMoid + " to host " + hostMoid);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      final ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
      final VirtualMachineRelocateSpec relSpec = new VirtualMachineRelocateSpec();
      relSpec.setHost(hostMor);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().relocateVMTask(vmMor, relSpec, VirtualMachineMovePriority.DEFAULT_PRIORITY);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperation.RelocateVm, vmMor));
   }
   @Override
   public <T> T getSingleProperty(String moId, MoType type, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      // Validates the arguments, builds the moref from type and moid and delegates to the moref
      // overload.
      Assert.that(StringUtils.isNotEmpty(moId), "moid cannot be null.");
      Assert.notNull(type, "Object type cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");
      return this.getSingleProperty(type.getMoRef(moId), propName, clazz);
   }
   /**
    * Returns the moid of a reference-valued property, for example a VM's runtime.host gives the
    * host's moid.
    */
   @Override
   public String getMoRefProperty(String moId, MoType type, String propName)
         throws CPVcSubsystemException, CPVcException {
      return this.getSingleProperty(moId, type, propName, ManagedObjectReference.class).getValue();
   }
   /**
    * Requests one path and returns the first property of the first object. No object, or no
    * property, raises CPVcUnexpectedResultException, so a property that VC leaves out of the
    * result raises rather than returning null. That is why isVmFrozen and isParentVmTemplate catch
    * that exception and return false.
    */
   public <T> T getSingleProperty(ManagedObjectReference mor, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(mor, "moid cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting property " + propName + " for object with moid " + mor.getValue() + " and type "
               + mor.getType());
      }
      ObjectContent[] objs = this.getObjectProperties(mor, new String[] { propName });
      boolean hasResult = ArrayUtils.isNotEmpty(objs) && (objs[0].getPropSet() != null
            && objs[0].getPropSet().size() > 0);
      if (!hasResult) {
         throw new CPVcUnexpectedResultException(
               String.format("Error reading single property '%s' from managed object: %s", propName, mor.getValue()),
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }

      Object propertyValue = objs[0].getPropSet().get(0).getVal();
      // A null value is returned as null. A value of another type raises, for example asking for
      // String.class on a ManagedObjectReference property.
      if (propertyValue == null || clazz.isAssignableFrom(propertyValue.getClass())) {
         return clazz.cast(propertyValue);
      }
      throw new CPVcUnexpectedResultException(
            String.format("Type of property %s is %s which is not of expected type %s.", propName,
                  propertyValue.getClass(), clazz),
            this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
   }
   /**
    * Any managed entity works here because the moref is typed ManagedEntity; the parent walk in
    * getDatacenter(mor) does the work.
    */
   @Override
   public String getDatacenter(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "VM MoId cannot be null.");
      MoType startingType = MoType.MANAGED_ENTITY;
      ManagedObjectReference vmMoRef = startingType.getMoRef(vmMoId);
      return getDatacenter(vmMoRef);
   }
   @Override
   public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException {
      // Reload runs synchronously through callVcMethod, with retries and no task tracking.
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().reload(vmMor);
            return null;
         }
      }, new VcOperationContext(VcOperation.ReloadVm, vmMor));
   }
   /**
    * Re-enables the named methods on the entity under the same source key that
    * disableEntityMethods uses. The returned info is converted to an array and discarded.
    */
   @Override
   public void enableEntityMethods(String moId, String[] methods) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "EnableEntityMethods: moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Enabling methods on entity " + moId);
      }
      final ManagedObjectReference moRef = MoType.MANAGED_ENTITY.getMoRef(moId);
      final List<ManagedObjectReference> entities = Arrays.asList(new ManagedObjectReference[] { moRef });
      
      callVcMethod(new IVcMethodCall<Object>() {
               @Override
               public Object invoke() throws Exception {
                  getService().enableMethods(getAuthorizationManager(), entities, Arrays.asList(methods), "horizon.daas").toArray(new EntityDisabledMethodInfo[0]);
                  return null;
               }
            }, new VcOperationContext(VcOperation.EnableMethods, moRef));
   }
   /**
    * Each method gets reason id ClonePrepInternalVm and the same source key used by
    * enableEntityMethods, which lets that method undo the change. The final false is the API's
    * sessionScope argument.
    */
   @Override
   public void disableEntityMethods(String moId, String[] methods) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "DisableEntityMethods: moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Disabling methods on entity " + moId);
      }
      final ManagedObjectReference moRef = MoType.MANAGED_ENTITY.getMoRef(moId);
      DisabledMethodRequest[] methodObjs = new DisabledMethodRequest[methods.length];
      for (int i = 0; i < methods.length; i++) {
         methodObjs[i] = new DisabledMethodRequest();
         methodObjs[i].setMethod(methods[i]);
         methodObjs[i].setReasonId("ClonePrepInternalVm");
      }
      final ManagedObjectReference[] entities = { moRef };
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().disableMethods(getAuthorizationManager(), Arrays.asList(entities), Arrays.asList(methodObjs), "horizon.daas", false);
            return null;
         }
      }, new VcOperationContext(VcOperation.DisableMethods, moRef));
   }
   /**
    * Waits for the cache first because the new folder is added to it right after VC creates it,
    * keyed by the new moid with its name and parent.
    */
   @Override
   public String createFolder(String parentMoId, final String name)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(parentMoId != null);
      Assert.that(StringUtils.isNotEmpty(name));
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Creating the \"" + name + "\" folder under " + parentMoId);
      }
      final ManagedObjectReference parentMo = MoType.FOLDER.getMoRef(parentMoId);
      ManagedObjectReference mo = callVcMethod(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().createFolder(parentMo, name);
         }
      }, new VcOperationContext(VcOperation.CreateFolder, parentMo));
      // add folder into cache
      cm.addFolderToCache(mo.getValue(), name, parentMoId);
      return mo.getValue();
   }
   @Override
   public void moveIntoFolder(String folderMoId, String[] moIds, VcTaskCompletionCallback vcTaskCb) {
      // Every moid is treated as a generic ManagedEntity, and all are moved by one task whose
      // result is not requested.
      Assert.that(StringUtils.isNotEmpty(folderMoId), "Null or empty parameter: folderMoId");
      Assert.notNull(moIds, "Null parameter: moIds");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Move into folder " + folderMoId);
      }

      final ManagedObjectReference folderMoRef = MoType.FOLDER.getMoRef(folderMoId);
      final ManagedObjectReference[] entityMoRefs = new ManagedObjectReference[moIds.length];
      int i = 0;
      for (String moId : moIds) {
         entityMoRefs[i++] = MoType.MANAGED_ENTITY.getMoRef(moId);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().moveIntoFolderTask(folderMoRef, Arrays.asList(entityMoRefs));
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperation.MoveIntoFolder, folderMoRef));
   }
   /**
    * Looks for a direct child by name under the parent, which is typed as a Folder. A miss yields
    * a MOR with null value and type rather than null, so callers check its fields.
    */
   @Override
   public MOR findChild(String parentMoId, final String name) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(parentMoId));
      Assert.that(StringUtils.isNotEmpty(name));

      if (log.isDebugEnabled()) {
         log.debug("Looking for a child named " + name + " in " + parentMoId);
      }

      final ManagedObjectReference parentMo = MoType.FOLDER.getMoRef(parentMoId);
      ManagedObjectReference mo = callVcMethod(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().findChild(getSearchIndex(), parentMo, name);
         }
      }, new VcOperationContext(VcOperation.FindChild, parentMo));

      MOR mor;
      if (mo == null) {
         mor = new MOR(null, null);
      } else {
         mor = new MOR(mo.getValue(), mo.getType());
      }

      return mor;
   }
    /**
     * Splits the disk path into folder and file name and searches that folder for the file, asking
     * VmDiskFileQuery for controllerType. On success it resolves the controller class through
     * findControllerType. The callback receives a Class, or Error with
     * CPVcUnexpectedResultException when the file or type is not found.
     */
    @Override
    public 
    void getDiskControllerType(final String dsBrowserMoId,
                               final String diskPath,
                               final VcTaskCompletionCallback vcTaskCb) {

        Assert.that(StringUtils.isNotEmpty(dsBrowserMoId),
            "Invalid VM MoId.");
        Assert.that(StringUtils.isNotEmpty(diskPath), "Invalid disk path.");
        Assert.notNull(vcTaskCb, "Invalid VC task callback.");

        // Get parent folder path.
        final String diskFolder = VcUtil.getVirtualDiskDirectory(diskPath);

        // Get disk leaf.
        final String diskFileName = VcUtil.getVirtualDiskFile(diskPath);

        final ManagedObjectReference dsBrowserMor =
            MoType.DATASTORE_BROWSER.getMoRef(dsBrowserMoId);

        // Create disk file querying specification.
        final FileQueryFlags fileQuery = new FileQueryFlags();
        fileQuery.setFileType(true);
        fileQuery.setFileOwner(false);

        final HostDatastoreBrowserSearchSpec dsBrowserSearchSpec =
            new HostDatastoreBrowserSearchSpec();
        dsBrowserSearchSpec.setDetails(fileQuery);

        // Specify file type to query.
        VmDiskFileQuery diskQuery = new VmDiskFileQuery();
        diskQuery.setDetails(new VmDiskFileQueryFlags());
        diskQuery.getDetails().setControllerType(true);
        dsBrowserSearchSpec.getQuery().add(diskQuery);

        // Specify the file we are looking for.
        dsBrowserSearchSpec.getMatchPattern().add(
            diskFileName);

        callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke() throws Exception {
                return getService().searchDatastoreTask(dsBrowserMor,
                    diskFolder, dsBrowserSearchSpec);
            }
        }, new AbstractVcTaskCompletionCallback(vcTaskCb) {

            @Override
            public void invoke(VcTaskStatus status, Object result) {
                if (status == VcTaskStatus.Success) {
                    try {
                        vcTaskCb.invoke(status,
                            findControllerType(result, diskPath));
                    }
                    catch (CPVcUnexpectedResultException ex) {
                        vcTaskCb.invoke(VcTaskStatus.Error, ex);
                    }
                } else {

                    vcTaskCb.invoke(status, result);
                }
            }

            @Override
            public ProfileEntry getProfileEntry() {
                return vcTaskCb.getProfileEntry();
            }
            
            @Override
            public VcAction getAction() {
                return null;
            }
        }, true, // Specify that vc result is needed.
            new VcOperationContext(VcOperation.SearchDatastore, dsBrowserMor));
    }
    /**
     {@inheritDoc}
     */
    @Override
    public int getNumVirtualDisksOfSnapshot(final String vmMoId, final String snapshotMoId)
        throws CPVcSubsystemException, CPVcException {
        // Finds the snapshot's entry in the VM's layout.snapshot list by moid and counts its files
        // that VcUtil recognises as virtual disk files. Returns 0 when there are no snapshot
        // layouts or none matches. For example, if VcUtil accepts two of an entry's three files,
        // the count is 2.
        Assert.that(StringUtils.isNotEmpty(vmMoId));
        Assert.that(StringUtils.isNotEmpty(snapshotMoId));

        // Get the list of snapshot files.
        ArrayOfVirtualMachineFileLayoutSnapshotLayout snapshotsFilesArray = getSingleProperty(
            vmMoId, MoType.VIRTUAL_MACHINE, "layout.snapshot",
                ArrayOfVirtualMachineFileLayoutSnapshotLayout.class);

        VirtualMachineFileLayoutSnapshotLayout[] snapshotsFiles =
            snapshotsFilesArray
                .getVirtualMachineFileLayoutSnapshotLayout().toArray(
                    new VirtualMachineFileLayoutSnapshotLayout[0]);

        if (snapshotsFiles == null
            || snapshotsFiles.length == 0) {
            return 0;
        }

        VirtualMachineFileLayoutSnapshotLayout snapshotLayout =
            Util.findMatching(snapshotsFiles, snapshotMoId,
                new Util.Finder<VirtualMachineFileLayoutSnapshotLayout, String>() {
                    @Override
                    public boolean find(VirtualMachineFileLayoutSnapshotLayout snapshot,
                        String sMoId) {
                        return StringUtils.equals(snapshot.getKey().getValue(), sMoId);
                    }
                });

        if (snapshotLayout == null) {

            // No layout entry exists for this snapshot.
            return 0;
        }

        int count = 0;
        for (String fileName : snapshotLayout.getSnapshotFile()) {
            if (VcUtil.isVirtualDiskFile(fileName)) {
                ++count;
            }
        }
        return count;
    }
    /**
     {@inheritDoc}
     */
    @Override
    public int getSnapshotNicsCount(String snapshotMoId)
        throws CPVcSubsystemException, CPVcException {
        // Served from the cache's snapshot store, so the count is the cached NIC count for that
        // snapshot.
        CPSnapshot snap = getSnapshotByMoid(snapshotMoId);
        return snap.getNics();
    }
    private Class<?> findControllerType(
        Object result, String diskPath) throws CPVcUnexpectedResultException {

        // A result of any other type, an empty file list, or a first entry without a known
        // controller type all raise CPVcUnexpectedResultException. Only the first file entry is
        // examined; its controller type names the controller class, such as VirtualIDEController.
        HostDatastoreBrowserSearchResults searchResult = result instanceof HostDatastoreBrowserSearchResults ?
            (HostDatastoreBrowserSearchResults)result : null;
        if (searchResult == null) {
            throw new CPVcUnexpectedResultException(
                "Return value is not of valid type.",
                vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
        if (searchResult.getFile() == null || searchResult.getFile().isEmpty()) {
            throw new CPVcUnexpectedResultException(String.format(
                "File: %s could not be found", diskPath),
                vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
        VmDiskFileInfo diskFile =
            searchResult.getFile().get(0) instanceof VmDiskFileInfo ?
            (VmDiskFileInfo)searchResult.getFile().get(0) : null;

        if (diskFile == null || diskFile.getControllerType() == null) {

            // Controller Type is not present.
            throw new CPVcUnexpectedResultException(
                "ControllerType could not be determined.",
                vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
        try {
            // The name is resolved as a class in the same package as VirtualSCSIController. A name
            // with no matching class raises the same CPVcUnexpectedResultException as a missing
            // type.
            return Class.forName(VirtualSCSIController.class.getPackageName() + "." + diskFile.getControllerType());
        } catch (ClassNotFoundException e) {
            throw new CPVcUnexpectedResultException(
                "ControllerType could not be determined.",
                vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
    }
    /**
     {@inheritDoc}
     */
    @Override
    public String getVmFolder(final String datacenterMoId)
        throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        // Reads the datacenter's vmFolder reference and checks it really is a Folder before
        // returning its moid.
        Assert.that(StringUtils.isNotEmpty(datacenterMoId));

        ManagedObjectReference dcMo = MoType.DATACENTER.getMoRef(datacenterMoId);
        ManagedObjectReference folderMo =
            getSingleProperty(dcMo, "vmFolder", ManagedObjectReference.class);
        boolean isExpectedType =
            StringUtils.equals(folderMo.getType(), MoType.FOLDER.toString());
        if (!isExpectedType) {
            throw new CPVcUnexpectedResultException(
                "Unexpected type received.", vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        return folderMo.getValue();
    }
    /**
     * Called by VcExceptionHandler under padLock after a failed attempt, and only when the
     * connection has not changed. VcUtil.processVimException classifies the exception. Returning
     * normally (RetryOperationOnSameConnection or TryReconnect) lets the handler retry; every
     * other branch throws.
     */
    public void handleVimException(Exception e, VcOperationContext vcOperationContext)
            throws CPVcSubsystemException, CPVcException {

        switch (VcUtil.processVimException(e)) {
            case ThrowSimConnectionException:
                throw new CPVcConnectionException(
                    "Exception occurred when communicating with Vc.",
                        vimConfig.getServiceUrl(), vimConfig.getUsername(), e);
            case RetryOperationOnSameConnection:
                break;
            // Only exceptions carrying a MethodFault may take this branch. The message names the
            // exception class, the server URL and the fault text.
            case ThrowSimVcSubsystemException:
                Assert.that(VcUtil.getMethodFault(e) instanceof MethodFault,
                    "VcSubsystemException can be thrown only for Vc errors.");
                String msg = String.format(
                    "%s fault was thrown by the VC server: %s. Error: %s",
                    e.getClass().getName(), vimConfig.getServiceUrl(),
                        VcUtil.getMethodFaultMessage(e));
                throw VcUtil.toVcSubsystemException(
                    msg, VcUtil.getMethodFault(e), e, vcOperationContext);
            case ThrowSimVcInvalidCertificateException:
                // Thumbprint details come from this thread's CPCertContext. The finally clears it
                // after the exception is built, so a later call on the same thread cannot see
                // stale certificate data.
                CPCertContext certContext = CPCertContext.getThreadLocal();
                try {
                    throw new CPVcInvalidCertificateException(
                        "Invalid certificate.",
                            vimConfig.getServiceUrl(), vimConfig.getUsername(), e,
                            CPVcInvalidCertificateException.Reason.MismatchedThumbprint,
                            certContext.getHostname(),
                        vimConfig.getCertificateThumbprint(),
                        certContext.getServerCertificateTP(),
                        certContext.getCertificate(),
                        certContext.getThumbprintAlgorithm());
                } finally {
                    // Clean up thread-local cert information.
                    CPCertContext.removeThreadLocal();
                }
            case TryReconnect:
                // The connection is replaced here. The next attempt in the retry loop reads the
                // new connection through getConnection when it starts.
                disconnect();
                reconnect();
                break;
            case ThrowUnexpectedResultException:
                throw (CPVcUnexpectedResultException) e;
            case ThrowEncapsulatedRuntimeException:
                throw new CPRuntimeException(e);
            case ThrowRuntimeException:
                throw (CPRuntimeException) e;
            default:
                Assert.fail("Add code to handle this case.");
                break;
        }
    }
    /**
     * Walks from the resource pool to its owning compute resource and that resource's environment
     * browser, then asks for config options for the given hardware version. A null answer raises
     * CPVcUnexpectedResultException naming the pool and version.
     */
    @Override
    public VmConfigOptions queryConfigOption(final String resourcePoolMoId,
        final String version) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(resourcePoolMoId), "Invalid resourcePoolMoId");
        Assert.that(StringUtils.isNotEmpty(version), "Invalid VM version");
        final ManagedObjectReference domainOfResourcePool =
            getSingleProperty(resourcePoolMoId, MoType.RESOURCE_POOL, "owner", ManagedObjectReference.class);

        final ManagedObjectReference dstEnvBrowser = getSingleProperty(
            domainOfResourcePool, "environmentBrowser", ManagedObjectReference.class);

        VirtualMachineConfigOption dstCfgOptions =
            callVcMethod(new IVcMethodCall<VirtualMachineConfigOption>() {
                @Override
                public VirtualMachineConfigOption invoke() throws Exception {
                    return getService().queryConfigOption(dstEnvBrowser, version, null);
                }
            }, new VcOperationContext(VcOperation.QueryConfigOption, dstEnvBrowser));
        if (dstCfgOptions == null) {
            throw new CPVcUnexpectedResultException(
                String.format("Unable to query config options for resource: %s and version: %s",
                    resourcePoolMoId, version),
                vimConfig.getServiceUrl(), vimConfig.getUsername());
        }
        return new VmConfigOptions(version, resourcePoolMoId, dstCfgOptions);
    }
    /**
     * The filter spec and the conversion of results into the map both live in
     * VcType.PoolHostDatastoreMap. This method only runs the retrieval with retries.
     */
    @Override
    public VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(
        Collection<String> resourcePools)
        throws CPVcSubsystemException, CPVcException {
        Assert.that(resourcePools != null, "Bad argument to GetHostDatastoreMap");
        final PropertyFilterSpec spec =
            VcType.PoolHostDatastoreMap.getPropertyFilterSpec(resourcePools);
        final ObjectContent[] objs = callVcMethod(
            new IVcMethodCall<ObjectContent[]>() {
                @Override
                public ObjectContent[] invoke() throws Exception {
                    return retrieveProperties(Arrays.asList(spec));
                }
            }, new VcOperationContext(VcOperation.RetrieveProperties));
        return VcType.PoolHostDatastoreMap.constructPoolMap(objs, this);
    }
    /**
     * Runs a caller-built filter spec once through callVcMethod and returns its objects. The
     * result is an empty array when VC returns no objects.
     */
    public ObjectContent[] initializeCache(final PropertyFilterSpec spec) throws CPVcSubsystemException, CPVcException {
        Assert.notNull(spec, "Spec cannot be null");
        final ObjectContent[] objectContents =
            callVcMethod(new IVcMethodCall<ObjectContent[]>() {
                @Override
                public ObjectContent[] invoke() throws Exception {
                    return retrieveProperties(Arrays.asList(spec));
                }
            }, new VcOperationContext(VcOperation.RetrieveProperties));
        return objectContents;
    }
    /**
     * Interface for task result handling.
     */
    public interface ITaskResultHandler<T> {
        T handleTaskResult(Object result) throws Exception;
    }
    /**
     * Handling VC exceptions, retries and reconnection attempts.
     * @param <T>
     */
    public static class VcExceptionHandler<T> implements IVcMethodCall<T> {

        /**
         * The delegate to run, the subsystem that owns the connection, and the context used to
         * label faults and profiles. AsynchronousVcMethod reads vcOperationContext directly.
         */
        private final IVcMethodCall<T> vcMethod;
        private final VcSubsystem25 vcSubsystem;
        private final VcOperationContext vcOperationContext;

        /**
         * Construction itself asserts that the subsystem is not shutting down, so callVcMethod and
         * the asynchronous paths fail fast once shutdown has begun.
         */
        public VcExceptionHandler(VcSubsystem25 vcSubsystem, IVcMethodCall<T> vcMethod,
                VcOperationContext vcOperationContext) {

            Assert.notNull(vcMethod, "Vc method cannot be null.");
            Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
            Assert.that(!vcSubsystem.shutdownInitiated(),
                "Method called after shutdown was initiated.");
            this.vcSubsystem = vcSubsystem;
            this.vcMethod = vcMethod;
            this.vcOperationContext = vcOperationContext;
        }

        /**
         * Calls the actual VC operation. If a failure occurs, it decides
         * whether an operation should be retried or fail with an exception. If operation will be
         * retried it also handles all the necessary book keeping.
         * @return
         * @throws CPVcException
         * @throws CPVcSubsystemException
         */
        @Override
        public T invoke() throws CPVcException, CPVcSubsystemException {

            Assert.that(!vcSubsystem.shutdownInitiated(),
                "Method called after shutdown was initiated.");

            // numOfTries counts attempts, allowing up to six invocations before the sixth failure
            // is turned into an exception. Subsystem, connection, runtime and unexpected-result
            // exceptions are rethrown at once. A RequestCanceled fault is never retried.
            final int maxRetries = 5;
            int numOfTries = 0;
            while (numOfTries <= maxRetries) {
                numOfTries++;
                // The connection is captured before the attempt so that, on failure, it can be
                // compared with the connection current at handling time.
                VimClientConnection currentConnection = vcSubsystem.getConnection();
                try {
                    return vcMethod.invoke();
                } catch (CPVcSubsystemException
                    | CPVcConnectionException
                    | CPRuntimeException
                    | CPVcUnexpectedResultException ex) {

                    // Throw VC subsystem exceptions for processing upstream.
                    throw ex;
                } catch (Exception e) {
                    MethodFault fault = VcUtil.getMethodFault(e);
                    if (fault instanceof RequestCanceled) {
                        throw new CPVcSubsystemException(
                            "Fault occurred on the following VC call: "
                                + vcOperationContext.getOperation(),
                                    fault, e, vcOperationContext);
                    }
                    
                    // don't try to retry
                    if (numOfTries > maxRetries) {
                        if (log.isDebugEnabled()) {
                            log.debug("VC operation failed. The maximum number of retries "
                                + maxRetries + "is reached.", e);
                        }

                        // COVERAGE_IGNORE_BEGIN
                        // What happens if a VC exception is thrown
                        // previously and we still get here.
                        // There is no apparent way to decide
                        // what to do with a fault, so we just create
                        // a VC subsystem exception.
                        if (fault instanceof MethodFault) {
                            // Retries are exhausted: a VC fault becomes CPVcSubsystemException
                            // with the operation name, and anything else becomes a CPVcException
                            // naming the server.
                            throw new CPVcSubsystemException(
                            "Fault occurred on the following VC call: "
                                + vcOperationContext.getOperation(),
                                    fault, e, vcOperationContext);
                        }
                        // Other exeptions are retried above, before
                        // and after doing their maintenance.
                        // Therefore, if we get here, exceptions of
                        // unexpected type are caught and
                        // correct type exceptions are created.

                        VimClientConfig config = vcSubsystem.vimConfig;
                        throw new CPVcException(
                            "Exception occurred when communicating with VC: "
                                + config.getServiceUrl(),
                                    config.getServiceUrl(), config.getUsername(), e);
                        // COVERAGE_IGNORE_END
                    }
                    
                    log.error("Retry because VC operation failed with error: ", e);

                    // Under padLock only one thread handles a failure for a given connection. If
                    // another thread has already reconnected, this one skips handling and restarts
                    // its count from zero, getting a fresh set of attempts on the new connection.
                    synchronized (vcSubsystem.padLock) {

                        if (vcSubsystem.getConnection() == currentConnection) {
                            vcSubsystem.handleVimException(e, vcOperationContext);
                        } else {

                            // The connection has changed since this attempt
                            // started, so the retry count starts over.
                            numOfTries = 0;
                        }
                    }

                    // Back off between retries.
                    Util.waitBetweenRetries(numOfTries, 7);
                }
            }

            // Unreachable: each iteration either returns or throws once numOfTries exceeds
            // maxRetries.
            Assert.fail("Control should not reach here.");
            return null;
        }
    }
    /**
     * Begins an asynchronous VC call.
     */
    private static class AsynchronousVcMethod implements IVcMethodCall<ManagedObjectReference> {

        /**
         * isResultExpected tells the tracker whether to hand the task's result to the callback;
         * timeout is -1 when no tracking timeout applies.
         */
        private final boolean isResultExpected;
        private VcTaskCompletionCallback vcTaskCb;

        private final VcExceptionHandler<ManagedObjectReference> vcMethod;
        private final VcSubsystem25 vcSubsystem;
        private final long timeout;

        public AsynchronousVcMethod(VcSubsystem25 vcSubsystem,
                VcExceptionHandler<ManagedObjectReference> vcMethod,
                boolean isResultExpected,
                VcTaskCompletionCallback vcTaskCb) {

            this(vcSubsystem, vcMethod, isResultExpected, vcTaskCb, -1);
        }

        public AsynchronousVcMethod(VcSubsystem25 vcSubsystem,
                VcExceptionHandler<ManagedObjectReference> vcMethod,
                boolean isResultExpected,
                VcTaskCompletionCallback vcTaskCb,
                long timeout) {

            Assert.that(vcMethod != null, "Vc method cannot be null.");
            Assert.that(vcTaskCb != null, "Completion callback cannot be null.");
            Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
            this.vcSubsystem = vcSubsystem;

            this.vcMethod = vcMethod;
            this.isResultExpected = isResultExpected;

            this.vcTaskCb = vcTaskCb;

            this.timeout = timeout;
        }

        @Override
        public ManagedObjectReference invoke() {
            // Tags the caller's profile entry, then starts the VC operation; for WaitForPowerOffVm
            // it takes the VM moref from the context without calling VC. It checks the moref type
            // and registers it with the update tracker, which invokes vcTaskCb on completion. Task
            // morefs log the action or request id.
            VcOperation vcOp = vcMethod.vcOperationContext.getOperation();
            if (vcTaskCb != null &&
                VcConnectionFactory.getProfilingInfo().isEnable()) {
                ProfileEntry pe = vcTaskCb.getProfileEntry();
                if (pe != null) {
                    pe.addProfileDetail(
                        ProfileEntry.ProfileField.API_NAME, vcOp.getVcMethodName());
                    pe.addProfileDetail(
                        ProfileEntry.ProfileField.API_VARIANT, vcOp.name());
                    pe.goRun();
                }
            }
            ManagedObjectReference moRef = null;
            try {
                if (vcOp == VcOperation.WaitForPowerOffVm) {
                    moRef = vcMethod.vcOperationContext.getVcMor();
                } else {
                    moRef = vcMethod.invoke();
                }

                Assert.notNull(moRef, "moRef should not be null.");
                if (moRef.getType().equals(MoType.TASK.toString())) {
                    String requestId = RequestId.get();
                    if (vcTaskCb != null &&
                        vcTaskCb.getAction() != null) {
                        log.info("Long run Task MOID: {} started by Action={}",
                            moRef.getValue(), vcTaskCb.getAction().getLogString());
                    } else if (requestId != null){
                        log.info("Long run Task MOID: {} Request ID={}",
                            moRef.getValue(), requestId);
                    }
                } else if (moRef.getType().equals(MoType.VIRTUAL_MACHINE.toString())) {
                    Assert.that(timeout != -1, "Invalid timeout for vm tracking operation.");
                    log.info("Long run tracking operation for MOID: {} started by Action={}",
                        moRef.getValue(), vcTaskCb.getAction().getLogString());
                } else {
                    // Only Task and VirtualMachine morefs are accepted before registration.
                    Assert.fail("All asynchronous methods should set up task or vm moref.");
                }

                vcSubsystem.updateTracker.addVimTask(moRef, vcTaskCb,
                    isResultExpected, vcOp, false, null, timeout);
            } catch (CPVcException vcConnectionEx) {
                if (vcTaskCb != null) {
                    vcTaskCb.invoke(VcTaskStatus.Error, vcConnectionEx);
                }
            } catch (CPVcSubsystemException ex) {
                if (vcTaskCb != null) {
                    vcTaskCb.invoke(VcTaskStatus.Error, ex);
                }
            }
            return moRef;
        }
    }
    /**
     * Get properties common to a single object and return an array of property Name/Value pairs.
     * Note: Please do not use this API to get all the VC properties of an M.O.
     * Suppose you have a manged object like a VM, every once in a while you just want to fetch a few properties.
     *
     * @param managedObject
     * @param properties
     * @return array of property Name/Value pairs
     * @throws CPVcException
     * @throws CPVcSubsystemException
     */
    private ObjectContent[] getObjectProperties(final ManagedObjectReference managedObject, String[] properties)
        throws CPVcSubsystemException, CPVcException {

        // Builds one PropertySpec for the object's own type with the requested paths and one
        // ObjectSpec with no traversal, so only that object is read.
        Assert.notNull(managedObject, "Object MORef should not be null.");
        Assert.notNullOrEmpty(properties, "No property to get value for.");

        if (log.isDebugEnabled()) {
            log.debug("Fetching " + properties.length +
                " properties for moid=" + managedObject.getValue());
            if (log.isTraceEnabled()) {
                for (String property : properties) {
                    log.trace("Getting property " + property +
                        " of object moid " + managedObject.getValue());
                }
            }
        }

        final PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().addAll(Arrays.asList(new PropertySpec()));
        spec.getPropSet().get(0).setAll(false);
        spec.getPropSet().get(0).setType(managedObject.getType());
        spec.getPropSet().get(0).getPathSet().addAll(Arrays.asList(properties));

        spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
        spec.getObjectSet().get(0).setObj(managedObject);
        spec.getObjectSet().get(0).setSkip(false);

        final ObjectContent[] ocarr = callVcMethod(new IVcMethodCall<ObjectContent[]>() {
            @Override
            public ObjectContent[] invoke() throws Exception {
                return retrieveProperties(Arrays.asList(spec));
            }
        }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties, managedObject));
        return ocarr;
    }
  /**
   * This method is used to retrieve any type of property of any given vCenter
   * entity type.
   * 
   * @param moids
   *          Entity MoIds
   * @param moType
   *          Entity Type
   * @param properties
   *          Array of property names which needs to retrieved from vCenter for
   *          given manage object.
   * @param missing
   *          Whether missing objects are reported in the results.
   * @return Array of ObjectContent (ObjectContent contains moref of entity and
   *         PropertySet containing properties and their values)
   * @throws CPVcSubsystemException
   *           VcSubsystem Exception wrapper over fault thrown by vCenter.
   * @throws CPVcException
   *           General Vc Error if fault does not contain any fault message
   *           thrown by vCenter.
   */
  private ObjectContent[] getObjectProperties(Set<String> moids, final MoType moType, final String[] properties,
          boolean missing)
    throws CPVcSubsystemException, CPVcException {

    // One shared PropertySpec is reused across one PropertyFilterSpec per moid, so N moids send N
    // filter specs in a single retrieveProperties call.
    Assert.notNullOrEmpty(moids, "Object moids should not be null or empty.");
    Assert.notNullOrEmpty(properties, "No property to get value for.");
    // Create property spec
    final PropertySpec pSpec = new PropertySpec();
    pSpec.setAll(false);
    pSpec.setType(moType.toString());
    pSpec.getPathSet().addAll(Arrays.asList(properties));

    final List<PropertyFilterSpec> specs = new ArrayList<PropertyFilterSpec>();
    for (String moid : moids) {
      PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(Arrays.asList(pSpec));
      spec.getObjectSet().addAll(Arrays.asList(new ObjectSpec()));
      spec.getObjectSet().get(0).setObj(moType.getMoRef(moid));
      spec.getObjectSet().get(0).setSkip(false);
      spec.setReportMissingObjectsInResults(missing);
      specs.add(spec);
    }

    return callVcMethod(new IVcMethodCall<ObjectContent[]>() {
      @Override
      public ObjectContent[] invoke() throws Exception {
        return retrieveProperties(specs);
      }
    }, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties));
  }
  /**
   * This call used to retrieve properties on vc entity. If any missing
   * property carries a NotAuthenticated fault, a MethodFaultFaultMsg is thrown.
   * 
   * @param specs
   * @return Results in the form of ObjectContent[]. For each object spec there
   *         will be one ObjectContent
   * @throws Exception
   *           VimService API throws many checked exceptions.
   */
  private ObjectContent[] retrieveProperties(final List<PropertyFilterSpec> specs)
    throws Exception {

    // Uses the connection's property collector; a null response becomes an empty array. Missing
    // properties are scanned so that a NotAuthenticated fault, which appears per property rather
    // than failing the call, is rethrown as MethodFaultFaultMsg. VcExceptionHandler can then
    // classify it like any other VC fault.
    Assert.that( (specs != null), "Invalid property filter spec.");
    List<ObjectContent> objs = null;
    objs = getService().retrieveProperties(getPropCol(), specs);

    if (objs == null) {
      return new ObjectContent[0];
    }
    for (ObjectContent obj : objs) {
      if (obj.getMissingSet() == null) {
        continue;
      }
      // Iterate all missing property and look for any special fault which needs to throw new exception.
      for (MissingProperty missingProperty : obj.getMissingSet()) {
        NotAuthenticated vcFault = missingProperty.getFault().getFault() instanceof NotAuthenticated ? (NotAuthenticated) missingProperty
          .getFault().getFault() : null;
        if (vcFault != null) {
          throw new MethodFaultFaultMsg("MethodFault found.", vcFault);
        }
      }
    }
    return objs.toArray( new ObjectContent[0]);
  }
  /**
   * This wrapper call will create a clone of the vm in the given folder.
   */
  private static class CreateCloneMethod implements IVcMethodCall<ManagedObjectReference> {
    /**
     * Immutable inputs captured at construction so invoke can be repeated by VcExceptionHandler's
     * retries with the same values.
     */
    private final String vmName;
    private final ManagedObjectReference vmMoRef;
    private final ManagedObjectReference folderMoRef;
    private final ManagedObjectReference datastoreMoRef;
    private final ManagedObjectReference resourcePoolMoRef;
    private final boolean isSparse;
    private final VcSubsystem25 vcSubsystem;

    public CreateCloneMethod(final VcSubsystem25 vcSubsystem, final String vmName, final ManagedObjectReference vmMoRef,
                             final ManagedObjectReference folderMoRef, final ManagedObjectReference datastoreMoRef,
                             final ManagedObjectReference resourcePoolMoRef, final boolean isSparse) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (StringUtils.isNotEmpty(vmName)), "New vm name cannot be null.");
      Assert.that( (vmMoRef != null), "Master vm moid cannot be null.");
      Assert.that( (folderMoRef != null), "Destination folder moid cannot be null.");
      this.vcSubsystem = vcSubsystem;
      this.vmName = vmName;
      this.vmMoRef = vmMoRef;
      this.folderMoRef = folderMoRef;
      this.datastoreMoRef = datastoreMoRef;
      this.resourcePoolMoRef = resourcePoolMoRef;
      this.isSparse = isSparse;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // Setup relocation spec
      VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();

      // The sparse transform is set only when asked. The datastore and pool are passed as given,
      // and may be null.
      if (this.isSparse) {
        relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
      }
      relocateSpec.setDatastore(this.datastoreMoRef);
      relocateSpec.setPool(this.resourcePoolMoRef);

      // The clone is never powered on, is not marked as a template and gets no customization.
      VirtualMachineCloneSpec spec = new VirtualMachineCloneSpec();
      spec.setCustomization(null);
      spec.setPowerOn(false);
      spec.setTemplate(false);
      spec.setLocation(relocateSpec);

      // Create Clone of the virtual machine
      return vcSubsystem.getService().cloneVMTask(vmMoRef, folderMoRef, vmName, spec);
    }
  }
  /**
   * Wraps createSnapshotTask so createSnapshot can route it through the exception handler and
   * tracker.
   */
  private static class CreateSnapshotMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference vmMoRef;
    private final String snapshotName;
    private final String description;
    private final VcSubsystem25 vcSubsystem;
    private final boolean includeMemory;

    public CreateSnapshotMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef, final String snapshotName,
                                final String description, final boolean includeMemory) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (StringUtils.isNotEmpty(snapshotName)), "Snapshot name cannot be null.");
      Assert.that( (vmMoRef != null), "Vm moid cannot be null.");
      Assert.that( (StringUtils.isNotEmpty(description)), "Snapshot description cannot be null.");
      this.vcSubsystem = vcSubsystem;
      this.snapshotName = snapshotName;
      this.vmMoRef = vmMoRef;
      this.description = description;
      this.includeMemory = includeMemory;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // The final false is the quiesce argument, so the guest file system is not quiesced for the
      // snapshot.
      return vcSubsystem.getService().createSnapshotTask(vmMoRef, snapshotName, description, includeMemory, false);
    }
  }
  /**
   * Add disks to a VM.
   */
  private static class AddDisksMethod implements IVcMethodCall<ManagedObjectReference> {
    /**
     * The VirtualDisk array is kept as given; invoke writes the chosen controller key and unit
     * number back into each element.
     */
    private final ManagedObjectReference vmMoRef;
    private final VirtualDisk[] vDisks;
    private final VcSubsystem25 vcSubsystem;

    public AddDisksMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef, final VirtualDisk[] disks) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.notNull(vmMoRef, "Vm moid cannot be null.");
      Assert.that( (disks != null) && (disks.length > 0), "Invalid disks array passed.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
      this.vDisks = disks;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {

      // Reads the VM's current devices to choose a controller: the controller of the first
      // existing virtual disk, or else the first device assignable to VirtualSCSIController. Each
      // disk then gets a persistent FlatVer2 backing (thin when sparse), a temporary negative key
      // -1, -2 and so on, and the next free unit number on that controller. All disks are added in
      // one reconfigure task.
      VirtualMachineConfigInfo config = vcSubsystem.getSingleProperty(vmMoRef, "config",
        VirtualMachineConfigInfo.class);
      final List<VirtualDevice> devices = config.getHardware().getDevice();
      Assert.that( (devices != null) && (devices.size() > 0),
        "Unable to get list of devices for vm " + vmMoRef.getValue());

      int controllerKey = getFirstDiskControllerKey(devices);
      if (controllerKey == -1) {
        controllerKey = getControllerKey(VirtualSCSIController.class, devices);
      }
      Assert.that( (controllerKey >= 0), "Could not locate a controller to add disk");
      List<VirtualDeviceConfigSpec> spec = new ArrayList<VirtualDeviceConfigSpec>();
      int unitNumber = -1;
      for (int idx = 0; idx < vDisks.length; idx++) {
        final VirtualDisk disk = vDisks[idx];

        final VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setDiskMode("persistent");
        if (disk.getIsSparseSpecified() && disk.getIsSparse()) {
          backing.setThinProvisioned(true);
        }
        backing.setFileName(disk.getFullDiskPath());

        final com.vmware.vim25hic.VirtualDisk dev = new com.vmware.vim25hic.VirtualDisk();
        dev.setBacking(backing);
        // new devices get temporary negative keys
        dev.setKey(-(idx + 1));
        dev.setControllerKey(controllerKey);
        disk.setControllerKey(controllerKey);
        // The previous disk's unit number is passed as the lower bound, so two new disks never
        // share a unit even though the device list read from VC does not include them yet.
        unitNumber = getFirstAvailableUnitNumber(devices, controllerKey, unitNumber);
        disk.setUnitNumber(unitNumber);
        dev.setUnitNumber(unitNumber);
        // Existing disks are attached with capacity 0; new ones get getDiskSize() multiplied by
        // 1024, so a size of 20 becomes 20480 KB.
        dev.setCapacityInKB(disk.getAlreadyExists() ? 0L : disk.getDiskSize() * 1024L);
        dev.setDeviceInfo(new Description());
        dev.getDeviceInfo().setLabel(disk.getDiskLabel());
        dev.getDeviceInfo().setSummary(disk.getDiskSummary());

        final VirtualDeviceConfigSpec vdCfgSpec = new VirtualDeviceConfigSpec();
        vdCfgSpec.setDevice(dev);
        vdCfgSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
        vdCfgSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        spec.add(vdCfgSpec);
      }

      final VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
      vmSpec.getDeviceChange().addAll(spec);

      return vcSubsystem.getService().reconfigVMTask(vmMoRef, vmSpec);
    }

    /**
     * Returns -1 when the VM has no virtual disk, which sends AddDisksMethod to its
     * controller-type fallback.
     */
    private static int getFirstDiskControllerKey(List<VirtualDevice> devices) {
      int key = -1;
      for (VirtualDevice dev : devices) {
        if (dev instanceof com.vmware.vim25hic.VirtualDisk) {
          key = dev.getControllerKey();
          break;
        }
      }
      return key;
    }

    /**
     * Returns the key of the first device whose class is the given type or a subclass of it; -1
     * when none matches.
     */
    private static <T> int getControllerKey(final Class<T> controllerType, final List<VirtualDevice> devices) {
      int key = -1;
      for (VirtualDevice dev : devices) {
        if (controllerType.isAssignableFrom(dev.getClass())) {
          key = dev.getKey();
          break;
        }
      }
      return key;
    }

    /**
     * Collects startingAfter plus every unit number above it on the controller, sorts them, and
     * returns one past the first number that is followed by a gap, or one past the largest.
     * Example: startingAfter -1 with units 0, 1 and 3 gives [-1, 0, 1, 3], and the gap between 1
     * and 3 yields 2. With startingAfter 2 and the same units, [2, 3] yields 4.
     */
    private static int getFirstAvailableUnitNumber(final List<VirtualDevice> devices, final int controllerKey,
                                                   final int startingAfter) {
      List<Integer> usedUnitNumbers = new ArrayList<Integer>();
      usedUnitNumbers.add(startingAfter);
      for (VirtualDevice device : devices) {
        if ( (device.getControllerKey() == controllerKey) && (device.getUnitNumber() > startingAfter)) {
          usedUnitNumbers.add(device.getUnitNumber());
        }
      }

      Collections.sort(usedUnitNumbers);

      for (int i = 1; i < usedUnitNumbers.size(); i++) {
        if ( (usedUnitNumbers.get(i) - usedUnitNumbers.get(i - 1)) > 1) {
          return usedUnitNumbers.get(i - 1) + 1;
        }
      }
      return usedUnitNumbers.get(usedUnitNumbers.size() - 1) + 1;
    }
  }
  /**
   * Remove disks from a vm.
   *
   */
  private static class RemoveDiskMethod implements IVcMethodCall<ManagedObjectReference> {
    private final ManagedObjectReference vmMoRef;
    private final Collection<Integer> diskKeys;
    private final VcSubsystem25 vcSubsystem;
    private final boolean destroyDisk;

    public RemoveDiskMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef,
                            final Collection<Integer> diskKeys, boolean destroyDisk) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (vmMoRef != null), "Vm moid cannot be null.");
      Assert.that( (diskKeys != null) && !diskKeys.isEmpty(), "Invalid disk key specified.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
      this.diskKeys = diskKeys;
      this.destroyDisk = destroyDisk;
    }

    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // Looks up each key in the VM's current devices and removes all of them in one reconfigure
      // task. DESTROY is added only when destroyDisk is set, so otherwise the disk files stay on
      // the datastore. An unknown key fails the assertion, and a VM with no devices raises
      // CPInvalidParameterException.
      final List<VirtualDeviceConfigSpec> specs = new ArrayList<VirtualDeviceConfigSpec>();
      VirtualMachineConfigInfo config = vcSubsystem.getSingleProperty(vmMoRef, "config",
        VirtualMachineConfigInfo.class);
      List<VirtualDevice> devices = config.getHardware().getDevice();
      if ( (devices == null) || devices.isEmpty()) {
        throw new CPInvalidParameterException("Vm " + vmMoRef + " has no disk.", "vmMoRef",
          CPInvalidParameterException.Reason.NullOrEmpty);
      } else {
        int idx = 0;
        for (Integer key : diskKeys) {
          VirtualDevice dev = null;
          for (VirtualDevice device : devices) { // search for the disk to be detached
            if (device.getKey() == key) {
              dev = device;
              break;
            }
          }
          Assert.notNull(dev, "Vm " + vmMoRef + " doesn't have device with key " + key);
          VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
          spec.setDevice(dev);
          if (destroyDisk) {
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
          }
          spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
          specs.add(spec);
        }

        VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
        vmSpec.getDeviceChange().addAll(specs);
        return vcSubsystem.getService().reconfigVMTask(vmMoRef, vmSpec);
      }
    }
  }
  /**
   * get vm virtual file layout
   *
   */
  private static class GetVmFileLayoutMethod implements IVcMethodCall<VcType.VmFileLayout> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference vmMoRef;

    public GetVmFileLayoutMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMoRef) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (vmMoRef != null), "Vm moid cannot be null.");

      this.vcSubsystem = vcSubsystem;
      this.vmMoRef = vmMoRef;
    }

    @Override
    public VcType.VmFileLayout invoke()
      throws CPVcSubsystemException, CPVcException {
      // Returns an empty layout with no config files and no disks when the property is null.
      // Otherwise it copies each disk's key and file list and the config files into VcType
      // objects.
      List<VcType.DiskLayout> disks = new ArrayList<VcType.DiskLayout>();
      String[] configFiles = new String[0];
      VcType.VmFileLayout ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));

      VirtualMachineFileLayout layout = vcSubsystem.getSingleProperty(vmMoRef, "layout", VirtualMachineFileLayout.class);
      if (layout != null) {
        if ( (layout.getDisk() != null) && (layout.getDisk().size() > 0)) {
          for (VirtualMachineFileLayoutDiskLayout disk : layout.getDisk()) {
            disks.add(new VcType.DiskLayout(disk.getKey(), disk.getDiskFile().toArray(new String[0])));
          }
        }
        if ( (layout.getConfigFile() != null) && (layout.getConfigFile().size() > 0)) {
          configFiles = layout.getConfigFile().toArray(new String[0]);
        }
        ret = new VcType.VmFileLayout(configFiles, disks.toArray(new VcType.DiskLayout[0]));
      }
      return ret;
    }
  }
  /**
   * Generic reconfigure delegate shared by reconfigVm, reconfigReplicaForIT and their callers; the
   * spec is passed to VC unchanged.
   */
  private static class ReconfigVmMethod implements IVcMethodCall<ManagedObjectReference> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference vmMor;
    private final VirtualMachineConfigSpec configSpec;

    public ReconfigVmMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference vmMor,
                            final VirtualMachineConfigSpec configSpec) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (vmMor != null), "Mor of vm to reconfigVM cannot be null.");
      Assert.that( (configSpec != null), "Invalid config spec for reconfigVM");
      this.vcSubsystem = vcSubsystem;
      this.configSpec = configSpec;
      this.vmMor = vmMor;
    }

    /**
     * reconfiguring the virtual machine for updating the VM parameter settings
     */
    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      return vcSubsystem.getService().reconfigVMTask(vmMor, this.configSpec);
    }
  }
  /**
   * Register a virtual machine in vCenter
   *
   * @param folderMor
   *          The folder where to register the VM.
   * @param vmName
   *          The name of the VM to register.
   * @param resourcePoolMor
   *          The resource pool where to register the VM.
   * @param dsPath
   *          The datastore path of the VM to register.
   * @param hostMor
   *          The host where to register the VM.
   */
  private static class RegisterVmMethod implements IVcMethodCall<ManagedObjectReference> {
    private final VcSubsystem25 vcSubsystem;
    private final ManagedObjectReference folderMor;
    private final String vmName;
    private final ManagedObjectReference resourcePoolMor;
    private final String dsPath;
    private final ManagedObjectReference hostMor;

    public RegisterVmMethod(final VcSubsystem25 vcSubsystem, final ManagedObjectReference folderMor,
                            final String vmName, final String dsPath, final ManagedObjectReference resourcePoolMor,
                            final ManagedObjectReference hostMoRef) {
      Assert.that( (vcSubsystem != null), "VcSubsystem cannot be null.");
      Assert.that( (folderMor != null), "The folder where to register the VM should be specified.");
      Assert.that( (StringUtils.isNotEmpty(vmName)), "The vmName argument should not be null.");
      Assert.that( (StringUtils.isNotEmpty(dsPath)), "The datastore path for the linked clone should be specified.");
      Assert.that( (resourcePoolMor != null), "The resourcePoolMoId argument should not be null.");

      this.vcSubsystem = vcSubsystem;
      this.vmName = vmName;
      this.folderMor = folderMor;
      this.resourcePoolMor = resourcePoolMor;
      this.dsPath = dsPath;
      this.hostMor = hostMoRef;
    }

    /**
     * register the VM
     */
    @Override
    public ManagedObjectReference invoke()
      throws Exception {
      // asTemplate is false, so the VM is registered as a regular VM in the given pool, on hostMor
      // when one is set.
      return vcSubsystem.getService().registerVMTask(folderMor, dsPath, vmName, false, resourcePoolMor, hostMor);
    }
  }
    // Reconfigures a VM so that its extra config holds the given machine.id value.
    private static class SetMachineDotIdMethod implements IVcMethodCall<ManagedObjectReference> {
        private final VcSubsystem25 vcSubsystem;
        private final ManagedObjectReference vmMor;
        private final String value;

        public SetMachineDotIdMethod(
                VcSubsystem25 vcSubsystem,
                String value,
                ManagedObjectReference vmMor) {
            Assert.that(vcSubsystem != null, "VcSubsystem cannot be null.");
            Assert.that(vmMor != null, "The MoId of the VM should not be null.");
            Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");
            this.vcSubsystem = vcSubsystem;
            this.vmMor = vmMor;
            this.value = value;
        }

        @Override
        public ManagedObjectReference invoke() throws Exception {
            // Only extra config is set in the spec, so the reconfigure changes just the machine.id
            // entry.
            OptionValue machineDoIdOption = new OptionValue();
            machineDoIdOption.setValue(value);
            machineDoIdOption.setKey("machine.id");

            VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
            spec.getExtraConfig().add(machineDoIdOption);
            return vcSubsystem.getService().reconfigVMTask(vmMor, spec);
        }
    }
    @Override
    public String toString() {
        return String
                .format("VC URL: " + vimConfig.getServiceUrl() + ", Username: " + vimConfig.getUsername());
    }
    /**
     * Walks up through parent references from the given entity, skipping the entity itself, and
     * asks only for the name of Datacenter objects. The first Datacenter in the results gives the
     * moid, so a VM in a folder under datacenter-2 returns "datacenter-2". No result, or no
     * Datacenter among the results, raises CPVcUnexpectedResultException.
     */
    public String getDatacenter(final ManagedObjectReference mor)
            throws CPVcSubsystemException, CPVcException {
        Assert.notNull(mor, "Null parameter: mor");
        Assert.that(StringUtils.isNotEmpty(mor.getType()), "Null or empty parameter: mor.type");
        Assert.that(StringUtils.isNotEmpty(mor.getValue()), "Null or empty parameter: mor.value");

        String datacenterMoId = "";

        if (log.isDebugEnabled()) {
            log.debug("Getting datacenter for " + mor.getType() + " with MoId "
                    + mor.getValue());
        }

        MoType desiredMoType = MoType.DATACENTER;
        String TRAVERSE_PARENT = "traverseParent";

        // This will specify what property we want to retrieve.
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setAll(false); // we only want the "name" field
        propertySpec.getPathSet().add(desiredMoType.getNameProperty());
        propertySpec.setType(MoType.DATACENTER.toString()); // the name field belongs to Datacenter

        // Identify the dependency to search.
        SelectionSpec recurseSpec = new SelectionSpec();
        recurseSpec.setName(TRAVERSE_PARENT);

        TraversalSpec managedEntityToParent = new TraversalSpec();
        managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
        // Retrieve the parent object of the ManagedEntity
        managedEntityToParent.setPath("parent");
        managedEntityToParent.setSkip(false);
        managedEntityToParent.getSelectSet().add(recurseSpec); // define the selection rules
        managedEntityToParent.setName(TRAVERSE_PARENT);

        final ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(mor); // This is the starting object
        objectSpec.setSkip(true);
        objectSpec.getSelectSet().add(managedEntityToParent);

        final PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.getPropSet().add(propertySpec);
        spec.getObjectSet().add(objectSpec);

        ObjectContent[] filteredObjects = callVcMethod(
                new IVcMethodCall<ObjectContent[]>() {
                    @Override
                    public ObjectContent[] invoke() throws Exception {
                        return retrieveProperties(Arrays.asList(spec));
                    }
                },
                new VcOperationContext(
                        VcOperationContext.VcOperation.RetrieveProperties, mor));

        String errorMsg = String.format(
                "Unable to find datacenter for %s with MoId %s.", mor.getType(),
                mor.getValue());

        if (filteredObjects == null || filteredObjects.length == 0) {
            throw new CPVcUnexpectedResultException(errorMsg,
                    vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        for (final ObjectContent filteredObj : filteredObjects) {
            final ManagedObjectReference obj = filteredObj.getObj();
            if (StringUtils.equals(obj.getType(), desiredMoType.toString())) {
                datacenterMoId = obj.getValue();
                break;
            }
        }

        if (StringUtils.isEmpty(datacenterMoId)) {
            throw new CPVcUnexpectedResultException(errorMsg,
                    vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        return datacenterMoId;
    }
    public String handleSearchDsGetDcMoId(
            String datastoreMoId,
            ManagedObjectReference task) throws CPVcSubsystemException,
            CPVcException {

        // Reads the search task's info.entity and returns its moid; handleSearchDatastoreResult
        // uses it as the datacenter of every file it reports.
        ManagedObjectReference datacenter = getSingleProperty(
                task,
                "info.entity",
                ManagedObjectReference.class);
        return datacenter.getValue();
    }
    /**
     * Builds a DatastoreFile for each entry, with the datacenter taken from the task's entity and
     * a Directory or File type depending on FolderFileInfo. A null file list gives an empty list.
     * The callback is invoked only with Success here; errors are thrown to the caller, which
     * reports them.
     */
    private void handleSearchDatastoreResult(
            String datastorePath,
            ManagedObjectReference task,
            Object result,
            VcTaskCompletionCallback vcTaskCb) throws CPVcSubsystemException,
            CPVcException {
        Assert.that(result instanceof HostDatastoreBrowserSearchResults,
                "Return value is not of valid type.");

        HostDatastoreBrowserSearchResults searchResult =
                (HostDatastoreBrowserSearchResults) result;
        List<VcType.DatastoreFile> fileList = new ArrayList<VcType.DatastoreFile>();
        if (searchResult.getFile() != null) {
            VcType.Datastore datastore = new VcType.Datastore(searchResult.getDatastore()
                    .getValue(), this);
            String dcMoId = handleSearchDsGetDcMoId(datastore.getMoId(), task);
            for (FileInfo fileInfo : searchResult.getFile()) {
                // The path is the folder, then "/", then the entry's path, so "[ds1] vms" and
                // "a.vmdk" give "[ds1] vms/a.vmdk".
                String fileName = String.format("%s%S%s", datastorePath, "/", fileInfo.getPath());
                VcType.FileType fileType =
                        (fileInfo instanceof FolderFileInfo) ? VcType.FileType.Directory
                                : VcType.FileType.File;
                fileList.add(new VcType.DatastoreFile(dcMoId, datastore, fileName,
                        fileType));
            }
        }

        vcTaskCb.invoke(VcTaskStatus.Success, fileList);
    }
    @Override
    @Deprecated
    public void createClone(
            final String vmName,
            final String vmMoId,
            final String snapshotMoId,
            final String folderMoId,
            final String datastoreMoId,
            final String resourcePoolMoId,
            final String hostMoId,
            final boolean isSparse,
            final VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            final VcTaskCompletionCallback vcTaskCb) {
        // Validates the inputs; the snapshot is required because isTemplateBasedFC is false. It
        // builds a relocate spec without disk locators and starts the clone from the snapshot. A
        // CPVcException while starting is only logged.
        createCloneVerifyInputParameters(
                vmName,
                vmMoId,
                snapshotMoId,
                folderMoId,
                datastoreMoId,
                resourcePoolMoId,
                hostMoId,
                isSparse,
                vcTaskCb,
                false);

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        final ManagedObjectReference dsMoRef;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        } else {
            dsMoRef = null;
        }
        final ManagedObjectReference resourcePoolMoRef;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        } else {
            resourcePoolMoRef = null;
        }
        final ManagedObjectReference hostMoRef;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        } else {
            hostMoRef = null;
        }

        final VirtualMachineRelocateSpec relocateSpec =
                constructVmRelocateSpecWithNoDiskLocator(
                        resourcePoolMoRef,
                        hostMoRef,
                        dsMoRef,
                        isSparse,
                        diskMoveOptions);

        try {
            createCloneInvokeVcCloneTask(
                    relocateSpec,
                    null,
                    snapshotMoId,
                    vmMor,
                    folderMor,
                    vmName,
                    vcTaskCb,
                    null,
                    false);
        } catch (CPVcException e) {
            log.error("Create clone failed: " + e.getMessage());
        }
    }
    /**
     * Throws CPInternalErrorException for an empty name, VM moid or folder moid, or a null
     * callback. The snapshot is required only for snapshot-based clones, since
     * createCloneInvokeVcCloneTask sets no snapshot for template-based ones.
     */
    protected void createCloneVerifyInputParameters(
            String vmName,
            String vmMoId,
            String snapshotMoId,
            String folderMoId,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            boolean isThinProvisioned,
            VcTaskCompletionCallback vcTaskCb,
            boolean isTemplateBasedFC) {
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException(
                    "Unexpected vm name value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected vm mo-id value for CreateClone: empty");
        }
        if (!isTemplateBasedFC && StringUtils.isEmpty(snapshotMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected snapshot mo-id value for CreateClone: empty");
        }
        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected folder mo-id value for CreateClone: empty");
        }
        if (vcTaskCb == null) {
            throw new CPInternalErrorException(
                    "Unexpected callback value for CreateClone: null");
        }

        log.debug("Creating clone with vm name " +
                vmName + " from vm " + vmMoId + "and snapshot " + snapshotMoId +
                " in folder " + folderMoId + " and thinProvisioned " +
                isThinProvisioned);
        log.debug("Clone will be created in datastore " +
                ((StringUtils.isEmpty(datastoreMoId)) ? "(unset)" : datastoreMoId) +
                ", resourcePool " +
                ((StringUtils.isEmpty(resourcePoolMoId)) ? "(unset)" : resourcePoolMoId) +
                ", host " + ((StringUtils.isEmpty(hostMoId)) ? "(unset)" : hostMoId));
    }
    /**
     * diskMoveOptions must not be null; its toString becomes the move type for the whole VM,
     * applied by VC to every disk.
     */
    protected VirtualMachineRelocateSpec constructVmRelocateSpecWithNoDiskLocator(
            ManagedObjectReference resourcePoolMoRef,
            ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef,
            boolean isSparse,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions) {
        // Set up the relocation spec object.
        // destination can be on a different host, resource pool and/or
        // datastore.
        VirtualMachineRelocateSpec relocateSpec =
                new VirtualMachineRelocateSpec();
        assignVmRelocateSpecCommonProperties(
                relocateSpec,
                resourcePoolMoRef,
                hostMoRef,
                datastoreMoRef);

        // Use the sparse disk format when requested.
        if (isSparse == true) {
            relocateSpec.setTransform(VirtualMachineRelocateTransformation.SPARSE);
        }

        relocateSpec.setDiskMoveType(diskMoveOptions.toString());

        return relocateSpec;
    }
    /**
     * Shared by both relocate-spec builders so pool, host and datastore are set the same way; null
     * values are set as null.
     */
    protected void assignVmRelocateSpecCommonProperties(
            VirtualMachineRelocateSpec relocateSpec,
            ManagedObjectReference resourcePoolMoRef,
            ManagedObjectReference hostMoRef,
            ManagedObjectReference datastoreMoRef) {
        relocateSpec.setPool(resourcePoolMoRef);
        relocateSpec.setHost(hostMoRef);
        relocateSpec.setDatastore(datastoreMoRef);
    }
    /**
     * Assembles the clone spec: never powered on, not a template, with optional customization and
     * config overrides. It decides whether the operation is labelled full or linked, attaches the
     * snapshot for snapshot-based clones, and starts cloneVMTask asynchronously with the result
     * expected.
     */
    protected void createCloneInvokeVcCloneTask(
            final VirtualMachineRelocateSpec relocateSpec,
            final VirtualMachineConfigSpec configSpec,
            String snapshotMoId,
            final ManagedObjectReference vmMor,
            final ManagedObjectReference folderMor,
            final String vmName,
            final VcTaskCompletionCallback vcTaskCb,
            final CustomizationSpec customizationSpec,
            final boolean isTemplateBasedFC) throws CPVcException {
        final VirtualMachineCloneSpec spec =
                new VirtualMachineCloneSpec();
        spec.setCustomization(customizationSpec);
        spec.setPowerOn(false);
        spec.setTemplate(false);
        spec.setLocation(relocateSpec);
        // The following call will able to override some settings
        spec.setConfig(configSpec);

        // A full clone is reported when the first disk locator disallows sharing.
        boolean isFullClone = false;

        VirtualMachineRelocateSpecDiskLocator[] diskLocator = relocateSpec
                .getDisk()
                .toArray(new VirtualMachineRelocateSpecDiskLocator[0]);

        if (diskLocator != null && diskLocator.length > 0) {
            // Only the first locator is inspected. With no locators, as from
            // constructVmRelocateSpecWithNoDiskLocator, the operation is labelled CloneLinkedVm.
            isFullClone = VirtualDisk.RelocateDiskMoveOptions.
                    moveAllDiskBackingsAndDisallowSharing.name()
                    .equals(diskLocator[0].getDiskMoveType());
        }

        if (!isTemplateBasedFC) {
            spec.setSnapshot(MoType.SNAPSHOT.getMoRef(snapshotMoId));
        }

        callVcMethodAsync(
                new IVcMethodCall<ManagedObjectReference>() {
                    @Override
                    public ManagedObjectReference invoke() throws Exception {
                        return getService()
                                .cloneVMTask(
                                        vmMor,
                                        folderMor,
                                        vmName,
                                        spec);
                    }
                },
                vcTaskCb,
                true,
                new VcOperationContext(
                        isFullClone ? VcOperationContext.VcOperation.CloneFullVm
                                : VcOperationContext.VcOperation.CloneLinkedVm,
                        vmMor));
    }
    @Override
    @Deprecated
    public void createClone50(
            String vmName,
            String vmMoId,
            String snapshotMoId,
            String folderMoId,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            boolean isSparse,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat deltaDiskFormat,
            int grainSizeKb,
            VcTaskCompletionCallback vcTaskCb) {
    }
    @Override
    public void createClone55(
            String vmName,
            String vmMoId,
            String snapshotMoId,
            String folderMoId,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            boolean isThinProvisioned,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat deltaDiskFormat,
            int grainSizeKb,
            String configProfileId,
            String diskProfileId,
            List<OptionValue> extraConfigs,
            Integer orideNumCpu,
            Integer orideRamInMB,
            Integer orideCoresPerSocket,
            VcTaskCompletionCallback vcTaskCb,
            List<VirtualDeviceConfigSpec> deviceSpecs,
            String customizationSpecName,
            boolean isTemplateBasedFC) throws CPVcSubsystemException,
            CPVcException {
        // Validates and converts moids, then builds per-disk locators from the source snapshot, or
        // from the VM for template-based clones. It applies storage profiles, optional hardware
        // and extra-config overrides, device changes and an optional customization spec, and
        // starts the clone through createCloneInvokeVcCloneTask.
        createCloneVerifyInputParameters(
                vmName,
                vmMoId,
                snapshotMoId,
                folderMoId,
                datastoreMoId,
                resourcePoolMoId,
                hostMoId,
                isThinProvisioned,
                vcTaskCb,
                isTemplateBasedFC);

        log.debug("CreateClone55: profile id for vm config files: " +
                configProfileId + ", vm disks: " + diskProfileId);

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
        final ManagedObjectReference dsMoRef;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        } else {
            dsMoRef = null;
        }
        final ManagedObjectReference resourcePoolMoRef;
        if (!StringUtils.isEmpty(resourcePoolMoId)) {
            resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);
        } else {
            resourcePoolMoRef = null;
        }
        final ManagedObjectReference hostMoRef;
        if (!StringUtils.isEmpty(hostMoId)) {
            hostMoRef = MoType.HOST.getMoRef(hostMoId);
        } else {
            hostMoRef = null;
        }

        List<VirtualMachineProfileSpec> configProfileSpecs =
                VcUtil.constructProfileSpecs(configProfileId);

        List<VirtualMachineProfileSpec> diskProfileSpecs =
                VcUtil.constructProfileSpecs(diskProfileId);

        final VirtualMachineRelocateSpec relocateSpec =
                constructVmRelocateSpecWithDiskLocator(
                        vmName,
                        vmMoId,
                        resourcePoolMoRef,
                        hostMoRef,
                        dsMoRef,
                        snapshotMoId,
                        isThinProvisioned,
                        diskMoveOptions,
                        deltaDiskFormat,
                        grainSizeKb,
                        isTemplateBasedFC);

        // Config file profiles go on the spec, disk profiles on each disk locator.
        relocateSpec.getProfile().addAll(configProfileSpecs);

        // Each locator's profile list is cleared and refilled, so the same disk profile applies to
        // every disk.
        for (VirtualMachineRelocateSpecDiskLocator diskLocator : relocateSpec
                .getDisk()) {
            diskLocator.getProfile().clear();
            diskLocator.getProfile().addAll(diskProfileSpecs);
        }

        final VirtualMachineConfigSpec configSpec;
        // A config spec is built only when a CPU, RAM or extra-config override is given, so a
        // cores-per-socket override on its own is not applied. Values of zero or below are
        // ignored, so orideNumCpu 0 leaves the source's CPU count.
        if (orideNumCpu != null || orideRamInMB != null || (extraConfigs != null && !extraConfigs.isEmpty())) {
            configSpec = new VirtualMachineConfigSpec();

            if (extraConfigs != null && !extraConfigs.isEmpty()) {
                configSpec.getExtraConfig().addAll(extraConfigs);
            }

            if (orideNumCpu != null && orideNumCpu > 0) {
                configSpec.setNumCPUs(orideNumCpu);
                if (log.isDebugEnabled()) {
                    log.debug("Number of vCPU on the clone will be: "
                            + orideNumCpu);
                }
            }

            if (orideCoresPerSocket != null && orideCoresPerSocket> 0) {
                configSpec.setNumCoresPerSocket(orideCoresPerSocket);
                if (log.isDebugEnabled()) {
                    log.debug("Number of cores per socket on the clone will be: "
                            + orideCoresPerSocket);
                }
            }

            if (orideRamInMB != null && orideRamInMB > 0) {
                configSpec.setMemoryMB(orideRamInMB.longValue());
                if (log.isDebugEnabled()) {
                    log.debug("Memory in MB on the clone will be: "
                            + orideRamInMB);
                }
            }

            // print clone and replica uuid if available
            if(log.isTraceEnabled() && !configSpec.getExtraConfig().isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("The cloneUUID values are");
                for(OptionValue ov : configSpec.getExtraConfig()) {
                    if (ov.getKey() == VcConstants.ExtraConfigKey.CP_CLONE_UUID.toString() ||
                            ov.getKey() == VcConstants.ExtraConfigKey.CP_REPLICA_UUID.toString() ) {
                        buffer.append(", ");
                        buffer.append(ov.getKey());
                        buffer.append("=");
                        buffer.append(ov.getValue());
                    }
                }
                log.trace(buffer.toString());
            }
        } else {
            configSpec = null;
        }

        if (!CollectionUtils.isEmpty(deviceSpecs)) {
            relocateSpec.getDeviceChange().addAll(deviceSpecs);
        }

        // A blank name skips customization. A name that cannot be read aborts with CPVcException
        // before any task starts, carrying the underlying message when there is one.
        CustomizationSpec customizationSpec = null;
        if (StringUtils.isNotBlank(customizationSpecName)) {
            String errMsg = null;
            try {
                customizationSpec = getVMCustomizationSpec(customizationSpecName);
            } catch (Exception e) {
                errMsg = "Unable to read customization spec for sysprep: "
                        + e.getMessage();
            }
            if (customizationSpec == null) {
                if (errMsg  == null) {
                    errMsg = "Unable to read customization spec for sysprep";
                }
                log.error(errMsg);
                throw new CPVcException(errMsg,
                        vimConfig.getServiceUrl(),
                        vimConfig.getUsername());
            }
        }

        createCloneInvokeVcCloneTask(
                relocateSpec,
                configSpec,
                snapshotMoId,
                vmMor,
                folderMor,
                vmName,
                vcTaskCb,
                customizationSpec,
                isTemplateBasedFC);
    }
   /**
    * Reads the device list from the snapshot, or from the VM for template-based clones. It builds
    * one locator per source disk with the target datastore, the disk key, the move type and a new
    * persistent FlatVer2 backing pointing at the source disk's file. A source with no disks, or a
    * disk without a file backing, raises CPVcUnexpectedResultException and no clone starts.
    */
   protected VirtualMachineRelocateSpec constructVmRelocateSpecWithDiskLocator(String vmName,
                                                                              String vmMoId,
                                                                              ManagedObjectReference resourcePoolMoRef,
                                                                              ManagedObjectReference hostMoRef,
                                                                              ManagedObjectReference dsMoRef,
                                                                              String snapshotMoId,
                                                                              boolean isThinProvisioned,
                                                                              VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                                                                              VirtualDisk.DeltaDiskFormat deltaDiskFormat,
                                                                              int grainSizeKb,
                                                                              boolean isTemplateBasedFC)
         throws CPVcSubsystemException, CPVcException {
      VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
      assignVmRelocateSpecCommonProperties(
            relocateSpec, resourcePoolMoRef, hostMoRef, dsMoRef);

      // Get the source disks to pick up the path
      MoType moType = isTemplateBasedFC ? MoType.VIRTUAL_MACHINE : MoType.SNAPSHOT;
      String moId = isTemplateBasedFC ? vmMoId : snapshotMoId;

      com.vmware.vim25hic.ArrayOfVirtualDevice parentDevicesArray = getSingleProperty(moId, moType,
            "config.hardware.device", com.vmware.vim25hic.ArrayOfVirtualDevice.class);

      List<com.vmware.vim25hic.VirtualDevice> parentDevices = parentDevicesArray.getVirtualDevice();
      List<com.vmware.vim25hic.VirtualDisk> parentVcDisks = VirtualMachine.getVcDisks(parentDevices);

      if (parentVcDisks.size() > 0) {
         // Prepare relocate spec with disk locators and set disk backing
         List<VirtualMachineRelocateSpecDiskLocator> relocSpecDiskLocators = new ArrayList<>();
         for (com.vmware.vim25hic.VirtualDisk vcDisk : parentVcDisks) {
            VirtualMachineRelocateSpecDiskLocator diskLocator = new VirtualMachineRelocateSpecDiskLocator();
            diskLocator.setDatastore(dsMoRef);
            diskLocator.setDiskId(vcDisk.getKey());
            diskLocator.setDiskMoveType(diskMoveOptions.toString());

            VirtualDiskFlatVer2BackingInfo diskLocatorBacking = new VirtualDiskFlatVer2BackingInfo();
            diskLocatorBacking.setDiskMode("persistent");
            if (isThinProvisioned) {
               diskLocatorBacking.setThinProvisioned(true);
            }

            // Set linked clone spec
            if (deltaDiskFormat == null) {
               log.info("Creating a full clone: " + vmName);
            } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.nativeFormat) {
               diskLocatorBacking.setDeltaDiskFormat("nativeFormat");
               log.info("Creating a native linked clone: " + vmName);
            } else if (deltaDiskFormat == VirtualDisk.DeltaDiskFormat.seSparseFormat) {
               diskLocatorBacking.setDeltaDiskFormat("seSparseFormat");
               diskLocatorBacking.setDeltaGrainSize(grainSizeKb);
               log.info("Creating a sesparse linked clone: " + vmName +
                        "  with grain size: " + grainSizeKb);
            } else {
               diskLocatorBacking.setDeltaDiskFormat("redoLogFormat");
               log.info("Creating a redo log linked clone:" + vmName);
            }

            // Set the backing file name. Throw an exception if the backing is not of the expected type.
            VirtualDeviceFileBackingInfo backingInfo = vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo ?
                  (VirtualDeviceFileBackingInfo)vcDisk.getBacking() :
                  null;
            if (backingInfo != null) {
               diskLocatorBacking.setFileName(backingInfo.getFileName());
            } else {
               log.warn("Invalid VirtualDeviceBacking type: " + vcDisk.getBacking().getClass() +
                        " for a parent vm " + vmMoId + " and the disk key: " +
                        vcDisk.getKey() + ". The clone operation is aborted.");
               throw new CPVcUnexpectedResultException(
                     "Unexpected VirtualDeviceBacking type encountered.", getServiceUrl(), getServiceUsername());
            }
            diskLocator.setDiskBackingInfo(diskLocatorBacking);

            relocSpecDiskLocators.add(diskLocator);
         }
         relocateSpec.getDisk().addAll(relocSpecDiskLocators);

      } else {
         log.warn("Missing parent vm disks for vm: " + vmMoId);
         throw new CPVcUnexpectedResultException("Missing parent vm disks.", getServiceUrl(), getServiceUsername());
      }
      return relocateSpec;
   }
   @Override
   public CPSnapshot getSnapshotByMoid(String snapshotMoId)
         throws CPVcSubsystemException, CPVcException {
      // Served from the cache's snapshot store after the cache is ready; VC is not queried.
      Assert.notNull(snapshotMoId, "Invalid snapshot MOId");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting snapshot object for moid " + snapshotMoId);
      }
      return cm.getSSStore().getSnapshot(snapshotMoId);
   }
   @Override
   public List<SnapshotTree> getSnapshotsByVmMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
      // The VM is looked up in the cache by moid and its cached snapshot trees are returned.
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");
      ensureCacheInitialized();
      log.debug("Getting snapshot(s) object for vm: {}", vmMoid);
      return cm.getVmStore().getVirtualMachineByMoid(vmMoid).getVmSnapshots();
   }
   @Override
   public List<SnapshotTree> getSnapshotsByVmUuid(String vmUuid) throws CPVcSubsystemException, CPVcException {
      // Same as the moid variant, but the VM is looked up by instance UUID.
      Assert.that(StringUtils.isNotEmpty(vmUuid), "Vm moid cannot be null.");
      ensureCacheInitialized();
      log.debug("Getting snapshot(s) object for vm: {}", vmUuid);
      return cm.getVmStore().getVirtualMachineByInstanceUUID(vmUuid).getVmSnapshots();
   }
   @Override
   public com.vmware.vim25hic.VirtualDisk[] getVMDisks(String vmMoId)
         throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {

      // Reads the live device list from VC rather than the cache and keeps only the disks, using
      // VirtualMachineHelper.
      Assert.notNull(vmMoId, "Invalid snapshot MO Id");

      com.vmware.vim25hic.ArrayOfVirtualDevice devicesArray = getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE,
            "config.hardware.device", com.vmware.vim25hic.ArrayOfVirtualDevice.class);
      List<com.vmware.vim25hic.VirtualDevice> devices = devicesArray.getVirtualDevice();

      return VirtualMachineHelper.getVcDisks(devices.toArray(new com.vmware.vim25hic.VirtualDevice[0]));
   }
   @Override
   public VirtualDevice[] getAllDisksForVm(String vmMoid)
         throws CPVcSubsystemException, CPVcException, CPVirtualDiskException {

      // Only VirtualDisk devices with a FlatVer2 backing are kept, so disks with other backing
      // types are excluded. A missing config or hardware section gives an empty array.
      Assert.notNull(vmMoid, "Invalid VM moid");

      List<VirtualDevice> disks = new ArrayList<>();
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);

      VirtualMachineConfigInfo config = getSingleProperty(vmMor, "config", VirtualMachineConfigInfo.class);
      List<VirtualDevice> devices = new ArrayList<>();
      if (config != null && config.getHardware() != null) {
         devices = config.getHardware().getDevice();
      }

      // Iterate over all VM disks, identify only VMDKs and add them to the list
      for (VirtualDevice device : devices) {
         if (device instanceof com.vmware.vim25hic.VirtualDisk) {
            VirtualDeviceBackingInfo diskBacking = device.getBacking();

            if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
               disks.add(device);
            }
         }
      }

      return disks.toArray(new VirtualDevice[disks.size()]);
   }
   @Override
   public VirtualDevice getDiskFromVm(String vmMoid, String name) {
      // Returns null when the VM has no disks or the lookup fails, the matching disk when found,
      // and an empty VirtualDevice when no name matches, so callers must tell these three cases
      // apart.
      VirtualDevice disk = new VirtualDevice();
      try {
         // Get a list of all disks for the VM
         VirtualDevice[] devicesArr = getAllDisksForVm(vmMoid);
         if (devicesArr == null || devicesArr.length == 0) {
            log.debug("No virtual disks were found for VM {}", vmMoid);
            return null;
         }

         // Iterate over all disks and compare its name with the desired name.
         // If name is equal, return that disk - this call will return once the
         // desired disk is found, otherwise an empty VirtualDevice is returned
         for (VirtualDevice device : devicesArr) {
            VirtualDeviceBackingInfo diskBacking = device.getBacking();

            if (diskBacking instanceof VirtualDiskFlatVer2BackingInfo) {
               String diskPath = ((VirtualDiskFlatVer2BackingInfo) diskBacking).getFileName();
               // The name is the text after the last "/", so "[ds1] vm1/vm1_1.vmdk" gives
               // "vm1_1.vmdk"; a path without "/" is compared whole.
               String diskName = diskPath.substring(diskPath.lastIndexOf("/") + 1);

               if (name.equals(diskName)) {
                  log.debug("Found disk {} on VM {}", diskName, vmMoid);
                  disk = device;
                  return disk;
               }
            }
         }

         return disk;
      } catch (CPVcSubsystemException | CPVcException | CPVirtualDiskException e) {
         log.debug("Failed to retrieve disks for VM with moid {}", vmMoid);
         return null;
      }
   }
   @Override
   public CustomizationSpec getVMCustomizationSpec(String specName) throws CPVcException {
      // Fetches the named item from the customization spec manager and returns its spec. Any
      // failure becomes CPVcException naming the spec. The call is not run through callVcMethod,
      // so there are no retries.
      CustomizationSpec spec = null;
      Assert.notNull(specName, "VM Customization Spec name should not be null");
      try {
         ManagedObjectReference custSpecMgr = getCustManager();
         CustomizationSpecItem specItem = getService().getCustomizationSpec(custSpecMgr, specName);
         spec = specItem.getSpec();

      } catch (Exception e) {
         log.error("Failed to read customization spec", e.getMessage());
         throw new CPVcException("Failed to read customization spec " + specName,
                                   vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      return spec;
   }
   @Override
   public List<CustomizationSpecInfo> getCustomizationSpecInfo() throws CPVcSubsystemException, CPVcException {
      // Reads the info property of the customization spec manager, listing every stored spec.
      ManagedObjectReference custSpecMgr = getCustManager();
      ArrayOfCustomizationSpecInfo custSpecInfoArr = getSingleProperty(custSpecMgr,
            "info", ArrayOfCustomizationSpecInfo.class);
      return custSpecInfoArr.getCustomizationSpecInfo();
   }
   @Override
   public void customizeVm(String vmMoid, final CustomizationSpec spec, VcTaskCompletionCallback vcTaskCb) {
      // The task result is expected, so the callback receives what the customize task returns.
      Assert.notNull(vmMoid, "The vm moid should not be null");
      Assert.notNull(spec, "VM Customization Spec should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke()
               throws Exception {
            return getService().customizeVMTask(vmMor, spec);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CustomizeVm, vmMor));
   }
   @Override
   public void enableCbrcOnVm(String vmMoId, final boolean recompute, VcTaskCompletionCallback vcTaskCb)
         throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException {

      // Builds one CBRC device spec per virtual disk of the cached VM and starts either a
      // recompute task or a configure-digest task. A VM with no disks raises. The cached device
      // list, not live VC state, decides which disks are included.
      if (StringUtils.isEmpty(vmMoId)) {
         throw new CPInternalErrorException(
               "Unexpected vmMoId value for EnableCbrcOnVm: empty");
      }

      CPVirtualMachine vm = getVirtualMachineByMoid(vmMoId);
      com.vmware.vim25hic.VirtualDisk[] vmVcDisks = VirtualMachineHelper.getVcDisks(vm.getDevices(null));
      if (vmVcDisks.length > 0) {
         final List<CbrcDeviceSpec> cbrcDeviceSpecs = new ArrayList<>();
         for (com.vmware.vim25hic.VirtualDisk vcDisk : vmVcDisks) {
            CbrcDeviceSpec deviceSpec = new CbrcDeviceSpec();
            deviceSpec.setDeviceKey(vcDisk.getKey());
            ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
            deviceSpec.setVm(vmMor);
            cbrcDeviceSpecs.add(deviceSpec);
         }
         callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
            @Override
            public ManagedObjectReference invoke()
                  throws Exception {
               if (recompute) {
                  return getService()
                        .recomputeDigestTask(getCbrcManager(), cbrcDeviceSpecs, true);
               } else {
                  return getService()
                        .configureDigestTask(getCbrcManager(), cbrcDeviceSpecs, true, false, false);
               }
            }
         }, vcTaskCb, true,
                           new VcOperationContext(VcOperationContext.VcOperation.ConfigureDigest, getCbrcManager()));
      } else {
         log.warn("EnableCbrcOnVm: missing parent vm disks for vm: " + vmMoId);
         throw new CPVcUnexpectedResultException("Enabling CBRC on vm with empty disks.", getServiceUrl(),
                                                   getServiceUsername());
      }
   }
   @Override
   public List<CbrcDigestInfoResult> queryDigestInfo(List<CbrcDeviceSpec> cbrcDeviceSpecs)
         throws CPVcConnectionException, CPInternalErrorException, RuntimeFaultFaultMsg {
      // Direct call without callVcMethod, so faults reach the caller unretried.
      return getService().queryDigestInfo(getCbrcManager(), cbrcDeviceSpecs);
   }
   @Override
   public void createForkClone(String vmName,
                               String vmMoId,
                               String folderMoId,
                               String datastoreMoId,
                               String rpMoid,
                               List<OptionValue> extraConfigs,
                               final VcConstants.VMForkChildType childType,
                               VcTaskCompletionCallback vcTaskCb,
                               List<VirtualDeviceConfigSpec> devices) {
      // Validates the name, moids and callback. It builds a create-child spec, persistent only for
      // PERSISTENT children, with the extra config parameters and a relocate spec for folder,
      // datastore and pool, then starts createForkChildTask asynchronously. extraConfigs must not
      // be null since it is added unconditionally.
      if (StringUtils.isEmpty(vmName)) {
         throw new CPInternalErrorException(
               "Unexpected vm name value for createForkClone: empty");
      } else if (StringUtils.isEmpty(vmMoId)) {
         throw new CPInternalErrorException(
               "Unexpected vm mo-id value for createForkClone: empty");
      } else if (StringUtils.isEmpty(folderMoId)) {
         throw new CPInternalErrorException(
               "Unexpected folder mo-id value for createForkClone: empty");
      } else if (vcTaskCb == null) {
         throw new CPInternalErrorException(
               "Unexpected callback value for createForkClone: null");
      }

      if (log.isDebugEnabled()) {
         log.debug("CreateForkClone: source vm moid: " + vmMoId + ", child vm name: " + vmName);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);
      ManagedObjectReference dsMoRef = null;
      if (!StringUtils.isEmpty(datastoreMoId)) {
         dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
      }
      ManagedObjectReference rpMoRef = null;
      if (!StringUtils.isEmpty(rpMoid)) {
         rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
      }

      final VirtualMachineCreateChildSpec createChildSpec = new VirtualMachineCreateChildSpec();
      createChildSpec.setPersistent(childType == VcConstants.VMForkChildType.PERSISTENT);
      createChildSpec.getConfigParams().addAll(extraConfigs);

      final VirtualMachineRelocateSpec relocateSpec;
      relocateSpec = new VirtualMachineRelocateSpec();
      relocateSpec.setFolder(folderMor);
      relocateSpec.setDatastore(dsMoRef);
      relocateSpec.setPool(rpMoRef);

      // Apply the given device changes to the child
      if (!CollectionUtils.isEmpty(devices)) {
         // The relocate spec is new, so the clear leaves exactly the given device changes.
         relocateSpec.getDeviceChange().clear();
         relocateSpec.getDeviceChange().addAll(devices);
      }
      createChildSpec.setLocation(relocateSpec);

      if (log.isDebugEnabled()) {
         log.debug("Perf:SviCreateForkChildAction.Start; vmName=" + vmName);
      }

      // Create a fork clone
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke()
               throws Exception {
            return getService().createForkChildTask(vmMor, vmName, createChildSpec);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
   }
   @Override
   public boolean isParentVmTemplate(String vmMoId)
         throws CPVcSubsystemException, CPVcException {
      // Reads runtime.quiescedForkParent. When VC leaves that property out, getSingleProperty
      // raises CPVcUnexpectedResultException and the VM is treated as not a parent template.
      if (StringUtils.isEmpty(vmMoId)) {
         throw new CPInternalErrorException(
               "Unexpected vm mo-id value for isParentVmTemplate: empty");
      }

      if (log.isDebugEnabled()) {
         log.debug("Checking parent vm template for vm " + vmMoId);
      }

      try {
         return getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, "runtime.quiescedForkParent",
               Boolean.class).booleanValue();
      } catch (CPVcUnexpectedResultException ex) {
         if (log.isDebugEnabled()) {
            log.debug(ex.getMessage() + ". Returning false");
         }
      }

      return false;
   }
   @Override
   public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
      // Served from the cache's VM store rather than VC, so the result reflects the cache's last
      // update.
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for vm " + vmMoid);
      }
      return cm.getVmStore().getVirtualMachineByMoid(vmMoid);
   }
   @Override
   public List<CPOpaqueNetwork> getAllOpaqueNetworks()
         throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      // Copies the store's collection into a new list on each call.
      return cm.getOpaqueNetworkStore().getAllOpaqueNetworks().stream().collect( Collectors.toList());
   }
   @Override
   public CPOpaqueNetwork getOpaqueNetworkByMoid(String onMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(onMoid), "opaque network moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting opaque network object for onMoid " + onMoid);
      }
      return cm.getOpaqueNetworkStore().getOpaqueNetwork(onMoid);
   }
   @Override
   public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(networkId), "opaque network id cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting opaque network object for networkId " + networkId);
      }
      return cm.getOpaqueNetworkStore().getOpaqueNetworkByNetworkId(networkId);
   }
   @Override
   public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(cloneUUID), "Vm cloneUUID cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for cloneUUID " + cloneUUID);
      }
      return cm.getVmStore().getVirtualMachineByCloneUUID(cloneUUID);
   }
   @Override
   public CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceUUID) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(instanceUUID), "Vm instanceUUID cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting virtual machine object for instanceUUID " + instanceUUID);
      }
      return cm.getVmStore().getVirtualMachineByInstanceUUID(instanceUUID);
   }
   @Override
   public List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid) {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting all virtual machine object in the folder " + folderMoid);
      }
      return cm.getVmStore().getAllVirtualMachinesByFolder(folderMoid);
   }
   /**
   * {@inheritDoc}
   */
   @Override
   public List<CPVirtualMachine> getAllVirtualMachinesForFolders(List<CPFolder> folders) {
      // folders must be non-empty. Names are joined with ", " for the debug log, so folders A, B
      // and C give "A, B, C".
      Assert.that(!folders.isEmpty(), "Folder(s) cannot be null.");
      ensureCacheInitialized();

      String folderNames = "";
      for (int i = 0; i < folders.size() - 1; i++) {
         folderNames += folders.get(i).getName() + ", ";
      }

      folderNames += folders.get(folders.size() - 1).getName();
      log.debug("Getting all virtual machine object(s) for folders: {}", folderNames);
      return this.cm.getVmStore().getAllVirtualMachinesForFolders(folders);
   }
   @Override
   public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid,
                                                                    InternalVmType type,
                                                                    String cloneprepUuid)
      throws CPVcSubsystemException, CPVcException {
      // The VM store filters by folder, internal VM type and client id; this method only waits for
      // the cache and logs.
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting matching virtual machine object in the folder=" + folderMoid + " for type=" + type
                   + " and cloneprep client id=" + cloneprepUuid);
      }

      return this.cm.getVmStore().getMatchingInternalVirtualMachines(folderMoid, type, cloneprepUuid);
   }
   @Override
   public CPFolder getFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder " + folderMoid);
      }

      return this.cm.getFStore().getFolder(folderMoid);
   }
   @Override
   public CPFolder refreshAndGetFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
      // Unlike getFolderByMoid, asks the folder store to refresh the entry before returning it.
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder " + folderMoid);
      }

      return this.cm.getFStore().refreshAndGetFolder(folderMoid);

   }
   @Override
   public List<CPFolder> getAllFolders() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting all folder object for VC {}", getServiceUrl());
      }

      return this.cm.getFStore().getAllFolders();
   }
   @Override
   public List<CPFolder> getFoldersInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dcMoid), "Datacenter moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting all folder object for datacenter " + dcMoid);
      }
      return this.cm.getFStore().getFoldersInDatacenter(dcMoid);
   }
   @Override
   public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder name " + name);
      }

      return this.cm.getFStore().getAllFoldersByName(name);
   }
   @Override
   public CPFolder getFolderForRPByName(String name, String rpMoid) throws CPVcSubsystemException, CPVcException {
      // Finds the resource pool's datacenter in the cache and looks up the named folder within
      // that datacenter.
      Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
      Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder name " + name + " and resourcePool " + rpMoid);
      }

      CPResourcePool rpCO = this.cm.getRpStore().getResourcePool(rpMoid);
      return this.cm.getFStore().getFolderForDCByName(name, rpCO.getDataCenterMoid());
   }
   @Override
   public List<CPFolder> getFolderForAllDCs(String folderName) throws CPVcSubsystemException, CPVcException {
      // One lookup per cached datacenter; whatever the store returns for a datacenter is added, so
      // the list has one entry per datacenter.
      Assert.that(StringUtils.isNotEmpty(folderName), "Folder name cannot be null.");
      ensureCacheInitialized();

      List<CPDatacenter> dcs = this.cm.getDcStore().getAllDatacenters();
      log.debug("Getting folder object for folder name {} and Datacenters: {}", folderName, dcs.toString());

      List<CPFolder> folders = new ArrayList<CPFolder>();
      for (CPDatacenter dc : dcs) {
         folders.add(this.cm.getFStore().getFolderForDCByName(folderName, dc.getMoid()));
      }

      return folders;
   }
   @Override
   public String getRootFolderForVMC(String vmMoid) throws CPVcSubsystemException, CPVcException {
      // Obtain vmManagedObjectReference (ObjectSpec.Obj).
      final ManagedObjectReference vmMor = MoType.MANAGED_ENTITY.getMoRef(vmMoid);

      if (log.isDebugEnabled()) {
         log.debug("Getting root folder for " + vmMor.getType() + " with MoId " + vmMor.getValue());
      }

      // Collect the name of every Folder reached by following ManagedEntity.parent upwards from the VM.

      MoType desiredMoType = MoType.FOLDER;
      String TRAVERSE_PARENT = "traverseParent";
      // Property Spec.
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(false);
      propertySpec.getPathSet().add(desiredMoType.getNameProperty());
      propertySpec.setType(MoType.FOLDER.toString());

      // Selection Spec.
      SelectionSpec recurseSpec = new SelectionSpec();
      recurseSpec.setName(TRAVERSE_PARENT);

      // Traversal Spec.
      TraversalSpec managedEntityToParent = new TraversalSpec();
      managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
      managedEntityToParent.setPath("parent");
      managedEntityToParent.setSkip(false);
      managedEntityToParent.getSelectSet().add(recurseSpec);
      managedEntityToParent.setName(TRAVERSE_PARENT);

      // Object Spec.
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(vmMor);
      objectSpec.setSkip(true);
      objectSpec.getSelectSet().add(managedEntityToParent);

      // Property Filter Spec.
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().add(propertySpec);
      spec.getObjectSet().add(objectSpec);

      IVcMethodCall<ObjectContent[]> vcMethodCall = new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      };

      ObjectContent[] filteredObjects =
               callVcMethod(vcMethodCall, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties,
                        vmMor));

      // Fewer than two folder results raise CPVcUnexpectedResultException for the VM.
      if (filteredObjects == null || filteredObjects.length < 2) {
         throw new CPVcUnexpectedResultException(String.format("Unable to find root folder for %s with MoId %s for VMC deployment.",
                  vmMor.getType(), vmMor.getValue()), vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      // The root folder is taken as the third object from the end, or the first one when fewer than three were returned.
      ManagedObjectReference obj =
               filteredObjects[(filteredObjects.length < 3) ? 0 : filteredObjects.length - 3].getObj();
      // Worked example: five results give index 5 - 3 = 2; two results give index 0.
      return obj.getValue();
   }
   @Override
   public void handleMONF(MethodFault methodFault) {
      // For a ManagedObjectNotFound fault, the missing VM or folder is dropped from the cache, and
      // then a full cache refresh is forced for any moref type. Other faults are ignored, and a
      // null moref returns before the refresh is forced.
      if ((Object) methodFault instanceof ManagedObjectNotFound) {
         ManagedObjectReference mor = ((ManagedObjectNotFound) (Object) methodFault).getObj();
         if (mor == null) {
            log.warn("Null MOR for " + methodFault.getFaultMessage());
            return;
         }

         if (log.isDebugEnabled()) {
            log.debug("Handling MONF for " + mor.getValue());
         }

         if (MoType.VIRTUAL_MACHINE.toString().equalsIgnoreCase(mor.getType())) {
            removeVMFromCache(mor.getValue());
         } else if (MoType.FOLDER.toString().equalsIgnoreCase(mor.getType())) {
            removeFolderFromCache(mor.getValue());
         } else {
            log.warn("Removal from cache is not handled for " + mor.getValue());
         }

         log.debug("Enforcing full cache refresh.");
         this.cm.setForceFullCacheRefresh(true);
      }
   }
   @Override
   public void removeVMFromCache(String vmMoid) {
      // Removal waits for the cache so it cannot race with the initial load.
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null during cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Removing cached data for " + vmMoid);
      }

      this.cm.removeVM(vmMoid);
   }
   @Override
   public void removeFolderFromCache(String folderMoid) {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Removing cached data for " + folderMoid);
      }

      this.cm.removeFolder(folderMoid);
   }
   @Override
   public void updateVmUuidsAndNameInCache(String vmMoid, String uuid, String name, String biosUuid) {
      // All four values must be non-empty before the cached VM is updated.
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(uuid), "Vm uuid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(name), "Vm name cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(biosUuid), "Vm bios uuid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid + ", name = " + name + ", bios uuid = " + biosUuid);
      }

      this.cm.updateVmUuidsAndName(vmMoid, uuid, name, biosUuid);
   }
   @Override
   public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(rootSnapshotMoid), "RootSnapshotMoid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM {} with root snapshot {}", vmMoid, rootSnapshotMoid);
      }

      this.cm.updateVmRootSnapshot(vmMoid, rootSnapshotMoid);
   }
   @Override
   public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(networkMoids != null && networkMoids.length > 0, "networkMoids cannot be null or empty.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with networkMoids = " + Arrays.toString(networkMoids));
      }

      this.cm.updateVmNetworksInCache(vmMoid, networkMoids);
   }
   @Override
   public void updateVmUuidInCache(String vmMoid, String uuid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(uuid), "Vm uuid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid);
      }

      this.cm.updateVmUuid(vmMoid, uuid);
   }
   @Override
   public void updatePrimeIdInCache(String vmMoid, String newValue) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with prime id = " + newValue);
      }

      this.cm.updatePrimeId(vmMoid, newValue);
   }
   @Override
   public void updateVmFolderInCache(String vmMoid, String folderMoid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm folder moid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with folder moid = " + folderMoid);
      }

      this.cm.updateVmFolder(vmMoid, folderMoid);
   }
   @Override
   public CPHost getHostByMoid(String hostMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(hostMoid), "Host moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting host object for " + hostMoid);
      }

      return this.cm.getHStore().getHost(hostMoid);
   }
   @Override
   public List<CPHost> getAllHostsInResourcePool(String rpMoid) throws CPVcSubsystemException, CPVcException {
      // No more check here because this will be done in the following method below
      ensureCacheInitialized();

      // Maps the pool to its owning compute resource, which throws if either is unknown to the
      // cache, and returns the cached hosts of that resource.
      CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
      return this.cm.getHStore().getAllHostsByMoids(crCO.getHosts());
   }
   @Override
   public List<CPHost> getAllHostsInCluster(CPComputeResource crCO) throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      return this.cm.getHStore().getAllHostsByMoids(crCO.getHosts());
   }
   @Override
   public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      return this.cm.getHStore().getAllHosts();
   }
   @Override
   public List<CPHost> getAllNonMaintenanceHosts() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      // Passes every cached host moid to the store, which keeps the ones not in maintenance.
      return this.cm.getHStore().getAllNonMaintenanceHosts(this.cm.getHStore().getAllHostsMoids());
   }
   @Override
   public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
      // No more check here because this will be done in the following method below
      ensureCacheInitialized();

      CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
      return this.cm.getHStore().getAllNonMaintenanceHosts(crCO.getHosts());
   }
   /**
    * Looks the pool up in the cache and then its owner in the compute resource store. Either
    * lookup returning null raises CPVcUnexpectedResultException naming the unknown moid.
    */
   private CPComputeResource getComputeResourceForResourcePool(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting hosts for resource pool " + rpMoid);
      }

      CPResourcePool rpCO = this.cm.getRpStore().getResourcePool(rpMoid);

      if (rpCO == null) {
         throw new CPVcUnexpectedResultException("Unknown resource pool " + rpMoid, vimConfig.getServiceUrl(),
                  vimConfig.getUsername());
      }

      CPComputeResource crCO = this.cm.getCRStore().getComputeResource(rpCO.getOwner());
      if (crCO == null) {
         throw new CPVcUnexpectedResultException("Unknown compute resource " + rpCO.getOwner() + " for Resource pool "
                  + rpMoid, vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      return crCO;
   }
   @Override
   public CPComputeResource getClusterForResourcePool(String rpMoid) {
      // Null-returning variant: lookup errors are logged and null returned instead of thrown.
      Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
      ensureCacheInitialized();

      CPResourcePool rpCO = null;
      try {
         rpCO = this.cm.getRpStore().getResourcePool(rpMoid);
      } catch (CPException e) {
         log.error("Unable to find resource pool with moid " + rpMoid, e);
      }

      if (rpCO == null) {
         return null;
      }

      try {
         return this.cm.getCRStore().getComputeResource(rpCO.getOwner());
      } catch (CPException e) {
         log.error("Unable to find compute resource with the moid " + rpCO.getOwner(), e);
      }

      return null;
   }
   @Override
   public CPComputeResource getClusterForHost(String hostMoid) {
      // The host's parent in the cache is its compute resource; failures are logged and give null.
      Assert.that(StringUtils.isNotEmpty(hostMoid), "Host moid cannot be null.");
      ensureCacheInitialized();

      CPHost hCO = null;
      try {
         hCO = this.cm.getHStore().getHost(hostMoid);
      } catch (CPException e) {
         log.error("Unable to find Host with the moid " + hostMoid, e);
      }
      if (hCO == null) {
         return null;
      }
      try {
         return this.cm.getCRStore().getComputeResource(hCO.getParent());
      } catch (CPException e) {
         log.error("Unable to find compute resource with the moid " + hCO.getParent(), e);
      }
      return null;
   }
   @Override
   public CPDatastore getDatastoreByMoid(String dsMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsMoid), "Datastore moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting datastore object for " + dsMoid);
      }

      return this.cm.getDSStore().getDatastore(dsMoid);
   }
   @Override
   public CPDatastoreCluster getDatastoreClusterByMoid(String dsClusterMoid)
            throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsClusterMoid), "Datastore cluster moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting datastore cluster object for " + dsClusterMoid);
      }

      return this.cm.getDSClusterStore().getDatastoreCluster(dsClusterMoid);
   }
   @Override
   public CPNetwork getNetworkByMoid(String networkMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(networkMoid), "Network moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting CPNetwork object for " + networkMoid);
      }

      CPNetwork network = null;

      // The moid itself decides the store. VcUtil recognises distributed port group and opaque
      // network moids, and anything else is looked up as a standard-switch network.
      if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
         network = this.cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid);
      } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
         network = this.cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid);
      } else {
         network = this.cm.getNetworkStore().getStandardSwitchNetwork(networkMoid);
         log.info("The network {} is neither a DistributedVirtualPortgroup nor an OpaqueNetwork. "
                  + "Assume it's standard switch and instant clone has minimal support on it.", networkMoid);
      }

      return network;
   }
   @Override
   public List<CPNetwork> getAllNetworks() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      // Port groups come first, then opaque networks, then standard-switch networks.
      List<CPNetwork> networks = new ArrayList<CPNetwork>();
      networks.addAll(this.cm.getDvsPortGroupStore().getAllDvsPortGroups());
      networks.addAll(this.cm.getOpaqueNetworkStore().getAllOpaqueNetworks().stream().collect(Collectors.toList()));
      networks.addAll(this.cm.getNetworkStore().getAllStandardSwitchNetworks());

      return networks;
   }
   @Override
   public List<CPNetwork> getNetworksInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      Assert.notNull(dcMoid, "Datacenter moid is null.");

      List<CPNetwork> networks = new ArrayList<CPNetwork>();
      networks.addAll(this.cm.getDvsPortGroupStore().getDvsPortGroupByDatacenter(dcMoid));
      networks.addAll(this.cm.getOpaqueNetworkStore().getOpaqueNetworkByDatacenter(dcMoid));
      networks.addAll(this.cm.getNetworkStore().getStandardSwitchNetworksByDatacenter(dcMoid));

      return networks;
   }
   @Override
   public  List<CPNetwork> getNetworksByMoids(Set<String> networkMoids)
      throws CPVcSubsystemException, CPVcException {
      // Null input gives an empty list; each moid is routed to a store the same way as
      // getNetworkByMoid.
      List<CPNetwork> networks = new ArrayList<>();

      if(networkMoids != null) {
         for(String networkMoid : networkMoids) {
            if(VcUtil.isMoidDvsPortGroup(networkMoid)) {
               networks.add(cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid));
            } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
               networks.add(cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid));
            } else {
               networks.add(cm.getNetworkStore().getStandardSwitchNetwork(networkMoid));
            }
         }
      }

      return networks;
   }
   @Override
   public List<CPNetwork> getNetworksInCluster(String clusterMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      // The cluster must be in the cache or the assertion fails; its network moids are routed to
      // stores as in getNetworkByMoid.
      CPComputeResource cluster = cm.getCRStore().getComputeResource(clusterMoid);
      Assert.notNull(cluster, "Cluster " + clusterMoid + " cannot be found.");

      List<CPNetwork> networks = new ArrayList<>();
      Set<String> networkMoids = cluster.getNetworks();
      if (networkMoids != null) {
         for (String networkMoid : networkMoids) {
            if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
               networks.add(cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid));
            } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
               networks.add(cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid));
            } else {
               networks.add(cm.getNetworkStore().getStandardSwitchNetwork(networkMoid));
            }
         }
      }
      return networks;
   }
   @Override
   public List<CPDvsPortGroup> getAllDvsPortGroups()
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      return cm.getDvsPortGroupStore().getAllDvsPortGroups();
   }
   @Override
   public CPDvs getDvsByMoid(String moid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moid), "Dvs moid cannot be null.");

      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting Dvs object for " + moid);
      }
      return cm.getDvsStore().getDvs(moid);
   }
   @Override
   public boolean reserveVmUuid(String cloneUuid) {
      ensureCacheInitialized();
      // The VM store reports whether the clone UUID was reserved.
      return cm.getVmStore().reserveVmUuid(cloneUuid);
   }
   @Override
   public boolean unreserveVmUuid(String cloneUuid) {
      ensureCacheInitialized();
      return cm.getVmStore().unreserveVmUuid(cloneUuid);
   }
   @Override
   public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
      ensureCacheInitialized();
      return cm.addVmsToCacheAsync(vmMoid, cloneUuid);
   }
   @Override
   public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null during cache refresh.");

      ensureCacheInitialized();

      return cm.addVmsToCacheSync(vmMoid);
   }
   @Override
   public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, String cloneName, String cloneUUID,
      InternalVmViewGenerator.LinkFilter filter, boolean isLinkedClone) throws CPException {
      ensureCacheInitialized();
      // Link selection is done by the cache manager over the cached inventory.
      return cm.getBestLink(fullLinks, cloneName, cloneUUID, filter, isLinkedClone);

   }
   @Override
   public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
      List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
      CPVirtualMachine replicaVm, InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
      String cloneName, boolean isLC) {
      ensureCacheInitialized();
      return cm.getBestDSLinkForReplicaTiering(cloneDses, replicaVm, selectedHostLink, cloneName, isLC);
   }
   @Override
   public CPNetwork getBestNetwork(List<CPNetwork> networkList) {
      ensureCacheInitialized();
      return cm.getBestNework(networkList);
   }
   @Override
   public CPDatastore getBestDatastore(String[] datastoreMoids) {
      ensureCacheInitialized();
      return cm.getBestDatastore(datastoreMoids);
   }
   @Override
   public CPDatastore getBestDatastoreReserved(String[] datastoreMoids, CPVirtualMachine dsReservedVM)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      final CPDatastore bestDatastoreReserved = cm.getBestDatastoreReserved(datastoreMoids, dsReservedVM);
      return bestDatastoreReserved;
   }
   @Override
   public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
      CPVirtualMachine gpuVm, InternalVmViewGenerator.LinkFilter filter, Set<String> triedHosts)
      throws CPException {
      ensureCacheInitialized();
      final String gpuPlacementCandidate = cm.getBestGPUHostForPowerOn(fullLinks, gpuVm, filter, triedHosts);
      return gpuPlacementCandidate;
   }
   @Override
   public boolean reservePortOnCache(CPNetwork network) {
      ensureCacheInitialized();
      return cm.reservePort(network);
   }
   @Override
   public boolean unreservePortOnCache(CPNetwork network) {
      ensureCacheInitialized();
      return cm.unreservePort(network);
   }
   @Override
   public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String clientUuid)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      // Collects moids of every cached folder named as the replica, parent and internal-template
      // folders, and lets the VM store decide which internal VMs are unused. No replica folders at
      // all returns null; missing parent or template folders just give empty sets.
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      if (rFolders == null) {
         return null;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> pFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }
      if (itFolders != null) {
         for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
         }
      }

      return cm.getVmStore().findAllUnusedInternalVms(clientUuid, rFolderMoids, pFolderMoids, itFolderMoids);
   }
   private void populateDestFoldersForInternalVms(String dcMoid,
                                                  Map<String, Map<InternalVmType, String>> dcFolderMap)
      throws CPException {
      // Fills the map once per datacenter, so the folder store is queried once for each datacenter
      // that appears.
      if (!dcFolderMap.containsKey(dcMoid)) {
         Map<InternalVmType, String> internalFolderMap = getInternalFolderMoids(dcMoid);
         dcFolderMap.put(dcMoid, internalFolderMap);
      }
   }
   private Map<InternalVmType, String> getInternalFolderMoids(String dcMoid)
      throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dcMoid), "Data center moid cannot be null.");
      ensureCacheInitialized();
      return cm.getFStore().getInternalFolderMoids(dcMoid);
   }
   private String getDestFolderForInternalVm(CPVirtualMachine vm,
                                             Map<InternalVmType, String> internalFolderMap)
      throws CPException {
      // Any VM that is neither an internal template nor a replica is treated as a parent. The
      // result is null if the datacenter has no folder of that type.
      String folderMoid = null;
      if (vm.isInternalTemplateVm()) {
         folderMoid = internalFolderMap.get(InternalVmType.INTERNAL_TEMPLATE);
      } else if (vm.isReplicaVm()) {
         folderMoid = internalFolderMap.get(InternalVmType.REPLICA);
      } else {
         // vm is a parent
         folderMoid = internalFolderMap.get(InternalVmType.PARENT);
      }
      return folderMoid;
   }
   @Override
   public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String clonePrepUuid) throws CPException {
      // For each cached VM of this client that is a parent, replica or internal template, works
      // out the folder it should be in for its datacenter. VMs outside that folder are grouped as
      // pool moid, then target folder moid, then VM moids. VMs whose target folder is unknown are
      // logged and skipped.
      ensureCacheInitialized();

      Set<CPVirtualMachine> vms = cm.getVmStore().getAllVirtualMachines();

      // resource pool to internal folder to internal vms map.
      Map<String, Map<String, Set<String>>> rpFolderVmsMap = new HashMap<>();

      // datacenter to internal folder map
      Map<String, Map<InternalVmType, String>> dcFolderMap = new HashMap<>();

      for (CPVirtualMachine vm : vms) {
         if (!clonePrepUuid.equals(vm.getClientUuid()) ||
             (!(vm.isParentVm()) && !(vm.isReplicaVm()) && !(vm.isInternalTemplateVm()))) {
            // not a cloneprep managed vm
            continue;
         }

         String dcMoid = vm.getDataCenterMoid();
         populateDestFoldersForInternalVms(dcMoid, dcFolderMap);

         String destFolderMoid = getDestFolderForInternalVm(vm,
                                                            dcFolderMap.get(dcMoid));
         if (destFolderMoid == null) {
            if (log.isDebugEnabled()) {
               log.debug("Cannot find folder: " + Util.getResyncVmFolderName() +
                         ". Try to move internal vm: " + vm.getMoid() + " later");
            }
            continue;
         }

         Map<String, Set<String>> folderVmsMap = null;
         if (!destFolderMoid.equals(vm.getParent())) {
            String rpMoid = vm.getResourcePool();
            // vm is not in the correct internal folder
            if (!rpFolderVmsMap.containsKey(rpMoid)) {
               folderVmsMap = rpFolderVmsMap.put(rpMoid, new HashMap<>());
            }

            folderVmsMap = rpFolderVmsMap.get(rpMoid);

            if (!folderVmsMap.containsKey(destFolderMoid)) {
               folderVmsMap.put(destFolderMoid, new HashSet<>());
            }

            folderVmsMap.get(destFolderMoid).add(vm.getMoid());
         }
      }

      return rpFolderVmsMap;
   }
   @Override
   public List<String> findAllUnusedInternalTemplates(String clientUuid)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      // Returns null when no internal-template folders exist; replica folders are optional.
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      if (itFolders == null) {
         return null;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      if (rFolders != null) {
         for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
         }
      }
      for (CPFolder itFolder : itFolders) {
         itFolderMoids.add(itFolder.getMoid());
      }

      return cm.getVmStore().findAllUnusedInternalTemplates(clientUuid, rFolderMoids, itFolderMoids);
   }
   @Override
   public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      // Parent-folder moids scope the search; an empty set is passed when none exist.
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());

      Set<String> pFolderMoids = new HashSet<>();

      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }

      return cm.getVmStore().findAllParentVmsForHost(clientUuid, hostMoid, pFolderMoids);
   }
   @Override
   public Set<String> findAllParentVmsForHosts(String clientUuid, Set<String> hostMoids)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());

      Set<String> pFolderMoids = new HashSet<>();

      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }

      return cm.getVmStore().findAllParentVmsForHosts(clientUuid, hostMoids, pFolderMoids);
   }
   @Override
   public boolean isReplicaUnused(String replicaVmMoid) throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      // Returns false when no replica folders exist; otherwise the VM store decides using all
      // three folder sets.
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      if (rFolders == null) {
         return false;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> pFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }
      if (itFolders != null) {
         for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
         }
      }

      return cm.getVmStore().isReplicaUnused(replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
   }
   @Override
   public boolean isParentUnused(String parentVmMoid, String replicaVmMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      // Same folder collection as isReplicaUnused, with both the parent and the replica passed to
      // the VM store.
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      if (rFolders == null) {
         return false;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> pFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }
      if (itFolders != null) {
         for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
         }
      }

      return cm.getVmStore().isParentUnused(parentVmMoid, replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
   }
   @Override
   public boolean isInternalTemplateUnused(String internalTemplateMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      // Returns false when no internal-template folders exist.
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      if (itFolders == null) {
         return false;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      if (rFolders != null) {
         for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
         }
      }
      for (CPFolder itFolder : itFolders) {
         itFolderMoids.add(itFolder.getMoid());
      }

      return cm.getVmStore().isInternalTemplateUnused(internalTemplateMoid, rFolderMoids, itFolderMoids);
   }
   @Override
   public Set<String> findMatchingReplicasForIT(String clientUuid, String itMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      // Returns null when no replica folders exist; otherwise the VM store matches replicas to the
      // internal template.
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      if (rFolders == null) {
         return null;
      }
      Set<String> rFolderMoids = new HashSet<>();
      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      return cm.getVmStore().findMatchingReplicasForIT(clientUuid, rFolderMoids, itMoid);
   }
   @Override
   public CustomFieldDef createCustomFieldForHostIfNeeded(String name)
         throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg,
         RuntimeFaultFaultMsg, WebServiceException {
      // Reuses any existing field with the same name, whatever its managed-object type. Otherwise
      // it defines a new field for HostSystem with null policy arguments.
      CustomFieldDef existingField = getExistingCustomField(name);
      if (existingField != null) {
         return existingField;
      }
      return getService().addCustomFieldDef(getCustomFieldsManager(), name,
                                                 MoType.HOST.toString(), null, null);
   }
   @Override
   public CustomFieldDef createCustomFieldForClusterIfNeeded(String name)
         throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg,
         RuntimeFaultFaultMsg, WebServiceException {
      // Same as the host variant, but a new field is defined for ClusterComputeResource.
      CustomFieldDef existingField = getExistingCustomField(name);
      if (existingField != null) {
         return existingField;
      }
      return getService()
            .addCustomFieldDef(getCustomFieldsManager(), name, MoType.CLUSTER_COMPUTE_RESOURCE.toString(), null, null);
   }
   @Override
   public void getKmipClustersCheckStatus(VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      // The context has no moref. The delegate runs the synchronous listing and returns the status
      // task, which is then tracked with its result expected.
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getKmipClustersCheckStatus();
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.RetrieveKmipServersStatus, null));
   }
   private CustomFieldDef getExistingCustomField(String name)
         throws CPVcSubsystemException, CPVcException {
      // Returns the first field whose name equals name exactly; null when the manager has no
      // fields or none match.
      ArrayOfCustomFieldDef customFieldArray = getSingleProperty(getCustomFieldsManager(), "field",
                                                                 ArrayOfCustomFieldDef.class);
      if (customFieldArray == null) {
         return null;
      }

      List<CustomFieldDef> fields = customFieldArray.getCustomFieldDef();
      if (fields == null || fields.isEmpty()) {
         return null;
      }

      for (CustomFieldDef field : fields) {
         if (name.equals(field.getName())) {
            return field;
         }
      }

      return null;
   }
   @Override
   public void setCustomField(String hostMoid, int key, String value) throws Exception {
      // Direct call without callVcMethod, so faults reach the caller unretried.
      ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
      getService().setField(getCustomFieldsManager(), hostMor, key, value);
   }
   public void refreshDatastore(Set<String> dsMoids) {
      // Refreshes each datastore in turn. A failure is logged and the loop moves on, so callers
      // may see stale free-space figures for that datastore.
      long startTime = System.currentTimeMillis();
      for (String dsMoid : dsMoids) {
         ManagedObjectReference dsMor = MoType.DATASTORE.getMoRef(dsMoid);
         try {
            getService().refreshDatastore(dsMor);
         } catch (Exception e) {
            log.warn("Failed to refresh datastore " + dsMoid + ". Might use old free space stats " +
                     e.getMessage());
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("Refreshed all datastores in " + (System.currentTimeMillis() - startTime) +
                   "msecs");
      }
   }
   @Override
   public void reconfigureClusterTask(String clusterMoid, ClusterConfigSpecEx spec) {
      // Starts the task and ignores its moref; failures are only logged at debug level. The final
      // true is the modify argument, so the spec is applied as changes to the existing
      // configuration.
      try {
         getService().reconfigureComputeResourceTask(
                  MoType.COMPUTE_RESOURCE.getMoRef(clusterMoid), spec, true);
      } catch (Exception e) {
         if (log.isDebugEnabled()) {
            log.debug("Error reconfiguring the cluster" + clusterMoid, e);
         }
      }
   }
    @Override
    public void reconfigureClusterTask(String clusterMoid,
            final ClusterConfigSpecEx spec, VcTaskCompletionCallback vcTaskCb) {

        // Same call, tracked through callVcMethodAsync with its result expected. Start-up failures
        // there go to the callback, so this catch sees only errors thrown outside it.
        try {
            final ManagedObjectReference clusterMor = MoType.CLUSTER_COMPUTE_RESOURCE
                    .getMoRef(clusterMoid);

            callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
                @Override
                public ManagedObjectReference invoke() throws Exception {
                    return getService().reconfigureComputeResourceTask(
                            clusterMor, spec, true);
                }
            },
                    vcTaskCb,
                    true,
                    new VcOperationContext(VcOperationContext.VcOperation.ReconfigureCluster,
                            clusterMor));
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Error reconfiguring the cluster " + clusterMoid, e);
            }
        }
    }
    @Override
    public int getFreePortCount(String dvsMoid, String portGroupKey)
            throws CPVcConnectionException, RuntimeFaultFaultMsg,
            WebServiceException {
        // Counts ports in the port group that are not connected, not active and not uplinks,
        // within the switch's scope. A null list counts as 0.
        Assert.notNullOrEmpty(dvsMoid, "Dvs Moid cannot be null");
        Assert.notNullOrEmpty(portGroupKey, "portGroupKey cannot be null");

        ManagedObjectReference dvs = MoType.DVS.getMoRef(dvsMoid);

        DistributedVirtualSwitchPortCriteria filter = new DistributedVirtualSwitchPortCriteria();
        filter.setConnected(false);
        filter.setActive(false);
        filter.setUplinkPort(false);
        filter.setScope(dvs);
        filter.setInside(true);
        filter.getPortgroupKey().add(portGroupKey);

        List<String> freePorts = getService().fetchDVPortKeys(dvs, filter);

        return freePorts == null ? 0 : freePorts.size();
    }
    @Override
    public String[] getDisabledMethodsByMoid(MoType type, String moId,
            boolean isForNewVm) throws CPVcSubsystemException, CPVcException,
            CPInvalidParameterException {
        // Folders are always read from the cache. VMs read the live disabledMethod property when
        // isForNewVm is set, and the cache otherwise. Any other type raises
        // CPInvalidParameterException.
        Assert.notNull(type,
                "Type cannot be null for updating disabled methods cache.");
        Assert.that(StringUtils.isNotEmpty(moId), "Moid cannot be null.",
                new Object[0]);
        String[] alreadyDisabled = null;

        if (type == MoType.FOLDER) {
            CPFolder folder = getFolderByMoid(moId);
            alreadyDisabled = folder.getDisabledMethod();
        } else if (type == MoType.VIRTUAL_MACHINE) {
            if (isForNewVm) {
                ArrayOfString disabled = getSingleProperty(moId, type,
                        "disabledMethod", ArrayOfString.class);

                alreadyDisabled = disabled == null ? null : disabled.getString()
                        .toArray(new String[] {});
            } else {
                CPVirtualMachine vm = getVirtualMachineByMoid(moId);
                alreadyDisabled = vm.getDisabledMethod();

            }
        } else {
            throw new CPInvalidParameterException("Invalid type: "
                    + type.toString() + "only support get disabled methods for type: " +
                    MoType.FOLDER.toString() + " " + MoType.VIRTUAL_MACHINE.toString(),
                    CPInvalidParameterException.Reason.ValidationFailure);
        }
        return alreadyDisabled;

    }
    @Override
    public void updateDisabledMethodsInCache(MoType type, String moid, String[] disableMethods) {
        // The cache manager records the given list for the object; a null list is passed through
        // as is.
        Assert.notNull(type, "Type cannot be null for updating disabled methods cache.");
        Assert.that(StringUtils.isNotEmpty(moid),
                "Vm moid cannot be null for updating disabled methods cache.",
                new Object[0]);
        if (log.isDebugEnabled()) {
            log.debug("Updating cache for " + type + " moid = " + moid +
                    " with diabled methods: " + Arrays.toString(disableMethods));
        }
        cm.updateDisabledMethods(type, moid, disableMethods);
    }
    @Override
    public void updateVmDebugStateInCache(String vmMoid, String debugState) {
        Assert.that(StringUtils.isNotEmpty(vmMoid),
                "Vm moid cannot be null for updating debug state cache.",
                new Object[0]);
        Assert.that(StringUtils.isNotEmpty(debugState),
                "Debug state cannot be null for updating debug state cache.",
                new Object[0]);
        if (log.isDebugEnabled()) {
            log.debug("Updating debug state for vm: " + vmMoid +
                    " with debug state: " + debugState);
        }
        cm.updateDebugState(vmMoid, debugState);
    }
    @Override
    public VcVersion getVcVersion() {
        // Returns the version kept by the cache manager; the realtime variant below reads
        // AboutInfo from the connection each time.
        return cm.getVcVersion();
    }
    @Override
    public VcVersion getVcVersionRealtime() throws CPVcConnectionException,
            CPInternalErrorException {
        ensureCacheInitialized();
        return cm.extractVcVersion(getAbout());
    }
    @Override
    public CPFolder getInventoryRoot() throws CPVcSubsystemException, CPVcException {
        // The root folder reference comes from the connection, and its details from the folder
        // cache.
        ensureCacheInitialized();
        ManagedObjectReference rootMor = getRoot();
        Assert.notNull(rootMor, "Failed to retrieve vSphere Inventory Root");

        // Get vCenter root folder
        return getFolderByMoid(rootMor.getValue());
    }
    @Override
    public CPDatacenter getDatacenterByMoid(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDcStore().getDatacenter(dcMoid);
    }
    @Override
    public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePoolsInDatacenter(dcMoid);
    }
    @Override
    public List<CPDatastore> getDatastores() throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDSStore().getAllDatastores();
    }
    @Override
    public List<CPDatastore> getDatastoresInCluster(String clusterMoid) throws CPVcSubsystemException,
            CPVcException {
        // The cluster must be cached or the assertion fails; each of its datastore moids is
        // resolved through the datastore store.
        ensureCacheInitialized();
        CPComputeResource cluster = cm.getCRStore().getComputeResource(clusterMoid);
        Assert.notNull(cluster, "Cluster cannot be found.");
        ArrayList<CPDatastore> datastores = new ArrayList<CPDatastore>();
        Set<String> datastoreMoids = cluster.getDatastores();
        if (datastoreMoids != null) {
            for (String dsMoid : datastoreMoids) {
                datastores.add(cm.getDSStore().getDatastore(dsMoid));
            }
        }
        return datastores;
    }
    @Override
    public List<CPDatastore> getDatastoresByMoids(Set<String> datastoreMoids) throws CPVcSubsystemException,
            CPVcException {
        // Null input gives an empty list; each moid is resolved through the datastore store.
        ArrayList<CPDatastore> datastores = new ArrayList<CPDatastore>();

        if (datastoreMoids != null) {
            for (String dsMoid : datastoreMoids) {
                datastores.add(cm.getDSStore().getDatastore(dsMoid));
            }
        }
        return datastores;
    }
    @Override
    public List<CPDatastore> getDatastoresByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDSStore().getDatastoresByDatacenter(dcMoid);
    }
    @Override
    public List<CPComputeResource> getClustersInDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getCRStore().getClustersInDatacenter(dcMoid);
    }
    @Override
    public List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getDvsPortGroupStore().getDvsPortGroupByDatacenter(dcMoid);
    }
    @Override
    public CPResourcePool getResourcePoolByMoid(String rpMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getRpStore().getResourcePool(rpMoid);
    }
    @Override
    public CPComputeResource getComputeResourceByMoid(String crMoid) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getCRStore().getComputeResource(crMoid);
    }
    @Override
    public boolean isVmFrozen(String vmMoId) throws CPVcSubsystemException, CPVcException {
        // Reads runtime.instantCloneFrozen. When VC leaves the property out, the raised
        // CPVcUnexpectedResultException is turned into false.
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected vm mo-id value for isVmFrozen: empty");
        }

        if (log.isDebugEnabled()) {
            log.debug("Checking instant clone fronzen for vm " + vmMoId);
        }

        Boolean isFrozen = null;
        try {
            isFrozen = getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE,
                    "runtime.instantCloneFrozen", Boolean.class);
            return isFrozen.booleanValue();
        } catch (CPVcUnexpectedResultException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage() + ". Returning false");
            }
            return false;
        }
    }
    @Override
    public void createInstantClone(final String vmName, final String vmMoId,
            String folderMoId, String datastoreMoId, String rpMoid,
            final List<OptionValue> extraConfigs,
            final List<VirtualDeviceConfigSpec> devices,
            final String biosUuid, VcTaskCompletionCallback vcTaskCb) {

        // Validates the name, moids and callback, then builds an instant clone spec with the name,
        // an optional BIOS uuid, the relocate target and the device changes. extraConfigs is
        // copied into the config list and must not be null. instantCloneTask is tracked under the
        // CreateForkVm operation with its result expected.
        if (StringUtils.isEmpty(vmName)) {
            throw new CPInternalErrorException(
                    "Unexpected vm name value for createInstantClone: empty");
        }
        if (StringUtils.isEmpty(vmMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected vm mo-id value for createInstantClone: empty");
        }
        if (StringUtils.isEmpty(folderMoId)) {
            throw new CPInternalErrorException(
                    "Unexpected folder mo-id value for createInstantClone: empty");
        }
        if (vcTaskCb == null) {
            throw new CPInternalErrorException(
                    "Unexpected callback value for createInstantClone: null");
        }

        if (log.isDebugEnabled()) {
            log.debug("CreateInstantClone: source vm moid: " + vmMoId +
                    ", child vm name: " + vmName);
        }

        final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        final ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);

        ManagedObjectReference dsMoRef = null;
        if (!StringUtils.isEmpty(datastoreMoId)) {
            dsMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);
        }

        ManagedObjectReference rpMoRef = null;
        if (!StringUtils.isEmpty(rpMoid)) {
            rpMoRef = MoType.RESOURCE_POOL.getMoRef(rpMoid);
        }

        final VirtualMachineInstantCloneSpec icSpec = new VirtualMachineInstantCloneSpec();
        if (biosUuid != null) {
            icSpec.setBiosUuid(biosUuid);
        }
        icSpec.setName(vmName);
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();

        relocateSpec.setDatastore(dsMoRef);
        relocateSpec.setFolder(folderMor);
        relocateSpec.setPool(rpMoRef);

        if ((devices != null) && !devices.isEmpty()) {
            relocateSpec.getDeviceChange().addAll(devices);
        }
        icSpec.setLocation(relocateSpec);

        // Pass the extra config options on to the clone
        icSpec.getConfig().addAll(extraConfigs);

        callVcMethodAsync(
                new IVcMethodCall<ManagedObjectReference>() {
                    @Override
                    public ManagedObjectReference invoke() throws Exception {
                        return getService().instantCloneTask(vmMor, icSpec);
                    }
                },
                vcTaskCb,
                true,
                new VcOperationContext(VcOperationContext.VcOperation.CreateForkVm, vmMor));
    }
    @Override
    public ClusterConfigInfo getClusterConfigInfo(String clusterMoid)
            throws CPVcSubsystemException, CPVcException {
        // Reads the cluster's configuration property in one call.
        ManagedObjectReference clusterMor = MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid);
        ClusterConfigInfo clusterConfigInfo = getSingleProperty(clusterMor,
                "configuration", ClusterConfigInfo.class);

        return clusterConfigInfo;
    }
    @Override
    public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid,
            String profileId, boolean isTaskSuccess) {
        // vGPU slot bookkeeping is done in the cache after a power-on task, successful or not.
        ensureCacheInitialized();
        cm.commitVGpuSlotsForPowerOn(hostMoid, vmMoid, profileId, isTaskSuccess);
    }
    @Override
    public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid,
            String profileId) {
        ensureCacheInitialized();
        cm.commitVGpuSlotsForPowerOff(hostMoid, vmMoid, profileId);
    }
    @Override
    public void updateEnteringMaintenaceModeStatus(String hostMoid, boolean isEntering, boolean updateInMaintenace) {
        ensureCacheInitialized();
        cm.updateEnteringMaintenaceModeStatus(hostMoid, isEntering, updateInMaintenace);
    }
    @Override
    public Set<CPComputeResource> getAllClusterComputeResources() {
        ensureCacheInitialized();
        return cm.getAllClusterComputeResources();
    }
    @Override
    public Set<CPResourcePool> getAllResourcePoolsInCluster(String clusterMoid) {
        ensureCacheInitialized();
        return cm.getAllResourcePoolsInCluster(clusterMoid);
    }
    @Override
    public BigInteger getFeatureSet() {
        // These accessors delegate to the shared VimClientConfig, so changes are seen by
        // everything holding the same config object.
        return vimConfig.getFeatureSet();
    }
    @Override
    public void setFeatureSet(BigInteger featureSet) {
        vimConfig.setFeatureSet(featureSet);
    }
    @Override
    public VimClientConfig getVcConfig() {
        return vimConfig;
    }
    @Override
    public void setComputePolicies(Set<ComputePolicy> computePolicies) {
        vimConfig.setComputePolicies(computePolicies);
    }
    @Override
    public Set<ComputePolicy> getComputePolicies() {
        return vimConfig.getComputePolicies();
    }
    /**
     *
     * Returns all datacenter cached in instant clone subsystem.
     *
     * @return list of CPDatacenter.
     */
    @Override
    public List<CPDatacenter> getAllDatacenters()
            throws CPVcSubsystemException, CPVcException {
        // Served from the datacenter cache after it is ready.
        ensureCacheInitialized();
        log.debug("Getting all datacenter object for VC {}",
                new Object[] {getServiceUrl()});
        return cm.getDcStore().getAllDatacenters();
    }
    /**
     * Returns all virtual machimes flagged as master virtual machines
     *
     * @throws CPVcException
     * @throws CPVapiException
     * @throws CPVcSubsystemException
     */
    @Override
    public Set<CPVirtualMachine> getAllMasterVirtualMachines(
            Set<String> tagNames)
                    throws CPVcSubsystemException, CPVcException,
                    CPVapiException {

        // With tag names, candidates come from the vAPI tag lookup; otherwise every cached VM is a
        // candidate. The VM store then keeps the master VMs.
        Set<CPVirtualMachine> vms = new HashSet<CPVirtualMachine>();
        if (tagNames != null && !tagNames.isEmpty()) {
            vms = getAllVirtualMachinesWithTags(tagNames);
        } else {
            ensureCacheInitialized();
            vms = cm.getVmStore().getAllVirtualMachines();
        }

        return cm.getVmStore().getAllMasterVMs(vms);
    }
    /**
     * Return the CacheManager object if it exists
     */
    @Override
    public CacheManager getCacheManager() {
        return cm;
    }
    @Override
    public Set<CPVirtualMachine> getVirtualMachinesForTemplate(
            String templateId) throws CPVcSubsystemException, CPVcException {
        ensureCacheInitialized();
        return cm.getVmStore().getAllVirtualMachinesForTemplate(
                templateId);
    }
    @Override
    public Set<CPVirtualMachine> getAllVirtualMachinesWithTags(
            Set<String> tagNames)
                    throws CPVcSubsystemException, CPVcException,
                    CPVapiException {
        // Resolves the tag names to VM moids through the vAPI subsystem for this VC config and
        // maps them to cached VMs; empty or null tags give an empty set.
        Set<CPVirtualMachine> vms = new HashSet<CPVirtualMachine>();
        IVapiSubsystem vapiSub = VapiSubsystemFactory.getInstance()
                .getVapiSubsystem(getVcConfig());

        if (tagNames != null && !tagNames.isEmpty()) {
            Set<String> taggedVmMoids = vapiSub.getVmMoidsByTagNames(tagNames);
            vms = cm.getVmStore().getVMsWithExtPropByMoids(taggedVmMoids);
        }

        return vms;
    }
    @Override
    public String getVMwareToolsVersionStatus2(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        // Reads the whole guest property and returns its toolsVersionStatus2. Returns null when
        // the property set or the guest info is absent.
        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

        ObjectContent vmGuest = getObjectContent(vmMor, new String[] {
                "guest"
        });

        if (CollectionUtils.isEmpty(vmGuest.getPropSet())) {
            log.error("Prop set not found for {}", new Object[] {vmMoId});
            return null;
        }
        GuestInfo vmGuestInfo = (GuestInfo) vmGuest.getPropSet().get(0)
                .getVal();
        if (vmGuestInfo == null) {
            log.error("Guest info not found for {}", new Object[] {vmMoId});
            return null;
        }
        String versionStatus2 = vmGuestInfo.getToolsVersionStatus2();
        log.debug("Guest VM Tools Version Status 2 for {} : {}",
                new Object[] {vmMoId, versionStatus2});
        return versionStatus2;
    }
    @Override
    public boolean isVMwareToolsOk(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        // Null or unparsable status gives false. The six listed statuses count as usable; any
        // other, such as not installed, gives false.
        String toolsVersion = getVMwareToolsVersionStatus2(vmMoId);
        VirtualMachineToolsVersionStatus versionEnum = null;

        if (toolsVersion == null) {
            log.error("Failed to get vmware tool version status for {}", new Object[] {vmMoId});
            return false;
        }
        try {
            versionEnum = VirtualMachineToolsVersionStatus
                    .fromValue(toolsVersion);
        } catch (Exception e) {
            log.error("VirtualMachineToolsVersionStatus.fromValue failed for value {} in {}",
                    new Object[] {toolsVersion, vmMoId, e});
            return false;
        }

        switch (versionEnum) {
        case GUEST_TOOLS_CURRENT:
        case GUEST_TOOLS_SUPPORTED_OLD:
        case GUEST_TOOLS_SUPPORTED_NEW:
        case GUEST_TOOLS_NEED_UPGRADE:
        case GUEST_TOOLS_TOO_NEW:
        case GUEST_TOOLS_UNMANAGED:
            return true;
        default:
            log.error("Invalid tool version status {} for {}", new Object[] {versionEnum, vmMoId});
            return false;
        }
    }
    @Override
    public boolean isVMwareToolsRunning(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        // Compares case-insensitively with the running status value; a null status gives false.
        if (StringUtils.equalsIgnoreCase(getVMwareToolsRunningStatus(vmMoId),
                VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value())) {
            return true;
        }
        return false;
    }
    private String getVMwareToolsRunningStatus(String vmMoId)
            throws CPVcSubsystemException, CPVcException {
        ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
        ObjectContent vmGuest = getObjectContent(vmMor, new String[] {
                "guest"
        });
        if (CollectionUtils.isEmpty(vmGuest.getPropSet())) {
            log.error("Prop set not found for VM: {}", new Object[] {vmMoId});
            return null;
        }
        GuestInfo vmGuestInfo = (GuestInfo) vmGuest.getPropSet().get(0)
                .getVal();
        if (vmGuestInfo == null) {
            log.error("Guest info not found for {}", new Object[] {vmMoId});
            return null;
        }
        String runningStatus = vmGuestInfo.getToolsRunningStatus();
        log.debug("Guest VM Tools running status for {} : {}",
                new Object[] {vmMoId, runningStatus});
        return runningStatus;
    }
    @Override
    public NamePasswordAuthentication setGuestVMAuth(String guestVMUsername,
            String guestVMPassword) {
        // Builds credentials for guest operations with interactive session turned off; nothing is
        // sent to VC here.
        NamePasswordAuthentication auth = new NamePasswordAuthentication();
        auth.setUsername(guestVMUsername);
        auth.setPassword(guestVMPassword);
        auth.setInteractiveSession(false);

        return auth;
    }
   private boolean initVmForGuestOp(String vmMoId) throws CpGuestException {
      // Powers the VM on if it is off, checks the guest tools version status, then polls until the
      // tools report running. Returns false when the tools are unusable or never start; VC errors
      // become CpGuestException.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      try {
         // If the VM is powered off, power it on so we can perform
         // guest operations on it
         if (isVmPoweredOff(vmMoId)) {
            // The power-on task is started but not tracked; a fixed 120-second sleep follows
            // instead of a wait for the task.
            getService().powerOnVMTask(vmMor, null);
            // Hang around for some time hoping the VM is powered on
            log.debug("Waiting 2 minutes to power on {}", vmMoId);
            Thread.sleep(120000L);
         }
         // Check the VMware tools status on the VM. If it is
         // not okay, there's no way we can perform guest operations
         if (!isVMwareToolsOk(vmMoId)) {
            log.error("VMware Tools error on {}", vmMoId);
            return false;
         }

      } catch (Exception e) {
         throw new CpGuestException(String.format("Failed to initialize for guest operations: %s", vmMoId), e);
      }

      // Wait for the VmWare tools service to be started and running.
      // This is require for guest operations.
      int statusCheckMaxAttempts = 30;
      long statusCheckIntervalMilli = 10000L;
      int count = 0;
      // Up to 30 checks 10 seconds apart, about 5 minutes. count grows only after a failed check,
      // so reaching 30 means the tools never reported running. An exception, including an
      // interrupted sleep, becomes CpGuestException.
      do {
         try {
            if (isVMwareToolsRunning(vmMoId)) {
               log.debug("VMware Tools is current and running on {}", vmMoId);
               break;
            }
            log.debug("Waiting for VMware Tools service to be up on {}, check {} out of {}", vmMoId, count,
                  statusCheckMaxAttempts);
            Thread.sleep(statusCheckIntervalMilli);
            count++;
         } catch (Exception e) {
            throw new CpGuestException(String.format("VMware Tools is not running on %s", vmMoId), e);
         }

      } while (count < statusCheckMaxAttempts);

      if (count >= statusCheckMaxAttempts) {
         log.error("VMware Tools service is not running on {}", vmMoId);
         return false;
      }
      return true;
   }
   /**
    * PUTs the local file to the transfer URL returned by VC, streaming it in 10240-byte chunks
    * with the given Content-Length. Success means exactly HTTP 200; any exception is logged and
    * reported as false.
    */
   private static boolean uploadGuestFile(String urlString, String fileName, long fileSize) {
      int returnErrorCode = -1;
      try {
         HttpURLConnection conn = null;
         // Create URL for the specified path in web service.
         URL urlSt = new URL(urlString);

         // Create and setup HTTP connection.
         FakeTrustManager.setupTrust();

         conn = (HttpURLConnection) urlSt.openConnection();
         conn.setDoInput(true);
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/octet-stream");
         conn.setRequestMethod("PUT");
         conn.setRequestProperty("Content-Length", Long.toString(fileSize));
         OutputStream out = conn.getOutputStream();

         // Write binary file to output stream of HTTP.
         InputStream in = new FileInputStream(fileName);
         int maxBufferSize = 10240;
         byte[] buf = new byte[maxBufferSize];
         int len = 0;

         while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
         }

         in.close();
         out.close();
         returnErrorCode = conn.getResponseCode();
         conn.disconnect();
      } catch (Exception e) {
         log.error(e);
         return false;
      }
      if (HttpURLConnection.HTTP_OK != returnErrorCode) {
         log.error("File upload for {} is unsuccessful with error {}", fileName, returnErrorCode);
         return false;
      } else {
         log.debug("File upload for {} is successful", fileName);
      }
      return true;
   }
   private String formatDirectoryPath(String dir) {
      // Appends a backslash when missing, so "C:\temp" becomes "C:\temp\" and "C:\temp\" is left
      // alone.
      if (!dir.endsWith("\\")) {
         dir += "\\";
      }
      return dir;
   }
   private boolean doesGuestFileExist(String vmMoId, NamePasswordAuthentication auth, String fullFilePath)
         throws CpGuestException {
      // Splits at the last backslash, so "C:\dir\a.txt" gives directory "C:\dir" and name "a.txt".
      // For a directory path the parent is listed and the directory's own name searched for.
      int fileDirIndex = fullFilePath.lastIndexOf("\\");
      if (fileDirIndex <= 1) {
         // The index must be greater than 1 in order for the
         // filepath to be correctly formatted:
         // Ex: C:\fileName.txt
         // [0] [1] [2]
         log.error("Improperly formatted filepath {} while checking guest files in {}", fullFilePath, vmMoId);
         return false;
      }
      String fileDir = fullFilePath.substring(0, fileDirIndex);
      String fileName = fullFilePath.substring(fileDirIndex + 1);

      // Collect all files in the provided directory, starting with
      // the first file.
      int startIndex = 0;
      List<GuestFileInfo> files = null;
      // Files are listed 50 at a time. A full page of 50 means there may be more, so the next page
      // starts 50 entries further on. A listing failure counts as not found.
      do {
         files = listGuestFiles(vmMoId, auth, fileDir, 50, startIndex);
         if (files == null) {
            return false;
         }
         for (GuestFileInfo g : files) {
            if (g.getPath().equals(fileName)) {
               return true;
            }
         }
         startIndex += 50;

         // This would indicate that the list is full, and
         // there are likely more results.
      } while (files.size() == 50);

      return false;
   }
   private boolean doesGuestProcessExist(String vmMoId, NamePasswordAuthentication auth, long pid)
         throws CpGuestException {
      // Asks only for the single pid and checks that the first returned process carries it.
      List<GuestProcessInfo> processes = listGuestProcesses(vmMoId, auth, List.of(pid));
      if (processes == null || processes.isEmpty() || processes.get(0).getPid() != pid) {
         return false;
      }
      return true;
   }
   private List<Byte> getVmCertificate(ManagedObjectReference vmMor) throws CPVcSubsystemException, CPVcException {
      // Reads the VM's current host from its runtime info, then that host's certificate bytes from
      // its config.
      VirtualMachineRuntimeInfo runtimeInfo = getSingleProperty(vmMor, "runtime",
            VirtualMachineRuntimeInfo.class);
      ManagedObjectReference vmHost = runtimeInfo.getHost();
      HostConfigInfo hostConfig = getSingleProperty(vmHost, "config", HostConfigInfo.class);
      return hostConfig.getCertificate();

   }
   @Override
   public boolean pushGuestFile(String vmMoId, NamePasswordAuthentication auth, String sourceFilePath,
         String destFilePath, boolean overwrite) throws CpGuestException {

      // Prepares the VM for guest operations, fetches the guest file manager, creates the
      // destination's parent directory, asks VC for an upload URL and PUTs the file there. Each
      // failed step logs and returns false.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return false;
      }

      ManagedObjectReference fileManagerRef = null;

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         fileManagerRef = getSingleProperty(guestOpManager, "fileManager", ManagedObjectReference.class);

      } catch (Exception e) {
         log.error("Unable to fetch guest op properties for ", vmMoId, e);
         return false;
      }

      int dirIndex = destFilePath.lastIndexOf("\\");
      if (dirIndex <= 1) {
         // The index must be greater than 1 in order for the
         // destination filepath to be correctly formatted:
         // Ex: C:\fileName.txt
         // [0] [1] [2]
         log.error("Improperly formatted filepath {} for push guest file with {}", destFilePath, vmMoId);
         return false;
      }

      // Create the parent directory if it doesn't exist
      String destDir = destFilePath.substring(0, dirIndex);
      if (!createGuestDirectory(vmMoId, auth, destDir, true)) {
         log.error("Failed to create directory {} in {}", destDir, vmMoId);
         return false;
      }

      String fileUploadUrl = null;

      File file = new File(sourceFilePath);
      GuestFileAttributes guestFileAttributes = new GuestFileAttributes();

      // Get the URL to which we will upload the file
      log.trace("Generating the upload URL to transfer local file {} to {} in {}", sourceFilePath, destFilePath,
            vmMoId);
      try {
         fileUploadUrl = getService().initiateFileTransferToGuest(fileManagerRef, vmMor, auth, destFilePath,
               guestFileAttributes, file.length(), overwrite);
      } catch (Exception e) {
         log.error("Failed to initiate file transfer to {}", vmMoId, e);
         return false;
      }

      // Upload the file to the URL
      log.debug("Initiating file transfer from {} to {} in {}", sourceFilePath, fileUploadUrl, vmMoId);
      if (!uploadGuestFile(fileUploadUrl, sourceFilePath, file.length())) {
         log.error("Failed to transfer file {} to {}", sourceFilePath, vmMoId);
         return false;
      }
      return true;
   }
   @Override
   public List<GuestFileInfo> listGuestFiles(String vmMoId, NamePasswordAuthentication auth, String dirPath,
         int fileCount, int startIndex) throws CpGuestException {
      // Ensures the VM is ready for guest operations, which may power it on, then lists one page
      // of up to fileCount entries from startIndex, matching every name with ".*". The directory
      // gets a trailing backslash first. Null means failure; an empty list means no entries.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return null;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return null;
      }

      List<GuestFileInfo> files = new ArrayList<GuestFileInfo>();

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         dirPath = formatDirectoryPath(dirPath);
         GuestListFileInfo guestListFileInfo = getService().listFilesInGuest(fileManagerRef, vmMor, auth, dirPath,
               startIndex, fileCount, ".*");
         files = guestListFileInfo.getFiles();
      } catch (Exception e) {
         log.error("Unable to fetch file properties for {}", vmMoId, e);
         return null;
      }

      log.debug("There were {} files found in directory {} for {}, listing to trace", files.size(), dirPath, vmMoId);
      for (GuestFileInfo g : files) {
         log.trace("File type: {}, File name: {}", g.getType(), g.getPath());
      }

      return files;
   }
   @Override
   public boolean deleteGuestFile(String vmMoId, NamePasswordAuthentication auth, String fullFilePath)
         throws CpGuestException {
      // A file that does not exist counts as deleted and returns true. The existence check goes
      // through listGuestFiles, which also prepares the VM for guest operations.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!doesGuestFileExist(vmMoId, auth, fullFilePath)) {
         log.warn("File {} was not found in {}", fullFilePath, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         getService().deleteFileInGuest(fileManagerRef, vmMor, auth, fullFilePath);
      } catch (Exception e) {
         log.error("Failed to delete file {} in {}", fullFilePath, vmMoId, e);
         return false;
      }
      log.debug("Successful delete of file {} in {}", fullFilePath, vmMoId);
      return true;
   }
   @Override
   public long startGuestProgram(String vmMoId, NamePasswordAuthentication auth, GuestProgramSpec spec)
         throws CpGuestException {
      // Returns the guest process id, or -1 when the VM is not ready or the start fails.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return -1;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return -1;
      }

      long pid = -1;
      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference processManagerRef = getSingleProperty(guestOpManager,
               "processManager", ManagedObjectReference.class);
         pid = getService().startProgramInGuest(processManagerRef, vmMor, auth, spec);

      } catch (Exception e) {
         log.error(String.format("Unable to start program %s in %s", spec.getProgramPath(), vmMoId), e);
         return -1;
      }
      log.debug("Program {} was successfully started in {} with pid {}", spec.getProgramPath(), vmMoId, pid);
      return pid;
   }
   @Override
   public List<GuestProcessInfo> listGuestProcesses(String vmMoId, NamePasswordAuthentication auth, List<Long> pids)
         throws CpGuestException {
      // Lists only the given pids; callers such as doesGuestProcessExist pass a single pid. Null
      // means failure.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return null;
      }

      if (!initVmForGuestOp(vmMoId)) {
         log.error("Could not initialize {} for guest operations", vmMoId);
         return null;
      }

      List<GuestProcessInfo> processes = new ArrayList<GuestProcessInfo>();

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference processManagerRef = getSingleProperty(guestOpManager,
               "processManager", ManagedObjectReference.class);
         processes = getService().listProcessesInGuest(processManagerRef, vmMor, auth, pids);
      } catch (Exception e) {
         log.error("Unable to fetch process info for {}", vmMoId, e);
         return null;
      }

      log.debug("There were {} processes found in {}, listing to trace", processes.size(), vmMoId);
      if (log.isTraceEnabled()) {
         for (GuestProcessInfo process : processes) {
            log.trace("Process name: {}, pid: {}, Process owner: {}", process.getName(), process.getPid(),
                  process.getOwner());
         }
      }
      return processes;
   }
   @Override
   public boolean terminateGuestProcess(String vmMoId, NamePasswordAuthentication auth, long pid)
         throws CpGuestException {
      // A process that does not exist counts as terminated and returns true.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!doesGuestProcessExist(vmMoId, auth, pid)) {
         log.warn("Process with pid {} was not found in {}", pid, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference processManagerRef = getSingleProperty(guestOpManager,
               "processManager", ManagedObjectReference.class);
         getService().terminateProcessInGuest(processManagerRef, vmMor, auth, pid);
      } catch (Exception e) {
         log.error(String.format("Failed to temrinate process with pid %s in %s", pid, vmMoId), e);
         return false;
      }
      log.debug("Successful termination of process with pid {} in {}", pid, vmMoId);
      return true;
   }
   @Override
   public boolean createGuestDirectory(String vmMoId, NamePasswordAuthentication auth, String fullDirPath,
         boolean createParents) throws CpGuestException {
      // An existing directory returns true without a call to VC; createParents is passed through
      // so missing parents can be created.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (doesGuestFileExist(vmMoId, auth, fullDirPath)) {
         log.warn("Directory {} was already found in {}", fullDirPath, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         getService().makeDirectoryInGuest(fileManagerRef, vmMor, auth, fullDirPath, createParents);
      } catch (Exception e) {
         log.error("Failed to create directory {} in {}", fullDirPath, vmMoId, e);
         return false;
      }
      log.debug("Successfully created directory {} in {}", fullDirPath, vmMoId);

      return true;
   }
   @Override
   public boolean deleteGuestDirectory(String vmMoId, NamePasswordAuthentication auth, String fullDirPath,
         boolean recursive) throws CpGuestException {
      // A missing directory counts as deleted; recursive is passed through to the guest delete
      // call.
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (vmMor == null) {
         log.error("Failed to fetch MOR for {}", vmMoId);
         return false;
      }

      if (!doesGuestFileExist(vmMoId, auth, fullDirPath)) {
         log.warn("Directory {} was not found in {}", fullDirPath, vmMoId);
         return true;
      }

      try {
         ManagedObjectReference guestOpManager = vimConnection.getGuestOperationsManger();
         ManagedObjectReference fileManagerRef = getSingleProperty(guestOpManager, "fileManager",
               ManagedObjectReference.class);
         getService().deleteDirectoryInGuest(fileManagerRef, vmMor, auth, fullDirPath, recursive);
      } catch (Exception e) {
         log.error("Failed to delete directory {} in {}", fullDirPath, vmMoId, e);
         return false;
      }
      log.debug("Successfully deleted directory {} in {}", fullDirPath, vmMoId);
      return true;
   }
   @Override
   public void promoteDisks(final String vmMoId, final boolean unlink, final VcTaskCompletionCallback vcTaskCb)
         throws CPVcSubsystemException, CPVcException {
      // Passes a null disk list to promoteDisksTask along with unlink, and tracks the task with
      // its result expected.
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (log.isDebugEnabled()) {
         log.debug("Promoting disks on VM {}", vmMoId);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().promoteDisksTask(vmMor, unlink, null);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.PromoteDisks, vmMor));
   }
   @Override
   public void copyVirtualDisk(final String vmMoId, final String destPath, final boolean force,
         final VcTaskCompletionCallback vcTaskCb)
         throws CPInternalErrorException, CPVcSubsystemException, CPVcException {

      // Copies the first VirtualDisk in the cached device list to destPath within the same
      // datacenter using copyTask with file type VirtualDisk. The backing is cast to FlatVer2.
      // When the VM has no disk, the method logs and returns without starting a task.
      CPVirtualMachine vm = this.getVirtualMachineByMoid(vmMoId);
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference datacenterMor = MoType.DATACENTER.getMoRef(getVirtualMachineByMoid(vmMoId).getDataCenterMoid());
      VirtualDevice[] virtualDevices = vm.getCurrentDevices();
      VirtualDevice virtualDisk = null;

      // Only the first virtual disk is copied
      for (VirtualDevice vd : virtualDevices) {

         if (vd instanceof com.vmware.vim25hic.VirtualDisk) {
            virtualDisk = vd;
            break;
         }
      }
      if (virtualDisk == null) {
         log.error("No virtual disk found for {}", vmMoId);
         return;
      }

      final VirtualDiskFlatVer2BackingInfo backing = (VirtualDiskFlatVer2BackingInfo) virtualDisk.getBacking();
      if (log.isDebugEnabled()) {
            log.debug("Copying virtual disk of VM {} backing file {} to destination path {}", vmMoId, backing.getFileName(),
                  destPath);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().copyTask(getFileManager(), datacenterMor, backing.getFileName(), datacenterMor,
                  destPath, force, "VirtualDisk");
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.CopyVirtualDisk, vmMor));
   }
   @Override
   public void moveVirtualDisk(final String vmMoId, final String sourcePath, final String destPath,
         final boolean force, final VcTaskCompletionCallback vcTaskCb)
         throws CPInternalErrorException, CPVcSubsystemException, CPVcException {
      // The datacenter comes from the cached VM; sourcePath is used exactly as given, and the move
      // is tracked with its result expected.
      CPVirtualMachine vm = this.getVirtualMachineByMoid(vmMoId);
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      final ManagedObjectReference datacenterMor = MoType.DATACENTER.getMoRef(vm.getDataCenterMoid());

      log.debug("Moving virtual disk for VM {} at location {} to destination {}", vmMoId, sourcePath, destPath);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().moveTask(getFileManager(), datacenterMor, sourcePath, datacenterMor, destPath, force,
                  "VirtualDisk");
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.MoveVirtualDisk, vmMor));
   }
   @Override
   public void removeAllSnapshots(final String vmMoId, final VcTaskCompletionCallback vcTaskCb) {
      // The removal is tracked with its result expected.
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      if (log.isDebugEnabled()) {
            log.debug("Removing all snapshots for VM {}", vmMoId);
         }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            // Always consolidate the disks.
            return getService().removeAllSnapshotsTask(vmMor, true);
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.RemoveAllSnapshots, vmMor));
   }
   @Override
   public boolean isVsan2Datastore(String dsMoId) throws CPVcSubsystemException, CPVcException {
      // Only datastores whose summary.type is vsan, compared case-insensitively, are checked for
      // nativeSnapshotSupported; every other type returns false.
      boolean ret = false;

      String dsFileSystemType = getSingleProperty(dsMoId, MoType.DATASTORE, "summary.type", String.class);
      if ("vsan".equalsIgnoreCase(dsFileSystemType)) {
         ret = getSingleProperty(dsMoId, MoType.DATASTORE, "capability.nativeSnapshotSupported", Boolean.class);
      }

      return ret;
   }
}
