/*
 * Shared static helpers for the clone preparation service. Single-purpose transformers turn raw
 * vSphere property values (managed object references, string arrays, "1" flags, numeric strings)
 * into plain Java types and are fed to transformObjects. Other helpers cover the find loops, retry
 * back-off, workflow share totals, fixed folder names and name prefixes, delta disk formats, spec
 * conversion, extra-config key mapping, machine-password encryption and checksums, and walks over
 * folders, snapshots and NICs. All password work shares one lazily created Cipher and one
 * MessageDigest. Each use locks that instance for a whole digest or encrypt/decrypt, so no two
 * threads mix their state. The static initializer fills the two extra-config key maps before any
 * method can read them.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.vcinventory.VcInventoryMapperFactory;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Util {

    private static final CPLogger log = new CPLogger(Util.class);

    /**
     * Keyed by ExtraConfigKey.toString(). The static block puts every key into exactly one of the
     * two maps, so toExtraConfigs and toExtraConfigsForReplica each accept only their own class of
     * keys.
     */
    public static final Map<String, VcConstants.ExtraConfigKey> nonReplicaXConfigKeyMap = new HashMap<>();
    public static final Map<String, VcConstants.ExtraConfigKey> replicaXConfigKeyMap = new HashMap<>();

    /**
     * Created on first use by getCipherInstance. It is volatile so the unlocked fast-path read
     * there sees a fully built instance. One instance serves every thread, so each use must lock
     * on the cipher itself.
     */
    private static volatile Cipher passwordCipher = null;
    /**
     * Guards only the creation of passwordCipher. Encrypt and decrypt calls lock on the cipher
     * object instead.
     */
    private static Object cipherLock = new Object();
    /**
     * Created lazily by getDigestInstance and shared by the encryption key derivation and by
     * generateChecksum. Every caller synchronizes on the instance and resets it afterwards.
     */
    private static volatile MessageDigest passwordDigester = null;
    private static Object digestLock = new Object();
    private static final String MY_CHARSET = "UTF-8";

    static {
        // Split the extra config keys into replica and non-replica lookup maps
        for (VcConstants.ExtraConfigKey xkey : VcConstants.ExtraConfigKey.values()) {
            // isReplicaProp decides which map a key goes to, so a key is never in both.
            if (xkey.isReplicaProp()) {
                replicaXConfigKeyMap.put(xkey.toString(), xkey);
            } else {
                nonReplicaXConfigKeyMap.put(xkey.toString(), xkey);
            }
        }
    }

    /**
     * Single-method converter used by transformObjects. Most implementations below cast their
     * Object input and throw ClassCastException when given the wrong type.
     */
    public interface Transformable<T, S> {
        public S transform(T in);
    };

    private static class NoTransform<T> implements Transformable<T, T>{
        @Override
        public T transform(T in) {
            return in;
        }
    }

    /**
     * Identity transform that returns its input unchanged.
     */
    public static final NoTransform<Object> NO_TRANSFORM = new NoTransform<>();

    private static class MoidTransform implements Transformable<Object, String> {
        @Override
        public String transform(Object in) {
            // The input must be a non-null ManagedObjectReference. A null passes the cast but then
            // fails on getValue.
            ManagedObjectReference mor = ManagedObjectReference.class.cast(in);
            return mor.getValue();
        }
    }

    public static final MoidTransform MOID_TRANSFORM = new MoidTransform();

    private static class BooleanTransform implements Transformable<Object, Boolean> {
        @Override
        public Boolean transform(Object in) {
            String val = String.class.cast(in);
            // Only the exact string "1" yields true. Null, "0", "true" and any other text yield
            // false.
            return (val != null && val.equalsIgnoreCase("1"));
        }
    }

    public static final BooleanTransform BOOLEAN_TRANSFORM = new BooleanTransform();

    private static class IntegerTransform implements Transformable<Object, Integer> {
        @Override
        public Integer transform(Object in) {
            // Null comes back for null, non-String, blank or unparseable input; it never throws.
            // Example: " 42 " is not blank, but Integer.valueOf rejects the spaces, so the result
            // is null rather than 42.
            if (in == null) {
                return null;
            }
            String val  = null;
            if (in instanceof String) {
                val = String.class.cast(in);
            } else {
                return null;
            }

            if (StringUtils.isBlank(val)) {
                return null;
            }

            try {
                return Integer.valueOf(val);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static final IntegerTransform INTEGER_TRANSFORM = new IntegerTransform();

    private static class MorTypeIdPairArrayTransform implements Transformable<Object, MoType.MoTypeIdPair[]> {
        @Override
        public MoType.MoTypeIdPair[] transform(Object in) {
            ArrayOfManagedObjectReference arrayOfMors = ArrayOfManagedObjectReference.class.cast(in);
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();
            // A null list gives null, while an empty list gives a zero-length array.
            // MorArrayTransform treats empty differently.
            if (morArray == null) {
                return null;
            }

            // The array keeps the reference order, one pair per reference.
            MoType.MoTypeIdPair[] moTypeIdPairs = new MoType.MoTypeIdPair[morArray.size()];
            int i = 0;
            for (ManagedObjectReference mor : morArray) {
                moTypeIdPairs[i++] = MoType.MoTypeIdPair.fromMoRef(mor);
            }
            return moTypeIdPairs;
        }
    }

    public static final MorTypeIdPairArrayTransform MOR_TYPE_ID_ARRAY_TRANSFORM = new MorTypeIdPairArrayTransform();

    private static class MorArrayTransform implements Transformable<Object, String[]> {
        @Override
        public String[] transform(Object in) {
            ArrayOfManagedObjectReference arrayOfMors = ArrayOfManagedObjectReference.class.cast(in);
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();
            // An empty list also gives null here, so callers never see a zero-length array from
            // this transform.
            if (morArray == null || morArray.isEmpty()) {
                return null;
            }

            String[] moids = new String[morArray.size()];
            int i = 0;
            for (ManagedObjectReference mor : morArray) {
                moids[i++] = mor.getValue();
            }
            return moids;
        }
    }

    public static final MorArrayTransform MOR_ARRAY_TRANSFORM = new MorArrayTransform();

    private static class MorArrayStringTransform implements Transformable<Object, String> {
        @Override
        public String transform(Object in) {

            ArrayOfManagedObjectReference arrayOfMors = ArrayOfManagedObjectReference.class.cast(in);
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();
            if (morArray == null || morArray.isEmpty()) {
                return null;
            }

            // Only the first reference's id is returned; any later references are ignored.
            return morArray.get(0).getValue();
        }
    }

    public static final MorArrayStringTransform MOR_ARRAY_STRING_TRANSFORM = new MorArrayStringTransform();

    private static class MorSetTransform implements Transformable<Object, Set<String>> {
        @Override
        public Set<String> transform(Object in) {
            ArrayOfManagedObjectReference arrayOfMors = ArrayOfManagedObjectReference.class.cast(in);
            List<ManagedObjectReference> morArray = arrayOfMors.getManagedObjectReference();
            if (morArray == null) {
                return null;
            }

            // Duplicate ids collapse into one entry and the reference order is not kept.
            Set<String> moids = morArray.stream().map(item -> item.getValue()).collect(Collectors.toSet());

            return moids;
        }
    }

    public static final MorSetTransform MOR_SET_TRANSFORM = new MorSetTransform();

    private static class StringArrayTransform implements Transformable<Object, String[]> {
        @Override
        public String[] transform(Object in) {
            ArrayOfString arrayOfStr = ArrayOfString.class.cast(in);
            // Only a null wrapper is handled. The list inside is assumed to be present.
            if (arrayOfStr == null) {
                return null;
            }
            // The list is copied into a new array, so changing the result does not touch the
            // wrapper.
            return arrayOfStr.getString().toArray(new String[0]);
        }
    }

    public static final StringArrayTransform STRING_ARRAY_TRANSFORM = new StringArrayTransform();

    private static class StringOrArrayTransform implements Transformable<Object, String[]> {
        @Override
        public String[] transform(Object in) {
            String serializedList = (String) in;
            // All parsing and its edge cases belong to VcUtil.deserializeList. The input must be a
            // String or null.
            return VcUtil.deserializeList(serializedList);
        }
    }

    public static final StringOrArrayTransform STRING_OR_ARRAY_TRANSFORM = new StringOrArrayTransform();

    private static class StringArraySetTransform implements Transformable<Object, Set<String>> {
        @Override
        public Set<String> transform(Object in) {
            ArrayOfString arrayOfStr = ArrayOfString.class.cast(in);
            if (arrayOfStr == null) {
                return null;
            }
            // Duplicate strings collapse, so the set size can be smaller than the source list.
            return arrayOfStr.getString().stream().collect(Collectors.toSet());
        }
    }

    public static final StringArraySetTransform STRING_SET_SET_TRANSFORM = new StringArraySetTransform();

    /**
     * Appends one result per input element, in input order, including null results. A null input
     * array throws NullPointerException.
     */
    public static <T, S> void transformObjects(T[] in, Transformable<T, S> transformable, Collection<S> out) {
        for (T inObj : in) {
            out.add(transformable.transform(inObj));
        }
    }

    /**
     * Writes results index for index. out must be at least in.length long, and any extra slots are
     * left untouched.
     */
    public static <T, S> void transformObjects(T[] in, Transformable<T, S> transformable, S[] out) {
        for (int i = 0; i < in.length; i++) {
            out[i] = transformable.transform(in[i]);
        }
    }

    /**
     * Predicate used by findMatching to compare one element against a search target.
     */
    public interface Finder<T, S> {
        boolean find(T obj, S target);
    }

    /**
     * Linear scan that returns the first element the finder accepts, or null if none does. A
     * matching null element is indistinguishable from no match.
     */
    public static <T, S> T findMatching(List<T> in, S target, Finder<T,S> finder) {
        for (T obj : in) {
            if (finder.find(obj, target)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Array form of the same first-match scan.
     */
    public static <T, S> T findMatching(T[] in, S target, Finder<T,S> finder) {
        for (T obj : in) {
            if (finder.find(obj, target)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Sleeps before a retry for a number of seconds that grows linearly with the retry number,
     * unless fixed speed is requested.
     */
    public static void waitBetweenRetries(int currentRetryNum, boolean retriesAtFixedSpeed, int delayStep) {
        // Retry 1 gets no delay. Example: retry 3 with a step of 5 gives (3 - 1) * 5 = 10 seconds.
        int delay = (currentRetryNum - 1) * delayStep;
        if (retriesAtFixedSpeed) {
            // Fixed speed ignores both the retry number and the step, so even the first retry
            // waits 1 second.
            delay = 1;
        }
        if (log.isDebugEnabled()) {
            log.debug("Delay step is " + delayStep + " seconds. Will retry after " + delay + " seconds. The retry number is "
                    + currentRetryNum + ".");
        }
        // A zero or negative delay skips sleeping entirely.
        if (delay > 0) {
            try {
                TimeUnit.SECONDS.sleep(delay);
            } catch (InterruptedException interruptedExp) {
                if (log.isDebugEnabled()) {
                    log.debug("waitBetweenRetries interrupted. Continuiing");
                }
                // Restores the interrupt flag so the caller can still see the interruption. The
                // method then returns without waiting out the rest of the delay.
                java.lang.Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Linear back-off form; delayStep is in seconds.
     */
    public static void waitBetweenRetries(int currentRetryNum, int delayStep) {
        waitBetweenRetries(currentRetryNum, false, delayStep);
    }

    /**
     * Checks if the specified advanced configuration is enabled
     *
     * @param advSpec
     *            the advanced configuration spec
     * @param advSpecKey
     *            the name of the advanced configuration key
     * @return true if advanced configuration is enabled
     */
    public static boolean isAdvancedConfigEnabled(AdvancedConfigurationSpec advSpec, String advSpecKey) {
        if (advSpec != null && advSpec.configMap != null) {
            // The value must be a String, or a ClassCastException follows. Boolean.valueOf is true
            // only for "true" in any case; a missing key gives null and therefore false.
            return Boolean.valueOf((String) advSpec.configMap.get(advSpecKey));
        }
        return false;
    }

    /**
     * Checks if the vm is linux vm or not.
     *
     * @param advSpec
     *            the advanced confugiration spec
     * @return true if the vm is linux vm.
     */
    public static boolean isLinuxVm(AdvancedConfigurationSpec advSpec) {
        return isAdvancedConfigEnabled(advSpec, "cloneprep.os.linux");
    }


    public static int getInitialSharesForDynamicTask() {
        // The same fixed share count is returned on every call.
        return 1000000;
    }

    /**
     * Null arrays and null entries count as zero. The int sum is not checked for overflow.
     */
    public static int getTotalShares(Action[] actions) {
        if (actions == null ) {
            return 0;
        }
        int shares = 0;
        for (Action act : actions) {
            if (act != null) {
                shares += act.getShares();
            }
        }
        return shares;
    }

    public static int getTotalShares(Task[] tasks) throws CPException {
        if (tasks == null ) {
            return 0;
        }
        int shares = 0;
        for (Task ts : tasks) {
            if (ts != null) {
                // Each task reports its own total, which can throw CPException; that exception
                // propagates unchanged.
                shares += ts.getTotalShares();
            }
        }
        return shares;
    }

    public static String getInternalTemplateFolderName() {
        // Folder and prefix names are fixed strings. getResyncFolderMoId finds the resync folder
        // by its exact name, so renaming one would stop it from matching folders already created
        // under the old name.
        return "ClonePrepInternalTemplateFolder";
    }

    public static String getReplicaVmFolderName() {
        return "ClonePrepReplicaVmFolder";
    }

    public static String getParentVmFolderName() {
        return "ClonePrepParentVmFolder";
    }

    public static String getResyncVmFolderName() {
        return "ClonePrepResyncVmFolder";
    }

    public static String getInternalTemplatePrefix() {
        return "cp-template-";
    }

    public static String generateInternalTemplateName() {
        // A random UUID makes the name unique per call, for example the prefix followed by a
        // 36-character UUID.
        return getInternalTemplatePrefix() + UUID.randomUUID();
    }

    public static String getReplicaVmPrefix() {
        return "cp-replica-";
    }

    /**
     * Given RP moid, lookup resync vm folder moid under this RP.
     */
    public static String getResyncFolderMoId(IVcConnection vcConnection, String rpMoid) throws CPException {
        String resyncFolderName = getResyncVmFolderName();
        // If no folder with that name exists under the resource pool, the caller gets null instead
        // of an exception.
        CPFolder resyncFolder = vcConnection.getFolderForRPByName(resyncFolderName, rpMoid);
        return resyncFolder == null ? null : resyncFolder.getMoid();
    }

    public static String generateNameByPrefix(String prefix) {
        // Same scheme as generateInternalTemplateName, but with any caller-supplied prefix. A null
        // prefix becomes the text "null".
        return prefix + UUID.randomUUID().toString();
    }

    public static String getParentVmPrefix() {
        return "cp-parent-";
    }

    /**
     * Maps the service-level enum to the vSphere delta disk format. Null info gives null, so no
     * format is chosen. An enum value not listed here throws CPException.
     */
    public static VirtualDisk.DeltaDiskFormat getDeltaDiskFormat(DiskInfo.DeltaDiskFormatInfo diskInfo) throws CPException {
        VirtualDisk.DeltaDiskFormat diskFormat = null;
        if (diskInfo != null) {
            switch (diskInfo.deltaDiskFormat) {
            case RedoLog:
                diskFormat = VirtualDisk.DeltaDiskFormat.redoLogFormat;
                break;
            case SeSparse:
                diskFormat = VirtualDisk.DeltaDiskFormat.seSparseFormat;
                break;
            case Native:
                diskFormat = VirtualDisk.DeltaDiskFormat.nativeFormat;
                break;
            default:
                throw new CPException("Unsupported delta disk format: " + diskInfo.deltaDiskFormat);
            }
        }
        return diskFormat;
    }

    public static DiskInfo.DeltaDiskFormatInfo getOsDeltaDiskFormatInfo(ProvisioningDiskSpec[] diskSpecs) throws CPException {
        // The first OS_PERSISTENT spec wins. Its format info may itself be null, and then null is
        // returned. Null array entries would throw.
        Assert.notNull(diskSpecs, "ProvisioningDiskSpec array is null");
        for (ProvisioningDiskSpec diskSpec : diskSpecs) {
            if (diskSpec.diskType == DiskInfo.DiskType.OS_PERSISTENT) {
                return diskSpec.deltaDiskFormat;
            }
        }
        // Having no OS_PERSISTENT spec at all is an error, not a null result.
        throw new CPException("OS disk spec not found");
    }

    public static VirtualDisk.DeltaDiskFormat getOsDeltaDiskFormat(ProvisioningDiskSpec[] diskSpecs) throws CPException {
        Assert.notNull(diskSpecs, "ProvisioningDiskSpec array is null");
        for (ProvisioningDiskSpec diskSpec : diskSpecs) {
            if (diskSpec.diskType == DiskInfo.DiskType.OS_PERSISTENT) {
                // Same scan as getOsDeltaDiskFormatInfo, then the mapping; a null format info
                // yields null.
                return getDeltaDiskFormat(diskSpec.deltaDiskFormat);
            }
        }
        throw new CPException("OS disk spec not found");
    }

    /**
     * SeSparse type is default, if not specified.
     */
    public static boolean isSeSparse(DiskInfo.DeltaDiskFormatInfo diskFormatInfo) {
        if (diskFormatInfo == null) {
            // getDeltaDiskFormat maps null info to null, but here null counts as SeSparse. Keep
            // the two consistent when changing defaults.
            return true;
        }
        return diskFormatInfo.deltaDiskFormat == DiskInfo.DeltaDiskFormatInfo.DeltaDiskFormat.SeSparse;
    }

    public static ResourcePrimingSpec toPrimingSpec(CloneProvisioningSpec cloneSpec) {
        // Field-by-field shallow copy. Arrays and nested spec objects are shared with the clone
        // spec, not duplicated.
        Assert.notNull(cloneSpec, "Cannot convert to ResourcePrimingSpec as the input CloneProvisioningSpec is null");
        ResourcePrimingSpec primeSpec = new ResourcePrimingSpec();
        primeSpec.advancedConfig = cloneSpec.advancedConfig;
        primeSpec.cloneDiskSpecs = cloneSpec.cloneDiskSpecs;
        primeSpec.cloneProfileId = cloneSpec.cloneProfileId;
        primeSpec.computeSpec = cloneSpec.computeSpec;
        primeSpec.masterVmSpec = cloneSpec.masterVmSpec;
        primeSpec.replicaProfileId = cloneSpec.replicaProfileId;
        primeSpec.storageSpec = cloneSpec.storageSpec;
        primeSpec.vcConnSpec = cloneSpec.vcConnSpec;
        primeSpec.adConnSpec = cloneSpec.adConnSpec;
        // The single compute override becomes a one-element array. A null override stays null
        // rather than becoming an empty array.
        primeSpec.computeOrideSpecs = cloneSpec.computeOrideSpec == null ? null : new ComputeOverrideSpec[] { cloneSpec.computeOrideSpec };
        primeSpec.parentDjoinInfo = cloneSpec.parentDjoinInfo;
        primeSpec.guestCustSpec = cloneSpec.guestCustSpec;
        primeSpec.itMachineName = cloneSpec.itMachineName;
        primeSpec.networkSpecs = cloneSpec.networkSpecs;
        return primeSpec;
    }

    public static ResourcePrimingSpec toPrimingSpec(CloneResyncSpec cloneResyncSpec) {
        Assert.notNull(cloneResyncSpec, "Cannot convert to ResourcePrimingSpec as the input CloneResyncSpec is null");
        ResourcePrimingSpec primeSpec = new ResourcePrimingSpec();
        primeSpec.advancedConfig = cloneResyncSpec.advancedConfig;
        // The resync spec names its disk specs diskSpecs, but they fill the same cloneDiskSpecs
        // slot.
        primeSpec.cloneDiskSpecs = cloneResyncSpec.diskSpecs;
        primeSpec.cloneProfileId = cloneResyncSpec.cloneProfileId;
        primeSpec.computeSpec = cloneResyncSpec.computeSpec;
        primeSpec.masterVmSpec = cloneResyncSpec.newMasterVmSpec; // Pick the new master vm spec
        primeSpec.replicaProfileId = cloneResyncSpec.replicaProfileId;
        primeSpec.storageSpec = cloneResyncSpec.storageSpec;
        primeSpec.vcConnSpec = cloneResyncSpec.vcConnSpec;
        primeSpec.adConnSpec = cloneResyncSpec.adConnSpec;
        // Same null-preserving wrap of the single override as in the clone variant.
        primeSpec.computeOrideSpecs = cloneResyncSpec.computeOrideSpec == null ? null
                : new ComputeOverrideSpec[] { cloneResyncSpec.computeOrideSpec };
        primeSpec.parentDjoinInfo = cloneResyncSpec.parentDjoinInfo;
        primeSpec.guestCustSpec = cloneResyncSpec.guestCustSpec;
        primeSpec.itMachineName = cloneResyncSpec.itMachineName;
        primeSpec.networkSpecs = cloneResyncSpec.networkSpecs;
        return primeSpec;
    }

    public static boolean isHotplugFlipped(Map<String, String> advConfig) {
        // A missing or empty map means hot-plug is not flipped.
        if (advConfig == null || advConfig.isEmpty()) {
            return false;
        }
        String replicaHotplugVal = advConfig.get("devices.hotplug");
        if (StringUtils.isNotEmpty(replicaHotplugVal)) {
            // Only a "devices.hotplug" value of "true", in any case, counts as flipped. Any other
            // non-empty text is false.
            return Boolean.valueOf(replicaHotplugVal);
        } else {
            return false;
        }
    }

    public static void addAdvanceConfigToExtraConfig(Map<String, String> advConfig, String advConfigKey,
            VcConstants.ExtraConfigKey extraConfigkey, Map<VcConstants.ExtraConfigKey, String> extraConfig) {
        // Nothing is written when either map is missing or the advanced map is empty.
        if ((advConfig == null || advConfig.isEmpty()) || extraConfig == null) {
            return;
        }
        String value = advConfig.get(advConfigKey.toString());
        // Null or empty values never overwrite an entry already in extraConfig.
        if (StringUtils.isNotEmpty(value)) {
            extraConfig.put(extraConfigkey, value);
        }
    }

    /**
     * Mutates and returns baseMap, and override values win on duplicate keys. Example: base
     * {a=1,b=2} with override {b=3} becomes {a=1,b=3}. If base is null, the override map itself is
     * returned, not a copy.
     */
    public static Map<String, String> mergeMaps(Map<String, String> baseMap, Map<String, String> orideMap) {
        if (baseMap == null && orideMap == null) {
            return null;
        } else if (baseMap == null && orideMap != null) {
            return orideMap;
        } else if (baseMap != null && orideMap != null) {
            baseMap.putAll(orideMap);
        }
        return baseMap;
    }

    public static Map<VcConstants.ExtraConfigKey, String> toExtraConfigs(Map<String, String> map) {
        // Always returns a new map, never null. Keys not in nonReplicaXConfigKeyMap, including
        // replica-only keys, are dropped, and null values become empty strings.
        Map<VcConstants.ExtraConfigKey, String> xconfigs = new HashMap<>();
        if (map == null || map.isEmpty()) {
            return xconfigs;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            VcConstants.ExtraConfigKey xkey = nonReplicaXConfigKeyMap.get(entry.getKey());
            if (xkey != null) {
                xconfigs.put(xkey, entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return xconfigs;
    }

    public static Map<VcConstants.ExtraConfigKey, String> toExtraConfigsForReplica(Map<String, String> map) {
        // Mirror of toExtraConfigs, but it keeps only keys flagged as replica properties.
        Map<VcConstants.ExtraConfigKey, String> xconfigs = new HashMap<>();
        if (map == null || map.isEmpty()) {
            return xconfigs;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            VcConstants.ExtraConfigKey xkey = replicaXConfigKeyMap.get(entry.getKey());
            if (xkey != null) {
                xconfigs.put(xkey, entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return xconfigs;
    }

    private static Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Double-checked creation. The unlocked volatile read avoids taking the lock once the
        // instance exists, and the second check inside the lock stops two threads from each
        // creating one.
        if (passwordCipher != null) {
            return passwordCipher;
        }
        synchronized (cipherLock) {
            if (passwordCipher == null) {
                // AES in CFB mode with 128-bit segments and no padding, so the ciphertext has the
                // same byte count as the plaintext.
                passwordCipher = Cipher.getInstance("AES/CFB128/NoPadding");
            }
        }
        return passwordCipher;
    }

    private static MessageDigest getDigestInstance() throws NoSuchAlgorithmException {
        // Same double-checked pattern as getCipherInstance. The returned digester is shared and
        // must be locked by each user.
        if (passwordDigester != null) {
            return passwordDigester;
        }
        synchronized (digestLock) {
            if (passwordDigester == null) {
                passwordDigester = MessageDigest.getInstance("SHA-256");
            }
        }
        return passwordDigester;
    }

    /**
     * Derives an AES key and IV from SHA-256 of seed1 followed by seed2. The same seed pair
     * therefore always gives the same key and IV, and the same password always encrypts to the
     * same text. Instances hold only the two seeds.
     */
    private static class MachinePasswordObfuscater {
        private static final CPLogger logger = new CPLogger(MachinePasswordObfuscater.class);

        private final String seed1;
        private final String seed2;

        private MachinePasswordObfuscater(String seed1, String seed2) {
            this.seed1 = seed1;
            this.seed2 = seed2;
        }

        private SecretKeySpec getKey(byte[] digest) throws Exception {
            // SHA-256 gives 32 bytes, so the first 16 become a 128-bit AES key.
            byte[] lowerHalf = new byte[digest.length / 2];
            System.arraycopy(digest, 0, lowerHalf, 0, digest.length / 2);
            SecretKeySpec key = new SecretKeySpec(lowerHalf, "AES");
            return key;
        }

        private IvParameterSpec getIvSpec(byte[] digest) throws Exception {
            // The last 16 bytes become the IV, which matches the 16-byte AES block size that CFB
            // needs.
            byte[] upperHalf = new byte[digest.length / 2];
            System.arraycopy(digest, digest.length / 2, upperHalf, 0, digest.length / 2);
            IvParameterSpec ivSpec = new IvParameterSpec(upperHalf);
            return ivSpec;
        }

        private byte[] asciiCharsToByteArray(char[] input) throws CPException {
            if (input == null) {
                return null;
            }
            byte[] bytes = new byte[input.length];
            for (int i = 0; i < input.length; i++) {
                int checkChar = input[i];
                // Any char of 128 or above is rejected, so each char fits in one byte. Example: a
                // char with value 233 throws CPException.
                if (checkChar >= 128) {
                    throw new CPException("Invalid char to convert to byte. Only ASCII characters are supported.");
                }
                bytes[i] = (byte) input[i];
            }
            return bytes;
        }

        /**
         * Encrypts an ASCII-only password and returns Base64 text. Every failure, including a
         * non-ASCII char, ends up as a CPException.
         */
        private String obfuscate(char[] inputText) throws CPException {
            if (inputText == null) {
                throw new CPException("Input text to be obfuscated is null.");
            }
            byte[] plainText = asciiCharsToByteArray(inputText);
            try {
                MessageDigest md = Util.getDigestInstance();
                StopWatch sw = new StopWatch();
                if (logger.isDebugEnabled()) {
                    logger.debug("obfuscate about to accquire digest lock");
                }
                sw.start();

                byte[] digest;
                // The digester is shared, so it stays locked from update through reset. Otherwise
                // another thread's bytes could mix into this hash.
                synchronized (md) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate digest lock accquired. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                    sw.reset();
                    sw.start();

                    // update then digest hashes the two byte sequences back to back, the same as
                    // hashing seed1 + seed2 as one UTF-8 string.
                    md.update(seed1.getBytes("UTF-8"));
                    digest = md.digest(seed2.getBytes("UTF-8"));
                    // Leaves the shared digester clean for the next user inside the same lock.
                    md.reset();

                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate digest completed. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                }

                // Key and IV are built outside the cipher lock, so the lock is held only while the
                // cipher is used.
                Cipher cipher = Util.getCipherInstance();
                SecretKeySpec key = getKey(digest);
                IvParameterSpec ivSpec = getIvSpec(digest);
                byte[] obfuscatedText = null;

                sw.reset();
                if (logger.isDebugEnabled()) {
                    logger.debug("obfuscate about to accquire cipher lock");
                }
                sw.start();
                // init and doFinal must run under one lock. Otherwise another thread could re-init
                // the shared cipher between them.
                synchronized (cipher) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate cipher lock accquired. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                    sw.reset();
                    sw.start();

                    cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                    obfuscatedText = cipher.doFinal(plainText);

                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("obfuscate cipher completed. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                }

                // The encryption failures caught below are rewrapped, and the original exception
                // is kept as the cause.
                return new String(Base64.encode(obfuscatedText), "UTF-8");

            } catch (Exception e) {
                throw new CPException(e);
            }
        }

        private char[] unobfuscate(String inputText) throws CPException {
            if (inputText == null) {
                throw new CPException("Input text to be unobfuscated is null.");
            }

            try {
                byte[] b64Text = inputText.getBytes("UTF-8");
                byte[] obfuscatedText = Base64.decode(b64Text);

                MessageDigest md = Util.getDigestInstance();
                StopWatch sw = new StopWatch();
                if (logger.isDebugEnabled()) {
                    logger.debug("unobfuscate about to accquire digest lock");
                }
                sw.start();

                byte[] digest;
                synchronized (md) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate digest lock accquired. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                    sw.reset();
                    sw.start();

                    md.update(seed1.getBytes("UTF-8"));
                    digest = md.digest(seed2.getBytes("UTF-8"));
                    md.reset();

                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate digest completed. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                }

                Cipher cipher = Util.getCipherInstance();
                SecretKeySpec key = getKey(digest);
                IvParameterSpec ivSpec = getIvSpec(digest);
                byte[] plainText = null;

                sw.reset();
                if (logger.isDebugEnabled()) {
                    logger.debug("unobfuscate about to accquire cipher lock");
                }
                sw.start();
                synchronized (cipher) {
                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate cipher lock accquired. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                    sw.reset();
                    sw.start();

                    // With CFB and no padding, decrypting with the wrong seeds does not throw; it
                    // just yields different bytes.
                    cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                    plainText = cipher.doFinal(obfuscatedText);

                    sw.stop();
                    if (logger.isDebugEnabled()) {
                        logger.debug("unobfuscate cipher completed. Took " + sw.getElapsedMillis() + " milliseconds");
                    }
                }

                // Turn the individual bytes into chars from ASCII chart
                char[] output = new char[plainText.length];
                for (int i = 0; i < plainText.length; i++) {
                    output[i] = (char) (0xff & plainText[i]);
                }

                return output;
            } catch (Exception e) {
                throw new CPException(e);
            }
        }
    }

    /**
     * Stores the encrypted password and a checksum of the plaintext in xconfig. The checksum comes
     * from generateChecksum, not from the encrypted text. Each null or empty argument fails its
     * assert first.
     */
    public static void constructMachinePassword(String machinePassword, String seed1, String seed2,
            Map<VcConstants.ExtraConfigKey, String> xconfig) throws CPException {
        Assert.notNullOrEmpty(machinePassword, "Machine Password must be supplied for non surrogate clone.");
        Assert.notNullOrEmpty(seed1, "seed1 should not be null.");
        Assert.notNullOrEmpty(seed2, "seed2 should not be null.");
        Assert.notNull(xconfig, "Config map should not be null.");

        String obfuscatedPassword = null;
        String passwordChecksum = null;
        if (machinePassword != null) {
            char[] plainTextPw = machinePassword.toCharArray();
            obfuscatedPassword = obfuscateMachinePassword(plainTextPw, seed1, seed2);
            passwordChecksum = generateChecksum(machinePassword);
        }

        // Both keys are always written, replacing any earlier values in the map.
        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW, obfuscatedPassword);
        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM, passwordChecksum);
    }

    /**
     * Despite the parameter names, both seeds are hashed together, and both the key and the IV
     * come from that one digest. Swapping the seeds changes both.
     */
    public static String obfuscateMachinePassword(char[] machinePassword, String keySeed, String ivSeed)
            throws CPException {
        if ((machinePassword == null) || (keySeed == null) || (ivSeed == null)) {
            throw new CPException(
                    "Failed to encrypt machine password, machine password, key, and IV must be passed.");
        }
        // A new helper object is built on every call. The only shared state is the static cipher
        // and digester.
        MachinePasswordObfuscater obfuscater = new MachinePasswordObfuscater(keySeed, ivSeed);
        return obfuscater.obfuscate(machinePassword);
    }

    public static char[] unobfuscateMachinePassword(String cipherText, String keySeed, String ivSeed)
            throws CPException {
        if ((cipherText == null) || (keySeed == null) || (ivSeed == null)) {
            throw new CPException(
                    "Failed to decrypt machine password, machine password, key, and IV must be passed.");
        }
        MachinePasswordObfuscater obfuscater = new MachinePasswordObfuscater(keySeed, ivSeed);
        return obfuscater.unobfuscate(cipherText);
    }

    /**
     * Returns the Base64 text of SHA-256 over the input's UTF-16LE bytes, two bytes per char.
     * Example: "ab" is hashed as 4 bytes. A check computed elsewhere must use the same encoding. A
     * null input fails inside the try and is rethrown as CPException.
     */
    public static String generateChecksum(String input) throws CPException {
        try {
            MessageDigest md = Util.getDigestInstance();
            synchronized (md) {
                // Hashing and reset happen under the digester lock because the encryption code
                // shares the same instance.
                byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_16LE));
                String checksum = new String(Base64.encode(digest), StandardCharsets.US_ASCII);
                md.reset();
                return checksum;
            }
        } catch (Exception e) {
            log.error("Failed to generate checksum.", e);
            throw new CPException(e);
        }
    }

    /**
     * Given a CPFolder, recursively find all the datacenters underneath the target CPFolder.
     * If we encounter another folder during traversal, recursively call the getDataCentersUnderFolder function.
     *
     * @param dcList to return
     * @return List of data center MoId.
     *
     * @throws CPException
     */
    public static List<String> getDataCentersUnderFolder(IVcSubsystem vcSubsystem, CPFolder folder,
            List<String> dcList) throws CPException {
        // A null folder returns the list unchanged. This also ends the recursion when
        // getFolderByMoid finds no child folder.
        if (folder == null) {
            return dcList;
        }
        Assert.notNull(dcList, "Passed in dcList cannot be null");
        Assert.notNull(vcSubsystem, "Passed in vcSubsystem cannot be null");
        MoType.MoTypeIdPair[] typeIdPairs = folder.getChildEntity();
        // Depth-first walk that adds datacenter ids in child order. Folders are searched
        // recursively and other child types are ignored. The recursion depth equals the folder
        // nesting depth.
        if (typeIdPairs != null && typeIdPairs.length > 0) {
            for (MoType.MoTypeIdPair pair : typeIdPairs) {
                MoType moType = pair.getMoType();
                if (moType == MoType.DATACENTER) {
                    dcList.add(pair.getMoId());
                } else if (moType == MoType.FOLDER) {
                    CPFolder subFolder = vcSubsystem.getFolderByMoid(pair.getMoId());
                    // The same list object is passed down and returned, so every level appends to
                    // one shared list.
                    dcList = Util.getDataCentersUnderFolder(vcSubsystem, subFolder, dcList);
                }
            }
        }
        return dcList;
    }

    public static List<VcSnapshot> flattenSnapshotTree(SnapshotTree ssTree, List<VcSnapshot> flattenedList)
            throws CPException {
        // Fails on a null list, even when ssTree is null.
        Assert.notNull(flattenedList, "Passed in flatternList cannot be null");
        if (ssTree == null) {
            return flattenedList;
        }
        // Preorder: each node is added before its children, depth first. The root is at index 0.
        flattenedList.add(VcInventoryMapperFactory.getInstance().getVcInventoryMapper()
                .SnapshotTreeToVcSnapshot(ssTree));

        List<SnapshotTree> children = ssTree.getChildren();
        if (children != null) {
            for (SnapshotTree sst : children) {
                flattenedList = Util.flattenSnapshotTree(sst, flattenedList);
            }
        }
        return flattenedList;
    }

    public static Map<String, Set<String>> getNicNetworkMoIdsMap(
        ResourceInfo.NetworkSpec[] networkSpecs) {
        // Null or empty input gives null rather than an empty map.
        if (ArrayUtils.isEmpty(networkSpecs)) {
            return null;
        }
        Map<String, Set<String>> nicNetworkMoIdsMap = new HashMap<>();
        for (ResourceInfo.NetworkSpec networkSpec : networkSpecs) {
            // Entries are grouped by nic. Example: specs (nicA, net-1), (nicA, net-2), (nicB,
            // net-1) give {nicA: {net-1, net-2}, nicB: {net-1}}, and a repeated pair is stored
            // once.
            if (!nicNetworkMoIdsMap.containsKey(networkSpec.nic)) {
                nicNetworkMoIdsMap.put(networkSpec.nic, new HashSet<>());
            }
            Set<String> networkMoIds = nicNetworkMoIdsMap.get(networkSpec.nic);
            networkMoIds.add(networkSpec.networkMoId);
        }
        return nicNetworkMoIdsMap;
    }

    /**
     * Returns the network id by backing type. Opaque networks are looked up through the connection
     * to get their moid. DVS backings give the portgroup key. Standard backings give the network
     * reference value. Any other or missing backing gives null.
     */
    public static String getNetworkMoIdForNic(VirtualEthernetCard virtualEthernetCard,
        IVcConnection vcConnection) throws CPException {
        VirtualDeviceBackingInfo backing = virtualEthernetCard.getBacking();
        if (backing instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
            VirtualEthernetCardOpaqueNetworkBackingInfo opaqueNetworkBacking
                = (VirtualEthernetCardOpaqueNetworkBackingInfo) backing;
            CPOpaqueNetwork opaqueNetwork = vcConnection
                .getOpaqueNetworkByNetworkId(opaqueNetworkBacking.getOpaqueNetworkId());
            // An opaque id the connection cannot resolve is logged and yields null, which callers
            // treat as an unknown backing.
            if (opaqueNetwork == null) {
                log.warn("Unable to find OpaqueNetwork with id : {}",
                    opaqueNetworkBacking.getOpaqueNetworkId());
                return null;
            }
            return opaqueNetwork.getMoid();
        } else if (backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo dvsPortgroupBacking
                = (VirtualEthernetCardDistributedVirtualPortBackingInfo) backing;
            return dvsPortgroupBacking.getPort().getPortgroupKey();
        } else if (backing instanceof VirtualEthernetCardNetworkBackingInfo) {
            VirtualEthernetCardNetworkBackingInfo standardSwitchBacking
                = (VirtualEthernetCardNetworkBackingInfo) virtualEthernetCard.getBacking();
            return standardSwitchBacking.getNetwork().getValue();
        } else {
            if (log.isDebugEnabled()) {
                log.error("VirtualEthernetCard found with unknown network backing type");
                log.debug(
                    "Supports only DvsPortGroup/OpaqueNetwork as the target network. "
                    + "Standard switch supports only preserve mac");
            }
        }
        return null;
    }

    /**
     * Returns true only if some clone NIC is on a network that is not among that NIC's target
     * networks. A NIC count mismatch gives false, and NICs with no target or an unknown backing
     * are skipped.
     */
    public static boolean hasNetworkSpecChangedForFastRefresh(Map<String,
        Set<String>> nicNetworkMoIdsMap, CPVirtualMachine recomposeClone,
        IVcConnection vcConnection) throws CPException {
        // Without a target map, derive it from the network devices of the clone's master vm.
        Map<String, Set<String>> targetNicNetworkMoIdsMap = nicNetworkMoIdsMap;
        if (targetNicNetworkMoIdsMap == null || targetNicNetworkMoIdsMap.isEmpty()) {
            List<VirtualEthernetCard> masterVmNetworkDevices
                = Util.getMasterVmNetworkDevices(vcConnection, recomposeClone);
            targetNicNetworkMoIdsMap = new HashMap<String, Set<String>>();
            if (CollectionUtils.isNotEmpty(masterVmNetworkDevices)) {
                for (VirtualEthernetCard nic : masterVmNetworkDevices) {
                    Set<String> networkMoidSet = new HashSet<>();
                    // Each master NIC becomes one entry keyed by its label. The set holds null if
                    // the backing is unknown, and a null never matches a clone NIC.
                    networkMoidSet.add(Util.getNetworkMoIdForNic(nic, vcConnection));
                    targetNicNetworkMoIdsMap.put(nic.getDeviceInfo().getLabel(), networkMoidSet);
                }
            }
        }

        List<VirtualEthernetCard> networkDevices = new ArrayList<VirtualEthernetCard>();
        // Only ethernet cards among the clone's current devices take part in the comparison.
        for (VirtualDevice device : recomposeClone.getCurrentDevices()) {
            if (device instanceof VirtualEthernetCard) {
                VirtualEthernetCard enetCard = (VirtualEthernetCard) device;
                networkDevices.add(enetCard);
            }
        }

        // Example: two target labels against three clone NICs returns false at once, so no change
        // is reported even if networks differ.
        if (targetNicNetworkMoIdsMap.size() != networkDevices.size()) {
            log.warn("The number of NICs on the recompose clone does not match the number of NICs in the target spec.");
            return false;
        }
        for (VirtualEthernetCard networkDevice : networkDevices) {
            String nic = networkDevice.getDeviceInfo().getLabel();
            // Clone NICs are matched to targets by device label, so a label that only the clone
            // has is skipped, not treated as a change.
            Set<String> networks = targetNicNetworkMoIdsMap.get(nic);
            if (CollectionUtils.isEmpty(networks)) {
                log.warn("Unable to find target networks for nic {}. Skipping network reconfiguration.",
                    nic);
                continue;
            }
            String existingNetworkMoid = getNetworkMoIdForNic(networkDevice, vcConnection);
            if (StringUtils.isEmpty(existingNetworkMoid)) {
                log.warn("Unknown backing network type found for nic {}. Skipping network reconfiguration.",
                    nic);
                continue;
            }
            if (!networks.contains(existingNetworkMoid)) {
                // The first NIC on an unexpected network decides the result; the remaining NICs
                // are not checked.
                return true;
            }
        }
        return false;
    }

    public static List<VirtualEthernetCard> getMasterVmNetworkDevices(
    IVcConnection vcConnection, CPVirtualMachine vm) throws CPException {
        // The master vm is found through the instance UUID stored in this vm's master metadata.
        // Both lookups fail an assert when the data or the vm is missing.
        InternalVmLookupUtil.MasterVmProperties replicaMasterVmCoreProps
            = InternalVmLookupUtil.parseMasterVmCoreProperties(vm.getMasterMetaData());
        String masterVmUuid = replicaMasterVmCoreProps.getMasterUuid();
        Assert.notNull(masterVmUuid, "MasterMetaData is missing in vm " + vm.getName());
        CPVirtualMachine masterVm = vcConnection.getVirtualMachineByInstanceUUID(masterVmUuid);
        Assert.notNull(masterVm,"Master vm with UUID " + masterVmUuid + " is missing");
        List<VirtualEthernetCard> masterVmNetworkDevices = masterVm.getEthernetCards(false);
        // An empty result is only logged. The caller still receives the empty or null list.
        if (CollectionUtils.isEmpty(masterVmNetworkDevices)) {
            log.warn("No network device found in the master vm: {}. "
                + "Default network assignment won't work. We will keep the networks as is.",
                masterVm.getMoid());
        }
        return masterVmNetworkDevices;
    }

    /**
     * Resolves an instance UUID to a moid, then the moid to a vm; a null from either step throws
     * CPException.
     */
    public static CPVirtualMachine getVirtualMachineByInstanceUUID(IVcConnection vcConnection,
            String vmInstanceUuid) throws CPException {
        String vmMoid = null;
        CPVirtualMachine vm = null;
        try {
            vmMoid = vcConnection.getVmMoId(vmInstanceUuid);
            if (vmMoid == null) {
                throw new CPException("Failed to get VM Moid from instance UUID " + vmInstanceUuid);
            }

            vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            if (vm == null) {
                throw new CPException("Failed to get VM from VM Moid " + vmMoid);
            }
        } catch (CPVcSubsystemException | CPVcException | CPInvalidParameterException e) {
            // A null vmMoid means the first lookup failed, so the message names the UUID;
            // otherwise it names the moid. Only the original exception's message is carried into
            // the new CPException.
            String errorLog = vmMoid == null
                    ? "Failed to get VM Moid from instance UUID " + vmInstanceUuid
                    : "Failed to get VM from VM Moid " + vmMoid;

            throw new CPException(errorLog + " : " + e.getMessage());
        }
        return vm;
    }
}
