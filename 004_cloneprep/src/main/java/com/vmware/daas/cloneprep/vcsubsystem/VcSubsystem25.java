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

/**
 * VC subsystem: connection accessors, shutdown handling, event and session queries,
 * and property retrieval against a VC server.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

   /**
    * A single VC call wrapped so that it can be run through callVcMethod.
    */
   public interface IVcMethodCall<T> {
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
   private final CacheManager cm;
   public final PropertyCollectorUpdateTracker updateTracker;
   /**
    * Replaced under padLock whenever requestStartupTaskUpdateThread restarts the tracker.
    */
   private Thread updateTrackerThread; // tracking VC task updates

   /**
    * Both flags start true and the constructor clears them after starting the tracker. Until then,
    * requestStartupTaskUpdateThread refuses to start a second thread.
    */
   private boolean shutdownInitiated = true;
   private boolean shutdownSuccess = true;

   // Signalled once the cache manager has been created by the constructor.
   private volatile boolean isCacheManagerInitialized = false;
   /**
    * This lock and condition are used only for the one-time cache manager signal.
    */
   private final ReentrantLock cmInitLock = new ReentrantLock();
   private final Condition cmInitCondition = cmInitLock.newCondition();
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
      super(config,connection);
      // The tracker gets this and starts before cm is assigned, so cm can still be null when that
      // thread first runs. ensureCacheInitialized waits for the flag set at the end of this
      // constructor.
      updateTracker = new PropertyCollectorUpdateTracker(this);
      updateTrackerThread = new Thread(updateTracker, "VC thread");
      updateTrackerThread.start();

      log.debug("Created a vc subsystem for vc url " + config.getServiceUrl() + "and user "
            + config.getUsername());
      shutdownInitiated = false;
      shutdownSuccess = false;
      try {
         cm = new CacheManager(config.getId(),this);
      } catch (CPVcSubsystemException | CPVcException ex) {
         log.error("Error initializing the cache. Shutting down.");
         log.debug("Error initializing the cache", ex);
         // Stops and joins the tracker thread started above, so a failed construction does not
         // leave it running. cm is still null here, which shutdown allows for.
         this.shutdown();
         throw ex;
      }
      // The flag is set and waiters are woken under cmInitLock, which pairs with the await in
      // ensureCacheInitialized.
      try {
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
      if (!isCacheManagerInitialized) {
         try {
            cmInitLock.lock();
            // A single timed await of at most 10 minutes, not a loop. On timeout or interrupt, the
            // Assert below fails if the flag is still false.
            cmInitCondition.await(MAX_CM_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
         } catch (InterruptedException ie) {
            // Restores the interrupt status for the caller; the Assert still decides the outcome.
            Thread.currentThread().interrupt();
         } finally {
            cmInitLock.unlock();
         }
      }
      Assert.that(isCacheManagerInitialized, "CacheManager failed to initialize in time.");
      Assert.that(cm.ensureInitalization(), "VC Cache failed to initialize in time.");
   }

   /**
    * On fatal error, the task update thread may terminate itself. Use this method to check if the
    * task update thread is still alive as a sign that the vc subsystem may still be fine.
    */
   public boolean isTaskUpdateThreadAlive() {
      boolean isAlive = false;
      synchronized (padLock) {
         if (updateTrackerThread != null) {
            // Reports alive while either the thread runs or the tracker has not marked itself
            // terminated. Only both stopped gives false; a null thread also gives false.
            isAlive = updateTrackerThread.isAlive() || !updateTracker.isTerminated();
         }
      }
      return isAlive;
   }

   public void requestStartupTaskUpdateThread() {
      synchronized (padLock) {
         // Don't start the thread if we are shutting down obviously.
         if (shutdownInitiated) {
            log.info("The VC subsystem is shutting down. Skip starting up task update thread.");
            return;
         }

         // Restarts only in the exact opposite of the alive test above, so two threads never run
         // the same tracker.
         if (updateTrackerThread == null || (!updateTrackerThread.isAlive() && updateTracker.isTerminated())) {
            log.info("Starting up task update thread...");
            // A new Thread is needed because a finished Java thread cannot be started again.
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
      log.debug("Starting shutdown of vc subsystem with vc url " + vimConfig.getServiceUrl()
      + " and user " + vimConfig.getUsername());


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
         // Set under padLock so that requestStartupTaskUpdateThread cannot start a fresh tracker
         // thread after the join below.
         shutdownInitiated = true;
      }

      // Shutdown PropertyCollectorUpdateTracker.
      updateTracker.shutdown();
      try {
         // Waits with no timeout, and outside padLock, so getService and the other padLock
         // accessors are not blocked while the tracker winds down.
         updateTrackerThread.join();
      } catch (InterruptedException e) {
         log.debug("Interrupted while waiting to join. Ignoring");
         Thread.currentThread().interrupt();
      }
      log.debug("Finish shut down PropertyCollectorUpdateTracker.");

      synchronized (padLock) {
         try {
            log.debug("Start to disconnect vimConnection");

            // Disconnecting under padLock means no accessor can read vimConnection halfway through
            // the disconnect.
            this.disconnect();
         } catch (Exception ex) {
            log.warn("Failed to disconnect to the VC server at: " + vimConfig.getServiceUrl()
            + " with user: " + vimConfig.getUsername());
            // Surpress this exception
         } finally {
            // Cleared in finally, so the connection is dropped and shutdown is marked done even if
            // disconnect throws.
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
      synchronized (padLock) {
         return shutdownInitiated;
      }
   }

   public InternalVimPortType getService() throws CPVcConnectionException, CPInternalErrorException {
      // Count VC invocations for profiling.
      if (VcConnectionFactory.getProfilingInfo().isEnable()) {
         // Counted before the connection check, so calls that then fail in checkVcConnection are
         // counted too.
         vcInvocationCount.incrementAndGet();
      }

      // Every accessor checks and reads vimConnection under padLock, so none of them can
      // interleave with shutdown's disconnect and null-out.
      synchronized (padLock) {
         checkVcConnection();
         return vimConnection.getService();
      }
   }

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

   public List<ManagedObjectReference> getAllAlarms(ManagedObjectReference alarmManager) throws CPVcConnectionException,
   CPInternalErrorException,
   RuntimeFaultFaultMsg {
      // No entity is passed, so the query is not narrowed to a single entity.
      return getService().getAlarm(alarmManager, null);
   }

   @Override
   public void disableMemoryAlarm(String vmMoId) throws CPVcConnectionException, RuntimeFaultFaultMsg {
     // Without a cached alarm moid the VC call is skipped with a warning. A null or empty value
     // both count as missing.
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
      ManagedObjectReference eventManager = getEventManager();
      EventFilterSpec filterSpec = CPComputeResource.getFilterSpecForEdrs();
      XMLGregorianCalendar vcTime;
      // Look for events from the last 11 minutes of VC time.
      final int edrsTimeFilterInMin = 11;
      try {
         EventFilterSpecByTime timeFilter = new EventFilterSpecByTime();
         DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
         vcTime = getVCSystemTime();
         GregorianCalendar vcGregorianCalendar = vcTime.toGregorianCalendar();
         // Calendar arithmetic handles day roll-over, e.g. VC time 00:05 gives a begin time of
         // 23:54 on the previous day.
         vcGregorianCalendar.add(Calendar.MINUTE, -edrsTimeFilterInMin);
         vcTime = datatypeFactory.newXMLGregorianCalendar(vcGregorianCalendar);
         timeFilter.setBeginTime(vcTime);
         filterSpec.setTime(timeFilter);
         log.trace("VC time {}", vcTime);
      } catch (DatatypeConfigurationException e) {
         log.warn("Ignoring Scale out events query");
         // Failure to build the time filter is treated as no recent scale-out event, not as an
         // error.
         return false;
      }
      EventFilterSpecByEntity entity = new EventFilterSpecByEntity();
      entity.setEntity(MoType.CLUSTER_COMPUTE_RESOURCE.getMoRef(clusterMoid));
      // SELF limits the query to events logged on the cluster itself, not on its hosts or VMs.
      entity.setRecursion(EventFilterSpecRecursionOption.SELF);
      filterSpec.setEntity(entity);
      List<Event> edrsEvents = getService().queryEvents(eventManager, filterSpec);
      // Any single event in the window is enough; a null or empty result means false.
      if (CollectionUtils.isNotEmpty(edrsEvents)) {
         log.debug("Seen {} EDRS Scale out events for {} in the last 11 mins",
               edrsEvents.size(), clusterMoid);
         return true;
      }
      return false;
   }

   final static ManagedObjectReference svcRef = new ManagedObjectReference();
   static final String SERVICE_INSTANCE = "ServiceInstance";
   public XMLGregorianCalendar getVCSystemTime() throws CPVcConnectionException, CPInternalErrorException,
   RuntimeFaultFaultMsg {
      // The vSphere ServiceInstance is addressed with both type and value set to
      // "ServiceInstance"; currentTime on it returns the server's clock. The shared static
      // reference is set to the same values on every call.
      svcRef.setType(SERVICE_INSTANCE);
      svcRef.setValue(SERVICE_INSTANCE);
      return getService().currentTime(svcRef);
   }

   public ManagedObjectReference getKmipClustersCheckStatus() throws CPVcConnectionException, CPInternalErrorException,
   RuntimeFaultFaultMsg {
      ManagedObjectReference cryptoManager = this.getCryptoManager();
      // The null filter lists every KMIP cluster, and all of them are passed to the status check.
      List<KmipClusterInfo> kmipClusters = getService().listKmipServers(cryptoManager, null);
      // Returns the moref of the started status-check task, not the statuses themselves.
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



   public Iterable<String> getAllSessions() throws Exception {
      ArrayOfUserSession sessionsArray =
            getSingleProperty(getSessionMgr().getValue(), MoType.SESSION_MGR, "sessionList",
                  ArrayOfUserSession.class);
      UserSession[] sessions = (UserSession[]) sessionsArray.getUserSession().toArray(new UserSession[0]);
      // An empty session list fails this assert instead of returning an empty result.
      Assert.notNullOrEmpty(sessions, "List of sessions cannot be null.");
      List<String> sessionKeys = new ArrayList<String>();
      for (UserSession session : sessions) {
         sessionKeys.add(session.getKey());
      }
      // Keys are returned in the order VC lists the sessions.
      return sessionKeys;
   }



   private ObjectContent[] getContentsRecursively(final ManagedObjectReference folder,
         List<PropertySpec> propSpec)
   throws CPVcSubsystemException, CPVcException {
      Assert.notNull(folder, "Folder moref cannot be null.");
      // An empty propSpec would leave the filter with no property set to return, so it is rejected
      // here.
      Assert.that(propSpec != null && !propSpec.isEmpty(), "Invalid typeinfo.");

      // Resource pool traversal spec to be used if needed
      final String TRAVERSE_CHILD = "traverseChild";
      final String CHILD_RESOURCE_POOL = "ResourcePoolToResourcePool";

      // A SelectionSpec only names a TraversalSpec defined elsewhere in the same filter:
      // travChdSpec resolves to traversalSpec and chdResSpec to resourcePoolToResourcePool.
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
      // Refers back to this same spec by name through chdResSpec, so resource pools nested inside
      // pools are walked to any depth.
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

      TraversalSpec traversalSpec = new TraversalSpec();
      traversalSpec.setType(MoType.FOLDER.toString());
      traversalSpec.setName(TRAVERSE_CHILD);
      traversalSpec.setPath(PROPERTY_CHILD_ENTITY);
      traversalSpec.setSkip(false);
      SelectionSpec newSelSpec = new SelectionSpec();
      // This selection spec names traversalSpec itself, so folders nested inside folders are
      // followed to any depth. The name must match TRAVERSE_CHILD exactly or the recursion stops
      // at the first level.
      newSelSpec.setName(traversalSpec.getName());
      // From a folder the walk reaches datacenters (vmFolder, hostFolder, datastore) and compute
      // resources (resourcePool, host, datastore). With skip false, every object passed on the way
      // is checked against propSpec.
      traversalSpec.getSelectSet().addAll(
            Arrays.asList(newSelSpec, datacenterToFolder, datacenterToHostFolder, datacenterToDatastore,
                  computeResourceToResourcePool, resourcePoolToResourcePool, computeResourceToHostSystem,
                  computeResourceToDatastore));

      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(folder);
      // With skip false, the starting folder is itself matched against propSpec, not just its
      // descendants.
      objectSpec.setSkip(false);
      objectSpec.getSelectSet().addAll(Arrays.asList(traversalSpec));

      PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().addAll(propSpec);
      spec.getObjectSet().add(objectSpec);

      // The retrieval goes through callVcMethod, tagged with GetContents and the starting folder.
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
   /**
    * Atomic because getService increments it outside padLock from any thread.
    */
   private AtomicLong vcInvocationCount = new AtomicLong();
}
