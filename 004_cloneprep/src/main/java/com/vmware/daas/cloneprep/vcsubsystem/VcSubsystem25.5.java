package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.cache.CPSnapshot;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcInvalidCertificateException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext.VcOperation;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;
import com.vmware.daas.vimclient.ssl.CPCertContext;
import com.vmware.vim25hic.ArrayOfVirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.FileQueryFlags;
import com.vmware.vim25hic.HostDatastoreBrowserSearchResults;
import com.vmware.vim25hic.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineFileLayoutSnapshotLayout;
import com.vmware.vim25hic.VirtualSCSIController;
import com.vmware.vim25hic.VmDiskFileInfo;
import com.vmware.vim25hic.VmDiskFileQuery;
import com.vmware.vim25hic.VmDiskFileQueryFlags;
import java.util.Arrays;
import java.util.Collection;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

    private static final CPLogger log = new CPLogger(VcSubsystem25.class);

    public final PropertyCollectorUpdateTracker updateTracker;

    private boolean shutdownInitiated = true;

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
        // The controller-type flag makes the result entries carry the controller type that
        // findControllerType requires. Without it, every search would end in an error.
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

            // This wraps the caller's callback. A successful search is converted to a controller
            // type, a conversion failure is reported as Error with the exception, and any other
            // status is passed through unchanged.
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

        // Returns 0 when the VM has no snapshot layouts, and also when none matches snapshotMoId.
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

        // Only entries accepted by isVirtualDiskFile are counted. For example, a snapshot listing
        // three files of which two are disk files yields 2.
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
        CPSnapshot snap = getSnapshotByMoid(snapshotMoId);
        return snap.getNics();
    }

    private Class<VirtualSCSIController> findControllerType(
        Object result, String diskPath) throws CPVcUnexpectedResultException {

        // A result of any other type, an empty file list, or a first entry without a controller
        // type all raise CPVcUnexpectedResultException. Only the first file entry is examined.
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
        return VirtualSCSIController.class;
    }

    /**
     {@inheritDoc}
     */
    @Override
    public String getVmFolder(final String datacenterMoId)
        throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(datacenterMoId));

        ManagedObjectReference dcMo = MoType.DATACENTER.getMoRef(datacenterMoId);
        ManagedObjectReference folderMo =
            getSingleProperty(dcMo, "vmFolder", ManagedObjectReference.class);
        // The vmFolder reference must be a Folder. Only then is its MoID returned; any other type
        // raises an exception.
        boolean isExpectedType =
            StringUtils.equals(folderMo.getType(), MoType.FOLDER.toString());
        if (!isExpectedType) {
            throw new CPVcUnexpectedResultException(
                "Unexpected type received.", vimConfig.getServiceUrl(), vimConfig.getUsername());
        }

        return folderMo.getValue();
    }

    public void handleVimException(Exception e, VcOperationContext vcOperationContext)
            throws CPVcSubsystemException, CPVcException {

        switch (VcUtil.processVimException(e)) {
            case ThrowSimConnectionException:
                throw new CPVcConnectionException(
                    "Exception occurred when communicating with Vc.",
                        vimConfig.getServiceUrl(), vimConfig.getUsername(), e);
            // Returning without throwing tells the caller to retry on the current connection.
            case RetryOperationOnSameConnection:
                break;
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
                // The exception's arguments are read from the thread-local context before the
                // finally block runs, so removing the context afterwards does not lose the
                // certificate details.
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
            // Disconnect comes before reconnect so that a fresh connection replaces the old one.
            // The method then returns normally and the caller retries.
            case TryReconnect:
                disconnect();
                reconnect();
                break;
            case ThrowUnexpectedResultException:
                // These casts rely on processVimException only choosing these outcomes for
                // exceptions of the matching type.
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

    @Override
    public VmConfigOptions queryConfigOption(final String resourcePoolMoId,
        final String version) throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
        Assert.that(StringUtils.isNotEmpty(resourcePoolMoId), "Invalid resourcePoolMoId");
        Assert.that(StringUtils.isNotEmpty(version), "Invalid VM version");
        // The resource pool's owner is the compute resource, and that compute resource's
        // environment browser answers the config-option query. A null result becomes an exception
        // naming the pool and version.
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

    @Override
    public VcType.PoolHostDatastoreMap getPoolHostDatastoreMap(
        Collection<String> resourcePools)
        throws CPVcSubsystemException, CPVcException {
        Assert.that(resourcePools != null, "Bad argument to GetHostDatastoreMap");
        final PropertyFilterSpec spec =
            VcType.PoolHostDatastoreMap.getPropertyFilterSpec(resourcePools);
        // All properties for the given pools come from one RetrieveProperties call. The map is
        // then built from those results together with this subsystem.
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
     * Performs a single RetrieveProperties call for the given spec through the retrying wrapper
     * and returns the raw contents.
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

    public interface IVcMethodCall <T> {
        /**
         * Invoke a VC method and obtain a return value.
         *
         * @return Value returned by VC method invocation.
         * @throws Exception
         */
        T invoke() throws Exception;
    }

    /**
     * Handling VC exceptions, retries and reconnection attempts.
     * @param <T>
     */
    public static class VcExceptionHandler<T> implements IVcMethodCall<T> {

        private final IVcMethodCall<T> vcMethod;
        private final VcSubsystem25 vcSubsystem;
        private final VcOperationContext vcOperationContext;

        public VcExceptionHandler(VcSubsystem25 vcSubsystem, IVcMethodCall<T> vcMethod,
                VcOperationContext vcOperationContext) {

            Assert.notNull(vcMethod, "Vc method cannot be null.");
            Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
            // The shutdown state is asserted here and again in invoke, so a handler created before
            // shutdown cannot run after it.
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

            final int maxRetries = 5;
            int numOfTries = 0;
            // The loop allows one first attempt plus maxRetries further attempts (six in all). The
            // sixth failure throws in the numOfTries > maxRetries branch before any reset can
            // happen, so the loop only ever ends by returning or throwing.
            while (numOfTries <= maxRetries) {
                numOfTries++;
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
                    // A cancelled request is reported at once without retrying, whatever the
                    // attempt count.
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
                            // On the last attempt, a VC fault becomes a subsystem exception that
                            // carries the fault and operation context. Any other exception becomes
                            // a plain CPVcException naming the service URL.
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

                    // Holding padLock means only one failing caller at a time classifies the error
                    // and may reconnect. Comparing against the connection captured before this
                    // attempt stops a second thread that failed on the same old connection from
                    // reconnecting again.
                    synchronized (vcSubsystem.padLock) {

                        if (vcSubsystem.getConnection() == currentConnection) {
                            // handleVimException either throws, which ends the loop, or returns
                            // normally for the retry-on-same-connection and reconnect outcomes.
                            // Returning normally falls through to the wait and another attempt.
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

            Assert.fail("Control should not reach here.");
            return null;
        }
    }

    /**
     * Begins an asynchronous VC call.
     */
    private static class AsynchronousVcMethod implements IVcMethodCall<ManagedObjectReference> {

        private final boolean isResultExpected;
        private VcTaskCompletionCallback vcTaskCb;

        private final VcExceptionHandler<ManagedObjectReference> vcMethod;
        private final VcSubsystem25 vcSubsystem;
        private final long timeout;

        public AsynchronousVcMethod(VcSubsystem25 vcSubsystem,
                VcExceptionHandler<ManagedObjectReference> vcMethod,
                boolean isResultExpected,
                VcTaskCompletionCallback vcTaskCb) {

            // A timeout of -1 is only accepted for task morefs. VM tracking must use the
            // five-argument constructor.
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
            VcOperation vcOp = vcMethod.vcOperationContext.getOperation();
            if (vcTaskCb != null &&
                VcConnectionFactory.getProfilingInfo().isEnable()) {
                // Profiling details are recorded and the entry is started before the VC call, so
                // the call time is included.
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
                // WaitForPowerOffVm makes no VC call. It tracks the VM moref from the operation
                // context, so that operation takes the VIRTUAL_MACHINE branch below and needs a
                // timeout other than -1.
                if (vcOp == VcOperation.WaitForPowerOffVm) {
                    moRef = vcMethod.vcOperationContext.getVcMor();
                } else {
                    moRef = vcMethod.invoke();
                }

                Assert.notNull(moRef, "moRef should not be null.");
                // A task moref is logged with its action when the callback has one, and otherwise
                // with the request ID if present. The getDiskControllerType callback returns a
                // null action, so its searches log by request ID.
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
                    // This branch dereferences vcTaskCb.getAction() without a null check, so VM
                    // tracking requires a callback with an action.
                    Assert.that(timeout != -1, "Invalid timeout for vm tracking operation.");
                    log.info("Long run tracking operation for MOID: {} started by Action={}",
                        moRef.getValue(), vcTaskCb.getAction().getLogString());
                } else {
                    Assert.fail("All asynchronous methods should set up task or vm moref.");
                }

                // The task is handed to the update tracker, which delivers completion to vcTaskCb.
                // From this point on, the callback rather than this method reports the result.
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

        Assert.notNull(managedObject, "Object MORef should not be null.");
        // At least one property path is required, since the spec's path set is built from this
        // array.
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

        // A single PropertySpec with all set to false fetches only the listed paths for the
        // moref's own type. With skip set to false and no traversal, the result covers just this
        // one object.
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

}
