package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.vim25hic.ArrayUpdateOperation;
import com.vmware.vim25hic.ClusterConfigInfo;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.ClusterDasConfigInfo;
import com.vmware.vim25hic.ClusterDasVmConfigInfo;
import com.vmware.vim25hic.ClusterDasVmConfigSpec;
import com.vmware.vim25hic.ClusterDasVmSettings;
import com.vmware.vim25hic.ClusterDrsVmConfigInfo;
import com.vmware.vim25hic.ClusterDrsVmConfigSpec;
import com.vmware.vim25hic.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25hic.LocalizableMessage;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.NotAuthenticated;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25hic.VirtualIDEController;
import com.vmware.vim25hic.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25hic.VirtualMachineProfileSpec;
import com.vmware.vim25hic.VirtualSCSIController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class contains various static utility functions for dealing with file
 * names, url, vSphere SDK Method Faults, network connections.
 */

public final class VcUtil {

    public static final String DVS_PORTGROUP_MOID_PREFIX = "dvportgroup-";
    public static final String OPAQUE_NETWORK_MOID_PREFIX = "network-o";

    private static final String DELTA_DISK_SUFFIX = "-delta";

    public static final String COMMA_SEPARATOR = ",";

    private static final CPLogger mLog = new CPLogger(VcUtil.class);

    /**
     * StringUtils.startsWith returns false for null. "dvportgroup-12" returns true.
     */
    public static boolean isMoidDvsPortGroup(String moid) {
        return StringUtils.startsWith(moid, DVS_PORTGROUP_MOID_PREFIX);
    }

    /**
     * Null-safe like the DVS check. "network-o5" returns true.
     */
    public static boolean isMoidOpaqueNetwork(String moid) {
        return StringUtils.startsWith(moid, OPAQUE_NETWORK_MOID_PREFIX);
    }

    /**
     * Given a virtual disk file path, generates and returns the delta disk file
     * path for it.
     * 
     * @param virtualDiskFileName
     *            The Virtual disk file name.
     * @return The derived delta disk file name.
     * @throws CPException
     */
    public static String getDeltaDisk(String virtualDiskFileName) throws CPException {
        // Everything from the last ".vmdk" onward is replaced. For example, "[ds] vm/disk.vmdk"
        // gives "[ds] vm/disk-delta.vmdk", and "[ds] a.vmdk.bak" gives "[ds] a-delta.vmdk".
        Assert.notNullOrEmpty(virtualDiskFileName, "The virtual disk cannot be null or empty.");
        int vmdkIndex = virtualDiskFileName.lastIndexOf(".vmdk");
        Assert.that(vmdkIndex >= 0, "The virtual disk does not have vmdk extension");
        StringBuilder sb = new StringBuilder(virtualDiskFileName.substring(0, vmdkIndex));
        sb.append(DELTA_DISK_SUFFIX);
        sb.append(".vmdk");
        return sb.toString();
    }

    /**
     * The inverse of getDeltaDisk. "[ds] vm/disk-delta.vmdk" gives "[ds] vm/disk.vmdk". Text after
     * the last "-delta.vmdk" is dropped.
     */
    public static String getVirtualDiskFromDeltaDisk(String deltaDiskFileName) throws CPException {
        Assert.notNullOrEmpty(deltaDiskFileName, "The delta disk cannot be null or empty.");
        int index = deltaDiskFileName.lastIndexOf(DELTA_DISK_SUFFIX + ".vmdk");
        Assert.that(index >= 0, "The virtual disk does not have vmdk extension");
        StringBuilder sb = new StringBuilder(deltaDiskFileName.substring(0, index));
        sb.append(".vmdk");
        return sb.toString();
    }

    /**
     * Returns the directory path of the passed in virtual disk file name.
     * 
     * @param virtualDiskFileName
     *            The vmdk file name
     * @return The directory path in VC datastore notation.
     */
    public static String getVirtualDiskDirectory(String virtualDiskFileName) {
        // The argument must be non-null, because endsWith is called before getDirectory checks for
        // null or empty.
        Assert.that(virtualDiskFileName.endsWith(".vmdk"), "The virtual disk does not have vmdk extension");
        return getDirectory(virtualDiskFileName);
    }

    /**
     * Given a virtual machine file path, the method returns the directory path
     * 
     * @param vmxFileName
     *            The VMX file path.
     * @return Directory part of the path in VC datastore notation represented by
     *         this object.
     * @throws CPException
     */
    public static String getVirtualMachineDirectory(String vmxFileName) throws CPException {
        Assert.that(vmxFileName.endsWith(".vmx"), "The virtual machine does not have vmdk extension");
        return getDirectory(vmxFileName);
    }

    /**
     * Given a file path on a datastore, the method returns the directory path
     * 
     * @param dsPathName
     *            The VMX/VMDK file path.
     * @return Directory part of the path in VC datastore notation represented by
     *         this object.
     */
    public static String getDirectory(String dsPathName) {
        Assert.notNullOrEmpty(dsPathName, "The file path cannot be null or empty.");
        // A slash takes precedence over the datastore bracket. "[ds] vm/disk.vmdk" gives "[ds]
        // vm/" with the trailing slash kept. "[ds] disk.vmdk" gives "[ds]". Only the slash branch
        // trims.
        int lastSlashPosition = dsPathName.lastIndexOf("/");
        int datastoreEndPosition = dsPathName.lastIndexOf("]");
        // Stays an empty String if neither a slash nor a datastore bracket is found
        String diskDir = "";
        if (lastSlashPosition >= 0) {
            diskDir = dsPathName.substring(0, lastSlashPosition + 1).trim();
        } else if (datastoreEndPosition >= 0) {
            diskDir = dsPathName.substring(0, datastoreEndPosition + 1);
        } else {
            Assert.fail("Invalid disk path: " + dsPathName);
        }

        return diskDir;
    }

    /**
     * Given a file path, return the directory name
     * 
     * @param fileName
     *            The VMX/VMDK file path.
     * @return the name of the directory if exists, empty string otherwise.
     * @throws CPException
     */
    public static String getDirectoryName(String fileName) throws CPException {
        Assert.notNullOrEmpty(fileName, "The file name cannot be null or empty.");
        int lastSlashPosition = fileName.lastIndexOf("/");
        int datastoreEndPosition = fileName.lastIndexOf("]");
        // The slash must come after the bracket. "[ds] a/b/c.vmdk" gives "a/b". "[ds] disk.vmdk"
        // and "vm/disk.vmdk" both give "".
        if ((datastoreEndPosition >= 0) && (lastSlashPosition >= 0) && (lastSlashPosition >= datastoreEndPosition)) {
            return fileName.substring(datastoreEndPosition + 1, lastSlashPosition).trim();
        }
        return "";
    }

    /**
     * Returns the name of the virtual disk file part of the passed in full
     * virtual disk path.
     * 
     * @param virtualDiskFileName
     *            The virtual disk file path
     * @return The virtual disk file part of the whole path
     */
    public static String getVirtualDiskFile(String virtualDiskFileName) {
        Assert.notNullOrEmpty(virtualDiskFileName, "The virtual disk file cannot be null or empty.");
        Assert.that(virtualDiskFileName.endsWith(".vmdk"));
        // "[ds] vm/disk.vmdk" and "[ds] disk.vmdk" both give "disk.vmdk". A path with neither a
        // slash nor a bracket fails the assertion.
        int lastSlashPosition = virtualDiskFileName.lastIndexOf("/");
        int datastoreEndPosition = virtualDiskFileName.lastIndexOf("]");
        // Stays an empty String if neither a slash nor a datastore bracket is found
        String fileName = "";
        if (lastSlashPosition >= 0) {
            fileName = virtualDiskFileName.substring(lastSlashPosition + 1).trim();
        } else if (datastoreEndPosition >= 0) {
            fileName = virtualDiskFileName.substring(datastoreEndPosition + 1).trim();
        } else {
            Assert.fail("Invalid disk file name: " + virtualDiskFileName);
        }

        return fileName;
    }

    
    /**
     * Returns if the path denotes the root of a datastore.
     * <p>
     * For example:
     * Paths "[ds]" and "[ds]/" are at the root of the datastore, while "[ds] folder" and "[ds]/a.txt" are not.
     * 
     * @param path
     *           The path to be examined.
     * @return   True if the path is at the root of the datastore, false otherwise.
     * @throws CPException
     */
    public static boolean isPathAtRootOfDatastore(String path) throws CPException {
        Assert.notNullOrEmpty(path, "The path cannot be null or empty.");
        // Trimming comes first so that "[ds]/ " counts as root. Only one trailing slash is
        // removed, so "[ds]//" is not treated as root.
        path = path.trim();
        if (path.endsWith("/")) {
            // Getting rid of the trailing slash, so that all trailing slash would match the next expression
            path = path.substring(0, path.length() - "/".length());
        }
        return path.endsWith("]");
    }
    
    /**
     * Convert a MethodFault to a CPVcSubsystemException or its subclasses.
     * 
     * @param msg
     *           The message of the exception to be generated.
     * @param vcFault
     *           The MethodFault to be converted. It cannot be null.
     * @param t
     *           The throwable of the exception to be generated.
     * @return   A CPVcSubsystemException or its subclasses.
     */
    public static CPVcSubsystemException toVcSubsystemException(String msg, MethodFault vcFault, Throwable t, VcOperationContext vcOperationContext) {
        Assert.notNull(vcFault, "MethodFault cannot be null");
        
        if (vcFault instanceof ManagedObjectNotFound) {
            // The id of the missing object is appended. For example, "Get failed" with object
            // "vm-12" becomes "Get failed::vm-12 not found", and the result is the
            // object-not-found subclass.
            msg = msg + "::" + ((ManagedObjectNotFound) vcFault).getObj().getValue() + " not found";
            return new CPVcObjectNotFoundException(msg, vcFault, t, vcOperationContext);
        } else {
            return new CPVcSubsystemException(msg, vcFault, t, vcOperationContext);
        }
    }
    
    /**
     * Processes the exception thrown from the VC APIs and decide what to do about it.
     * 
     * @param e
     *           The excpetion thrown.
     * @return   The operation to take regarding this exception.
     */
    public static ProcessExceptionResult processVimException(Exception e) {
        // The order of these checks decides the outcome. A fault recovered from the exception wins
        // over the exception's own Java type, so a SOAPFaultException that carries a MethodFault
        // is reported as a VC fault and never reaches the certificate check. NotAuthenticated must
        // stay ahead of the generic MethodFault branch, which would otherwise take it.
        // SOAPFaultException must stay ahead of WebServiceException because it is a subclass of
        // it. Every branch either sets ret or throws, so the initial value is only a default.
        ProcessExceptionResult ret = ProcessExceptionResult.TryReconnect;

        /*
         * Two modes of operation. 1. Before the proxy is generated and becomes
         * available, VSphere APIs will throw an errmsg.wsfaults.MethodFaultFault
         * exception. 2. After the proxy is generated, an exception of derived
         * type of this class OR MethodFault would be thrown.
         */
        MethodFault fault = VcUtil.getMethodFault(e);

        // NotAuthenticated
        if (fault instanceof NotAuthenticated) {
            mLog.warn("NotAuthenticated exception is caught. Will try to reconnect.");
            ret = ProcessExceptionResult.TryReconnect;
        }
        // MethodFault
        else if (fault instanceof MethodFault) {
            MethodFault mf = (MethodFault) fault;
            mLog.warn((mf == null ? "" : mf.getClass().getName()) + " fault was thrown by the VC server. "
                    + VcUtil.getMethodFaultMessage(fault, e));
            ret = ProcessExceptionResult.ThrowSimVcSubsystemException;
        }
        else if (e instanceof SOAPFaultException) {
            // VC rejects the connection because of a bad certificate.
            if (e.getCause() instanceof SSLHandshakeException) {
                mLog.warn("VC server SSLHandshakeException: " + e.getCause().getMessage());
                ret = ProcessExceptionResult.ThrowSimVcInvalidCertificateException;
            } else {
                mLog.warn("Unknown type of SOAPFaultException." + e.getMessage() + " Will retry.");
                ret = ProcessExceptionResult.TryReconnect;
            }
        }
        else if (e instanceof WebServiceException) {
            // Only the direct cause is examined. A SocketTimeoutException is an
            // InterruptedIOException, so socket timeouts are retried on the same connection. A
            // network error wrapped one level deeper lands in the encapsulated runtime branch.
            Throwable cause = e.getCause();
            /*
             * Timeouts, unknown hosts and socket errors are treated as
             * transient connectivity issues and the operation is retried on the
             * same connection. Anything else is thrown back encapsulated.
             */
            if (cause instanceof InterruptedIOException || cause instanceof UnknownHostException || cause instanceof SocketException) {
                mLog.warn("VC connectivity issue : " + e.getCause().getMessage());
                ret = ProcessExceptionResult.RetryOperationOnSameConnection;
            } else {
                mLog.warn("VC Runtime Exception. " + e.getMessage());
                ret = ProcessExceptionResult.ThrowEncapsulatedRuntimeException;
            }
        }
        // CPVcConnectionException?
        else if (e instanceof CPVcConnectionException) {
            mLog.warn("VC connection exception. Will try to reconnect. " + e.getMessage());
            ret = ProcessExceptionResult.TryReconnect;
        }
        // CPVcUnexpectedResultException?
        else if (e instanceof CPVcUnexpectedResultException) {
            mLog.warn("VC unexpected result. " + e.getMessage());
            ret = ProcessExceptionResult.ThrowUnexpectedResultException;
        }
        // CPRuntimeException?
        else if (e instanceof CPRuntimeException) {
            mLog.warn("VC Runtime Exception. " + e.getMessage());
            ret = ProcessExceptionResult.ThrowRuntimeException;
        }
        /*
         * An unknown exception is thrown from the VC runtime.
         */
        else {
            // An unknown exception that is an IOException yields a retry. Any other unknown type
            // makes this method throw CPInternalErrorException instead of returning a result, so
            // callers get an exception from here.
            mLog.warn("Received an unknown exception after a VC call." + e);

            /*
             * Retry for any IO errors.
             */
            if (e instanceof IOException) {
                ret = ProcessExceptionResult.RetryOperationOnSameConnection;
            } else {
                /*
                 * Any other exception is not considered transient and is
                 * thrown back as an internal error.
                 */
                throw new CPInternalErrorException("An uknown error returned from the VC: " + e.getMessage());
            }
        }
        return ret;
    }
    
    /**
     * Constructs a datastore path ("[datastore name/oid]") for the specified datastore name ("datastore name/oid" or "datastore name/oid]").
     * 
     * @param dsName    specified datastore name
     * @return          datastore path for the specified datastore name
     */
    public static String makeDsPathFromDsName(String dsName) {
        // "ds1" gives "[ds1]". Null or empty fails the assertion.
        Assert.that(StringUtils.isNotEmpty(dsName));
        return "[" + dsName + "]";
    }
    
    /**
     * Check if a file name is a virtual disk file or not.
     * 
     * @param fileName        The file name to check.
     * @return                True if it is a virtual disk file. False otherwise.
     */
    public static boolean isVirtualDiskFile(String fileName) {
        Assert.notNullOrEmpty(fileName, "fileName cannot be null or empty");
        return fileName.endsWith(".vmdk");
    }
    
    /**
     * Returns the array of currently supported controller types
     */
    private static final Class<?>[] mSupportedControllerTypes = { 
            VirtualSCSIController.class,
            VirtualIDEController.class
    }; 
    
    /**
     * Given a controller type, check if it is supported by the cloneprep system.
     *
     * @param controllerType - controller type to check
     * @return true if the controller type is supported. false otherwise.
     */
    public static boolean isSupportedControllerType(Class<?> controllerType) {
        // isAssignableFrom also accepts subclasses of either controller type. A null
        // controllerType throws.
        for (Class<?> supportedTypes: mSupportedControllerTypes) {
            if (supportedTypes.isAssignableFrom(controllerType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Constructs a list of VirtualMachineProfileSpec from the specified profileId.
     * @param profileId    The specified profile id.
     * @return    A list of VirtualMachineProfileSpec objects for the specified profileId.
     */
    public static List<VirtualMachineProfileSpec> constructProfileSpecs(String profileId) {
        // The empty result is the immutable Collections.emptyList(), so callers must not add to
        // it.
        List<VirtualMachineProfileSpec> profileSpecs = Collections.emptyList();
        if (!StringUtils.isEmpty(profileId)) {
            profileSpecs = new ArrayList<>();
            VirtualMachineDefinedProfileSpec definedProfileSpec = new VirtualMachineDefinedProfileSpec();
            definedProfileSpec.setProfileId(profileId);
            profileSpecs.add(definedProfileSpec);
        }
        return profileSpecs;
    }
    
    /**
     * Construct the extraConfig list from the specified map.
     * @param extraConfigMap    The map of ExtraConfigKey -> Value
     * @return   A list of OptionValue for the specified map.
     */
    public static List<OptionValue> constructExtraConfigs(Map<VcConstants.ExtraConfigKey, String> extraConfigMap) {
        // Returns an immutable empty list for a null or empty map. Entries follow the map's
        // iteration order, and keys use the enum's toString().
        List<OptionValue> extraConfig = Collections.emptyList();
        if (extraConfigMap != null && !extraConfigMap.isEmpty()) {
            extraConfig = new ArrayList<>();
            
            int i = 0;
            for (Map.Entry<VcConstants.ExtraConfigKey, String> entry: extraConfigMap.entrySet()) {
                OptionValue optVal = new OptionValue();
                optVal.setKey(entry.getKey().toString());
                optVal.setValue(entry.getValue());
                extraConfig.add(optVal);
            }
        }
        return extraConfig;
    }
    
    /**
     * Creates the intial map of Cloneprep specific VC extra config k-v pairs
     * that is added to all of the clones this instance will instant clone.
     *
     * This allows us to later discover which clones were created by this
     * Cloneprep service.
     *
     */
    public static Map<VcConstants.ExtraConfigKey, String> seedClonePrepExtraConfig() {
        // Needs a ClonePrepContext whose UUID is set. The returned HashMap is mutable so callers
        // can add their own keys.
        Map<VcConstants.ExtraConfigKey, String> map = new HashMap<>();
        String clonePrepUuid = ClonePrepContext.get().getClonePrepUuid();
        Assert.notNull(clonePrepUuid, "clonePrep's UUID is null");
        map.put(VcConstants.ExtraConfigKey.CP_CLIENT_UUID, clonePrepUuid);
        return map;
    }
    
    /**
     * Helper method to create a new PropertySpec instance
     * @param type
     * @param all
     * @param paths
     * @return
     */
    public static PropertySpec newPropertySpec(String type, Boolean all, String[] paths) {
        // paths must not be null, since Arrays.asList rejects a null array. Pass an empty array
        // when there are no paths.
        PropertySpec spec = new PropertySpec();
        spec.setType(type);
        spec.setAll(all);
        spec.getPathSet().addAll( Arrays.asList(paths) );
        return spec;
    }
    
    /**
     * Helper method to create a new SelectionSpec instance
     * @param name
     * @return
     */
    public static SelectionSpec newSelectionSpec(String name) {
        SelectionSpec spec = new SelectionSpec();
        spec.setName(name);
        return spec;
    }
    
    /**
     * Helper method to create a new TraversalSpec instance
     * @param name
     * @param type
     * @param path
     * @param skip
     * @param selectSpecs
     * @return
     */
    public static TraversalSpec newTraversalSpec(String name, String type, String path, Boolean skip, SelectionSpec[] selectSpecs) {
        TraversalSpec spec = new TraversalSpec();
        spec.setName(name);
        spec.setType(type);
        spec.setPath(path);
        spec.setSkip(skip);
        // selectSpecs must not be null. Pass an empty array when there are no selection specs.
        spec.getSelectSet().addAll( Arrays.asList(selectSpecs));
        return spec;
    }
    
    
    public final static String MAC_ADDRESS_TYPE_MANAUL = "manual";
    public final static String MAC_ADDRESS_TYPE_ASSIGNED = "assigned";

    public static final class NetworkConfigInstruction {
        /**
         * vdcSpecs starts as null, while both network lists start empty.
         */
        public List<VirtualDeviceConfigSpec> vdcSpecs;
        public List<CPNetwork> reservedNetworks = new ArrayList<>();
        public List<CPNetwork> unreservedNetworks = new ArrayList<>();
    }
    
    /**
     * get error message from an exception.
     *
     * @param e
     * @return the message
     */
    public static String getMethodFaultMessage(Exception e) {
        if (e == null) {
            return "e is null";
        }
        
        MethodFault fault = getMethodFault(e);
        if (fault == null) {
            // With no VC fault, the cause's message is preferred over the exception's own message.
            // Either may be null.
            return e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        } else {
            return getMethodFaultMessage(fault, e);
        }
    }

    public static String getMethodFaultMessage(MethodFault fault, Throwable t) {
        if (fault == null && t == null) {
            return "fault and t are null";
        }
        // The exception message and the joined fault messages are concatenated with no separator.
        // A message "Failed." with fault messages "a" and "b" gives "Failed.a,b".
        String faultString = t == null ? "" : t.getMessage();
        if (fault != null) {
            List<LocalizableMessage> messages = fault.getFaultMessage();
            if (messages != null && messages.size() > 0) {
                StringJoiner sj = new StringJoiner(",");
                for (LocalizableMessage message : messages) {
                    sj.add(message.getMessage());
                }
                faultString += sj.toString();
            }
        }
        
        return faultString == null ? "" : faultString;
    }
    
    /**
     * Utility method to indicate whether certain fault is "No default KMIP server" fault.
     * 
     * @param fault    The fault to be checked.
     * @return         True if "No default KMIP server" fault.
     */
    public static boolean isNoDefaultKmipServer(MethodFault fault) {
        if (fault != null) {
            // Check methodFault elements
            List<LocalizableMessage> messages = fault.getFaultMessage();
            if (messages != null) {
                for (LocalizableMessage message:messages) {
                    // Matches any fault message whose key contains "noDefaultKmipServer" anywhere.
                    // A null fault or a null message list gives false.
                    if (message.getKey().contains("noDefaultKmipServer")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * To find out what kind of exception it is.
     * 1. Before the proxy is generated and becomes available,
     *    VSphere APIs will throw errmsg.wsfaults.MethodFaultFault exception.
     * 2. After the proxy is generated, an exception of derived type of MethodFault would be thrown.
     * @param e The exception.
     * @return The method fault or null for other exceptions.
     */
    @SuppressWarnings("unchecked")
    public static MethodFault getMethodFault(Exception e) {
        try {
            MethodFault fault = null;
            // The fault info of any "*FaultMsg" exception is fetched via reflection.
            Class<? extends Object> eclass = e.getClass();
            // Any exception whose class name ends in "FaultMsg" is read through its public
            // no-argument getFaultInfo(). A missing method, or a result that is not a MethodFault,
            // raises an exception that is caught below and gives null.
            if (eclass.getName().endsWith("FaultMsg")) {
                @SuppressWarnings("rawtypes")
                Class[] mTypes = null;
                Method getFaultMtd = eclass.getMethod("getFaultInfo", mTypes);
                fault = (MethodFault) getFaultMtd.invoke(e, (Object[])null);
            } else if (e instanceof SOAPFaultException) {
                fault = getMethodFault((SOAPFaultException)e);
            } else if (e instanceof MethodFaultFaultMsg) {
                fault = ((MethodFaultFaultMsg) e).getFaultInfo();
            }
            return fault;
        } catch (Exception ex) {
            // Every failure ends in null, including a null e, whose NullPointerException is caught
            // here. Runtime errors from the SOAP fault parser are caught here as well. Callers
            // treat null as "no VC fault".
            return null;            
        }
    }

    public static final String NOT_AUTHENTICATED_SOAP_FAULT = "NotAuthenticatedFault";
    public static final String REQUEST_CANCELED_FAULT = "RequestCanceledFault";
    
    public static JAXBContext jaxbContext;
    static {
        try {
            // The context is built once, when the class loads, for the whole generated package and
            // then shared. JAXBContext may be shared across threads. If creation fails, the field
            // stays null.
            jaxbContext = JAXBContext.newInstance("com.vmware.vim25hic");
        } catch (JAXBException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Gets generic MethodFault
     */
    public static MethodFault getMethodFault(SOAPFaultException ex) {
        Object obj = null;
        MethodFault result = null;
        try {
            // A new Unmarshaller is made on each call because an Unmarshaller must not be shared
            // between threads.
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // Only the first child of the SOAP fault detail is unmarshalled. Any other children
            // are ignored.
            JAXBElement<?> elem = (JAXBElement<?>) unmarshaller.unmarshal(ex.getFault().getDetail().getFirstChild());
            obj = elem.getValue();
        } catch (JAXBException e) {
            // just return null MethodFault. 
            return result;
        }
        
        if (obj instanceof MethodFault) {
            result = (MethodFault) obj;        
        } else {
            // A payload that is not a MethodFault is wrapped in a plain MethodFault whose only
            // message holds the SOAP fault string. Callers therefore still get a non-null fault
            // with readable text.
            LocalizableMessage msg = new LocalizableMessage();
            msg.setMessage("No MethodFault Found in SOAPFaultException. Fault: " + ex.getFault().getFaultString());
            result = new MethodFault();
            result.getFaultMessage().add(msg);
        }
        return result;
    }
    
    /**
     * Gets soap fault object 
     */
    public static Object getSoapFaultObject(SOAPFaultException ex) throws Exception {
        Object obj = null;
        Unmarshaller unmarshaller = null;
        unmarshaller = jaxbContext.createUnmarshaller();
        JAXBElement<?> elem = (JAXBElement<?>) unmarshaller.unmarshal(ex.getFault().getDetail().getFirstChild());
        obj = elem.getValue();
        return obj;
    }
    
    /**
     * Gets Calendar object from XMLGregorianCalendar object
     */
    public static Calendar fromXMLGregorianCalendar(XMLGregorianCalendar xc) throws DatatypeConfigurationException {
        // The conversion goes through epoch milliseconds, so the instant is kept but the result
        // uses the default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(xc.toGregorianCalendar().getTimeInMillis());
        return c;
    }
    
    /**
     * Constructs XMLGregorianCalendar from given java Calendar
     * 
     * @param c
     * @return
     */
    public static XMLGregorianCalendar toXMLGregorianCalendar(Calendar c) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(c.getTimeInMillis());
        // Returns null when no DatatypeFactory implementation can be created.
        try {
            XMLGregorianCalendar xc = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
            return xc;
        } catch (DatatypeConfigurationException e) {
            return null;
        }
    }
    
    /**
     * Enum to indicate the operation to take in response to the VIM exception.
     */
    public enum ProcessExceptionResult {
        TryReconnect,
        RetryOperationOnSameConnection,
        ThrowSimConnectionException,
        ThrowSimVcSubsystemException,
        ThrowSimVcInvalidCertificateException,
        ThrowRuntimeException,
        ThrowEncapsulatedRuntimeException,
        ThrowUnexpectedResultException
    }

    /**
     * Deep copy through Java serialization, so edits to the copy never reach the replica's device
     * object. The card and everything it references must be Serializable; otherwise the
     * NotSerializableException (an IOException) is rethrown as CPException.
     */
    public static final VirtualEthernetCard copy(VirtualEthernetCard vec) throws CPException {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(vec);
            bais = new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            return (VirtualEthernetCard) ois.readObject();
        } catch (IOException ioe) {
            mLog.error("Failed to copy VirtualEthernetCard", ioe);
            throw new CPException(ioe);
        } catch (ClassNotFoundException cnfe) {
            mLog.error("Failed to copy VirtualEthernetCard", cnfe);
            throw new CPException(cnfe);
        } finally {
            // Streams are closed in the reverse order of opening. closeStream skips nulls, so a
            // failure part way through still closes whatever was opened.
            closeStream(ois);
            closeStream(bais);
            closeStream(oos);
            closeStream(baos);
        }
    }

    /**
     * Get network Id from Replica VM.
     *
     * @param vm
     * @return
     *      The network Id of the first matching ethernet card.
     * @throws CPException
     */
    @Deprecated
    public static final String getNetworkId(CPVirtualMachine vm, IVcConnection vcConnection) throws CPException {
        
        // A non-empty network count map selects the opaque branch, and the first card's backing
        // must then be opaque. The opaque branch returns the network's moid, while the DVS branch
        // returns the port group key.
        Assert.notNull(vm, "VM is not passed.");
        
        if (!vm.getNetworkCountMap().isEmpty()) {
            // Opaque Network
            List<VirtualEthernetCard> networkDevices = vm.getEthernetCards(false);
            if (CollectionUtils.isEmpty(networkDevices)) {
                throw new CPException("Unable to configure network for VM: " + vm.getName() + 
                        " as no existing ethernet cards found for opaque network from the vm.");
            }
            // FIXME: How to pick the nic which feeds the dns server address
            VirtualEthernetCardOpaqueNetworkBackingInfo opaqueNetworkBackingInfoFromReplica = 
                    (VirtualEthernetCardOpaqueNetworkBackingInfo) networkDevices.get(0).getBacking();
            String opaqueNetworkId = opaqueNetworkBackingInfoFromReplica.getOpaqueNetworkId();
            CPOpaqueNetwork opaqueNetwork = vcConnection.getOpaqueNetworkByNetworkId(opaqueNetworkId);
            return opaqueNetwork.getMoid();
        } else {
            // DVS
            List<VirtualEthernetCard> networkDevices = vm.getEthernetCardsWithDVSBacking();                
            if (CollectionUtils.isEmpty(networkDevices)) {
                throw new CPException("Unable to configure network for VM: " + vm.getName() + 
                        " as no existing ethernet cards found with DVS portgroup from the vm.");
            }
            
            VirtualEthernetCardDistributedVirtualPortBackingInfo dvsBackingInfoFromReplica = 
                    (VirtualEthernetCardDistributedVirtualPortBackingInfo) networkDevices.get(0).getBacking();
            DistributedVirtualSwitchPortConnection existingPort = dvsBackingInfoFromReplica.getPort();

            return existingPort.getPortgroupKey();
        }
    }

    
    /**
     * Creates a list of (supported) CPNetwork objects based the network ids (moid or networkId)
     * 
     * @param networkMoIds    The id list of networks
     * @param vcConnection    The connection object to VC
     * @return                A list of CPNetwork objects.
     */
    public static final List<CPNetwork> constructNetworks(String[] networkMoIds, IVcConnection vcConnection) {
        List<CPNetwork> networkList = new ArrayList<>();

        Assert.notNull(networkMoIds, "networkMoIds is null.");

        // Unknown ids and lookup failures are logged and skipped. The result keeps input order but
        // may be shorter, and an empty array gives an empty list.
        for (String networkId: networkMoIds) {
            try {
                CPNetwork network = vcConnection.getNetworkByMoid(networkId);
                if (network == null) {                    
                    mLog.warn("Unsupported network id: " + networkId + " is not a supported network");
                } else {
                    networkList.add(network);
                }
            } catch (CPVcException | CPVcSubsystemException e) {
                mLog.error("Failed to get network object.", e);
            }
        }

        return networkList;
    }

    public static final VirtualDeviceConfigSpec createVirtualDeviceConfigSpec(IVcConnection vcConnection, CPNetwork targetNetwork, String macAdd, VirtualEthernetCard replicaNetworkDevice, VirtualDeviceConfigSpec vdcSpec)
            throws CPException {
        
        Assert.notNull(targetNetwork, "targetNetwork is not passed.");        
        Assert.notNull(vdcSpec, "vdcSpec can not be null.");

        VirtualEthernetCard newDev = null;                
        if (replicaNetworkDevice == null) {
            throw new CPException("Unable to reconfigure network as no existing ethernet card found with DVS or OpaqueNetwork from the replica vm.");
        }

        // The replica's device is copied, so the device from the replica VM is left unchanged. The
        // checks run in this order: DVS port group, then opaque network by class, then standard
        // switch by network type. Any other network is rejected.
        newDev = VcUtil.copy(replicaNetworkDevice);
        if (targetNetwork instanceof CPDvsPortGroup) {
            CPDvsPortGroup targetPg = (CPDvsPortGroup) targetNetwork;
            
            DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
            port.setPortgroupKey(targetPg.getPortGroupKey());

            // A DVS port connection needs the switch UUID as well as the port group key. The UUID
            // is taken from the DVS that owns the target port group.
            CPDvs dvs = vcConnection.getDvsByMoid(targetPg.getDvsMoid());
            port.setSwitchUuid(dvs.getUuid());

            VirtualEthernetCardDistributedVirtualPortBackingInfo dvsBackingInfo = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
            dvsBackingInfo.setPort(port);
            
            // On a DVS port group the external Id is cleared only for an "nsx" backing type,
            // compared case-insensitively. For every other DVS backing type the replica's external
            // Id is kept. The opaque and standard switch branches always clear it.
            if ("nsx".equalsIgnoreCase(targetPg.getBackingType())) {
                // Reset the external Id to null for NSX backed port groups.
                newDev.setExternalId(null);
            }
            
            newDev.setBacking(dvsBackingInfo);                    
        } else if (targetNetwork instanceof CPOpaqueNetwork) {
            CPOpaqueNetwork opaqueNetwork = (CPOpaqueNetwork) targetNetwork;
            newDev.setExternalId(null);

            VirtualEthernetCardOpaqueNetworkBackingInfo opaqueNetworkBackingInfo = new VirtualEthernetCardOpaqueNetworkBackingInfo();
            opaqueNetworkBackingInfo.setOpaqueNetworkId(opaqueNetwork.getOpaqueNetworkId());
            opaqueNetworkBackingInfo.setOpaqueNetworkType(opaqueNetwork.getOpaqueNetworkType());

            newDev.setBacking(opaqueNetworkBackingInfo);
        } else if (targetNetwork.getNetworkType() == VcNetwork.NetworkType.STANDARD_SWITCH) {
            ManagedObjectReference mor = MoType.NETWORK.getMoRef(targetNetwork.getMoid());
            
            //
            // Reset externalId.
            //
            newDev.setExternalId(null);
            
            VirtualEthernetCardNetworkBackingInfo nicBacking = new VirtualEthernetCardNetworkBackingInfo();
            nicBacking.setDeviceName(targetNetwork.getName());
            nicBacking.setNetwork(mor);
            newDev.setBacking(nicBacking);
        } else {
            // Not supported.
            throw new CPException("Unable to reconfigure the network " + targetNetwork.getName() + " since it is not a supported target network for instant clones.");
        }

        // Connectable must be present on the replica's card, because the copy is marked connected
        // here.
        newDev.getConnectable().setConnected(true);

        // If we have a macAdd to assign, set the MAC address, otherwise
        // we set "assigned" as the addressType so it is assigned by VC
        if (macAdd != null) {
            newDev.setMacAddress(macAdd);
            newDev.setAddressType(MAC_ADDRESS_TYPE_MANAUL);
        } else {
            newDev.setAddressType(MAC_ADDRESS_TYPE_ASSIGNED);
        }

        // The caller's spec is filled in and returned; no new spec is created.
        vdcSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
        vdcSpec.setDevice(newDev);
        
        return vdcSpec;
    }
    
    @Deprecated
    public static final VirtualDeviceConfigSpec createVirtualDeviceConfigSpecForStandardSwitch(CPVirtualMachine replicaVm, String macAdd, VirtualEthernetCard replicaNetworkDevice, VirtualDeviceConfigSpec vdcSpec)
            throws CPException {
        Assert.notNull(replicaVm, "Replica VM is not passed.");
        Assert.notNull(vdcSpec, "vdcSpec can not be null.");

        if (replicaNetworkDevice == null) {
            throw new CPException("Unable to reconfigure network as no existing ethernet card found in the replica vm.");
        }

        VirtualEthernetCard newDev = VcUtil.copy(replicaNetworkDevice);
        VirtualEthernetCardNetworkBackingInfo nicBacking = new VirtualEthernetCardNetworkBackingInfo();
        // The replica's backing must be a VirtualEthernetCardNetworkBackingInfo, or the cast
        // throws. Only its device name is carried into the new backing.
        VirtualEthernetCardNetworkBackingInfo replicaNicBacking = (VirtualEthernetCardNetworkBackingInfo) replicaNetworkDevice
                .getBacking();
        nicBacking.setDeviceName(replicaNicBacking.getDeviceName());
        newDev.setBacking(nicBacking);
        
        newDev.getConnectable().setConnected(true);

        // If we have a macAdd to assign, set the MAC address, otherwise
        // we set "assigned" as the addressType so it is assigned by VC
        if (macAdd != null) {
            newDev.setMacAddress(macAdd);
            newDev.setAddressType(MAC_ADDRESS_TYPE_MANAUL);
        } else {
            newDev.setAddressType(MAC_ADDRESS_TYPE_ASSIGNED);
        }

        vdcSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
        vdcSpec.setDevice(newDev);
        return vdcSpec;
    }

    /*
     * Builds the config spec from a copy of the replica's ethernet card,
     * keeping its backing and only resetting the external Id.
     */
    public static final VirtualDeviceConfigSpec createVirtualDeviceConfigSpecForNSXT(VirtualEthernetCard replicaNetworkDevice,
            String macAdd, VirtualDeviceConfigSpec vdcSpec)
            throws CPException {
        Assert.notNull(replicaNetworkDevice, "Replica VM is not passed.");
        Assert.notNull(vdcSpec, "vdcSpec can not be null.");

        if (replicaNetworkDevice == null) {
            throw new CPException("Unable to reconfigure network as no existing ethernet card found for the replica vm.");
        }
        
        VirtualEthernetCard newDev = null;
        // Unlike the other builders, the copied backing is kept as is. Only the external Id is
        // cleared and the card is marked connected.
        newDev = VcUtil.copy(replicaNetworkDevice);
        newDev.setExternalId(null);
        
        newDev.getConnectable().setConnected(true);

        // If we have a macAdd to assign, set the MAC address, otherwise
        // we set "assigned" as the addressType so it is assigned by VC
        if (macAdd != null) {
            newDev.setMacAddress(macAdd);
            newDev.setAddressType(MAC_ADDRESS_TYPE_MANAUL);
        } else {
            newDev.setAddressType(MAC_ADDRESS_TYPE_ASSIGNED);
        }

        vdcSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
        vdcSpec.setDevice(newDev);
        return vdcSpec;
    }
        
    private static void closeStream(Closeable stream) throws CPException {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ioe) {
                // IOException from close is rethrown as CPException, including from the finally
                // block in copy.
                throw new CPException("Failed to close stream" + ioe);
            }
        }
    }

    /**
     * Keyed by the VM reference value, for example "vm-42". If the list holds the same VM twice,
     * the later entry replaces the earlier one.
     */
    public static final Map<String, ClusterDasVmConfigInfo> getClusterDasVmInfoMap(List<ClusterDasVmConfigInfo> dasVmConfigInfoList) {
        Map<String, ClusterDasVmConfigInfo> map = new HashMap<>();
        for (ClusterDasVmConfigInfo info : dasVmConfigInfoList) {
            map.put(info.getKey().getValue(), info);
        }

        return map;
    }

    /**
     * Same keying as the DAS map: the VM reference value, with later duplicates replacing earlier
     * ones.
     */
    public static final Map<String, ClusterDrsVmConfigInfo> buildClusterDrsVmInfoMap(
            List<ClusterDrsVmConfigInfo> dasVmConfigInfoList) {
        Map<String, ClusterDrsVmConfigInfo> map = new HashMap<>();
        for (ClusterDrsVmConfigInfo info : dasVmConfigInfoList) {
            map.put(info.getKey().getValue(), info);
        }

        return map;
    }

    /**
     * The existing info object and its DAS settings are reused, so only the restart priority
     * changes and the caller's info object is modified in place. A null info means no entry exists
     * yet, hence ADD.
     */
    public static final ClusterDasVmConfigSpec addVmClusterDasConfigSpec(String parentVmMoId, ClusterDasVmConfigInfo dasVmInfo) {
        Assert.notNull(parentVmMoId, "Parent Vm MoId is null");
        ClusterDasVmConfigSpec dasVmCfgSpec = new ClusterDasVmConfigSpec();
        if (dasVmInfo == null) {
            dasVmInfo = new ClusterDasVmConfigInfo();
            dasVmInfo.setKey(MoType.VIRTUAL_MACHINE.getMoRef(parentVmMoId));
            dasVmCfgSpec.setOperation(ArrayUpdateOperation.ADD);
        } else {
            dasVmCfgSpec.setOperation(ArrayUpdateOperation.EDIT);
        }

        ClusterDasVmSettings dasSettings = dasVmInfo.getDasSettings() != null ? dasVmInfo.getDasSettings()
                : new ClusterDasVmSettings();
        dasSettings.setRestartPriority("disabled");
        dasVmInfo.setDasSettings(dasSettings);

        dasVmCfgSpec.setInfo(dasVmInfo);
        return dasVmCfgSpec;
    }

    /**
     * This API will construct the drs spec that disables DRS for the given VM,
     * adding a new entry or editing the existing one.
     *
     * @param parentVmMoId
     * @param drsVmInfo
     */
    public static final ClusterDrsVmConfigSpec addVmClusterDrsConfigSpec(String parentVmMoId, ClusterDrsVmConfigInfo drsVmInfo) {
        // A null info means no override exists yet, so an ADD is built. Otherwise the caller's
        // info object is edited in place.
        Assert.notNull(parentVmMoId, "Parent Vm MoId is null");
        ClusterDrsVmConfigSpec drsSpec = new ClusterDrsVmConfigSpec();
        if (drsVmInfo == null) {
            drsVmInfo = new ClusterDrsVmConfigInfo();
            drsVmInfo.setKey(MoType.VIRTUAL_MACHINE.getMoRef(parentVmMoId));
            drsSpec.setOperation(ArrayUpdateOperation.ADD);
        } else {
            drsSpec.setOperation(ArrayUpdateOperation.EDIT);
        }

        drsVmInfo.setEnabled(false);

        drsSpec.setInfo(drsVmInfo);
        return drsSpec;
    }

    /**
     * Only parent VMs whose restart priority is not already "disabled" (case-insensitive) get a
     * spec. An existing entry becomes an EDIT and a missing one becomes an ADD. An empty set
     * yields an empty list.
     */
    public static final List<ClusterDasVmConfigSpec> getDasParentVmOverrideList(List<ClusterDasVmConfigInfo> dasVmConfigInfoList, Set<String> parentVmsPerCluster) {
        /*
         * check if not null and if the dasVmConfigInfoList contains a given
         * vmPath
         */

        Assert.notNull(dasVmConfigInfoList, "dasVmConfigInfoList can not be null");

        Map<String, ClusterDasVmConfigInfo> dasVmConfigInfoMap = getClusterDasVmInfoMap(dasVmConfigInfoList);
        List<ClusterDasVmConfigSpec> dasVmSpecList = new ArrayList<>();
        ClusterDasVmConfigSpec dasVmCfgSpec = null;
        for (String vmMoId : parentVmsPerCluster) {
            ClusterDasVmConfigInfo dasVmInfo = dasVmConfigInfoMap.containsKey(vmMoId) ? dasVmConfigInfoMap.get(vmMoId)
                    : null;
            if (dasVmInfo != null && dasVmInfo.getDasSettings() != null
                    && "disabled".equalsIgnoreCase(dasVmInfo.getDasSettings().getRestartPriority())) {
                /*
                 * dasVMSettings are already disabled. Do not modify. Continue
                 * to process the rest.
                 */
                continue;
            }

            dasVmCfgSpec = addVmClusterDasConfigSpec(vmMoId, dasVmInfo);
            dasVmSpecList.add(dasVmCfgSpec);
        }

        return dasVmSpecList;
    }

    /**
     * VMs whose existing DRS entry is already disabled are skipped. The rest get an ADD or EDIT
     * spec that disables DRS.
     */
    public static final List<ClusterDrsVmConfigSpec> getDrsParentVmOverrideList(List<ClusterDrsVmConfigInfo> drsVmConfigInfoList, Set<String> parentVmMoIds) {

        Assert.notNull(drsVmConfigInfoList, "drsVmConfigInfoList can not be null");

        Map<String, ClusterDrsVmConfigInfo> drsVmConfigInfoMap = buildClusterDrsVmInfoMap(drsVmConfigInfoList);
        ClusterDrsVmConfigSpec drsSpec = null;
        List<ClusterDrsVmConfigSpec> drsVmSpecList = new ArrayList<>();

        for (String vmMoId : parentVmMoIds) {
            ClusterDrsVmConfigInfo drsVmInfo = drsVmConfigInfoMap.containsKey(vmMoId) ? drsVmConfigInfoMap.get(vmMoId)
                    : null;
            if (drsVmInfo != null && !drsVmInfo.isEnabled()) {
                continue;
            }

            drsSpec = addVmClusterDrsConfigSpec(vmMoId, drsVmInfo);
            drsVmSpecList.add(drsSpec);
        }

        return drsVmSpecList;
    }

    /**
     * Returns null when "das.reregisterRestartDisabledVMs" is already exactly "false", meaning
     * nothing needs to change. Otherwise it returns a new config that holds only the existing
     * heartbeat datastores plus that single option. Other existing options are not carried over. A
     * null input yields a config with just the option.
     */
    public static final ClusterDasConfigInfo getClusterDasConfigInfoForRestartDisabledVm(ClusterDasConfigInfo dasConfig) {
        // das.reregisterRestartDisabledVMs

        List<OptionValue> options = new ArrayList<>();
        List<ManagedObjectReference> heartbeatDatastoreList = null;
        if (dasConfig != null) {
            options = dasConfig.getOption();
            heartbeatDatastoreList = dasConfig.getHeartbeatDatastore();
        }

        for (OptionValue option : options) {
            // The key and the value "false" are matched exactly and case-sensitively, so a value
            // such as "FALSE" still triggers a new config.
            if (option.getKey().equals("das.reregisterRestartDisabledVMs")) {
                if (option.getValue().equals("false")) {
                    return null;
                }
            }
        }

        dasConfig = new ClusterDasConfigInfo();
        if (heartbeatDatastoreList != null) {
            dasConfig.getHeartbeatDatastore().addAll(heartbeatDatastoreList);
        }

        OptionValue dasVmProp = new OptionValue();
        dasVmProp.setKey("das.reregisterRestartDisabledVMs");
        dasVmProp.setValue("false");

        dasConfig.getOption().add(dasVmProp);

        return dasConfig;
    }

    /**
     * The spec holds only entries that actually change something: per-VM DAS and DRS overrides
     * from the current cluster config, and a DAS config only when checkDasConfig is set and an
     * update is needed.
     */
    public static final ClusterConfigSpecEx buildClusterConfigSpec(String clusterMoid, IVcConnection vcConnection, Set<String> parentVmsPerCluster, boolean checkDasConfig)
            throws CPVcSubsystemException, CPVcException {
        Assert.notNullOrEmpty(clusterMoid, "clusterMoid can not be null");
        Assert.notNull(parentVmsPerCluster, "parentVmsPerCluster can not be null");

        ClusterConfigSpecEx spec = new ClusterConfigSpecEx();
        ClusterConfigInfo clusterConfigInfo = vcConnection.getClusterConfigInfo(clusterMoid);
        List<ClusterDasVmConfigSpec> dasVmSpecList = getDasParentVmOverrideList(clusterConfigInfo.getDasVmConfig(),
                parentVmsPerCluster);
        if (!dasVmSpecList.isEmpty()) {
            spec.getDasVmConfigSpec().addAll(dasVmSpecList);
        }

        List<ClusterDrsVmConfigSpec> drsVmSpecList = getDrsParentVmOverrideList(clusterConfigInfo.getDrsVmConfig(),
                parentVmsPerCluster);

        if (!drsVmSpecList.isEmpty()) {
            spec.getDrsVmConfigSpec().addAll(drsVmSpecList);
        }

        if (checkDasConfig) {
            ClusterDasConfigInfo dasConfig = getClusterDasConfigInfoForRestartDisabledVm(clusterConfigInfo.getDasConfig());

            if (dasConfig != null) {
                spec.setDasConfig(dasConfig);
            }
        }

        return spec;
    }

    /**
     * Only the per-VM override lists are considered. A spec whose only content is a DAS config
     * gives false.
     */
    public static boolean reconfigRequired(ClusterConfigSpecEx spec) {
        Assert.notNull(spec, "ClusterConfigSpecEx cannot be null");
        return CollectionUtils.isNotEmpty(spec.getDasVmConfigSpec()) || CollectionUtils.isNotEmpty(spec.getDrsVmConfigSpec());
    }

    public static String[] deserializeList(String string) {
        // Null or empty gives an empty array. String.split drops trailing empty entries, so "a,,"
        // gives ["a"], while "a,,b" gives ["a","","b"]. Entries are not trimmed.
        if (StringUtils.isEmpty(string)) {
            return new String[0];
        }

        return string.split(COMMA_SEPARATOR);
    }

    public static String serializeList(List<String> list) {
        // Joins with a comma and no spaces. An empty list gives "". Entries containing a comma
        // come back split by deserializeList.
        return String.join(COMMA_SEPARATOR, list);
    }

}
