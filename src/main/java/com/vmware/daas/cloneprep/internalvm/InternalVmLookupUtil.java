/*
 * Builds, serializes, parses and compares the property sets that identify the internal VMs derived
 * from a master VM snapshot. The from*Spec methods copy the relevant fields of each request spec
 * into an InternalVmLookupSpec. The getMasterVm*Properties methods turn that lookup spec into a
 * MasterVmProperties. MasterVmProperties flattens its basic, extended and infrastructure maps into
 * sorted key=value strings, optionally URL-encoded, so two property sets can be matched by plain
 * string equality against metadata read from a VM. workNeededForPriming checks a finished lookup
 * task and reports whether any template, parent, replica or CBRC digest work is still pending.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.InternalVmLookupTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Util to get master VM properties for lookup
 *
 */
public class InternalVmLookupUtil {

    private static final CPLogger log = new CPLogger(InternalVmLookupUtil.class);

    /**
     * This class helps for searching the internal VM given the caller InternalVmLookupSpec
     */
    public static class MasterVmProperties implements Comparable<CPVirtualMachine> {

        /**
         * Versions of the master properties metadata.
         */
        public static enum Version {
            /**
             * Declaration order matters: BasicProperty.isInVersion compares ordinals, so a new
             * version must be appended after V1 to include every older key.
             */
            V0, V1;

            /**
             * Returns the V0 compatible customization type: CLONEPREP if no customization spec name
             * is given, SYSPREP otherwise.
             */
            public static InternalVmCustomizationType getV0CompatibleCustType(String custSpec) {
                return (custSpec == null) ?
                        InternalVmCustomizationType.CLONEPREP :
                        InternalVmCustomizationType.SYSPREP;
            }
        }

        /**
         * Used as the default version when flattening, and written as the PROP_VERSION value by
         * getMasterVmProperties, so a change here alters every newly generated metadata string.
         */
        public final static Version currentVersion = Version.V1;

        /**
         * Each constant carries the key text written into the metadata, whether it belongs to the
         * image subset used by flattenImage, and the first version that includes it; V1-only keys
         * are left out when matching against V0 metadata.
         */
        private enum BasicProperty {
            PROP_MASTER_VM_UUID("master.uuid", true),
            PROP_SS_CREATION_TIME("ss.creation-time", true),
            PROP_SS_ID("ss.id", true),
            PROP_DOMAIN_FQDN("domain.fqdn"),
            PROP_CBRC("cbrc"),
            PROP_SPEC_NAME("spec"),
            PROP_DISKS("disks"),
            PROP_DISK_TYPE("disk.type"),
            PROP_DISK_SIZE("disk.size"),
            PROP_DISK_FORMAT("disk.format"),
            PROP_DISK_GRAIN_SIZE("disk.grain"),
            PROP_VERSION("version", Version.V1),
            PROP_CUST_TYPE("cust.type", Version.V1),
            ;

            private final String key;
            private final boolean isImageProp;
            private final Version version;

            private BasicProperty(String key) {
                this(key, false);
            }

            private BasicProperty(String key, boolean isImageProp) {
                this(key, isImageProp, Version.V0);
            }

            private BasicProperty(String key, Version version) {
                this(key, false, version);
            }

            private BasicProperty(String key, boolean isImageProp, Version version) {
                this.key = key;
                this.isImageProp = isImageProp;
                this.version = version;
            }

            public boolean isImageProp() {
                return isImageProp;
            }

            /**
             * A key is included when its introducing version is not newer than the requested one:
             * PROP_CUST_TYPE (V1) is in V1 but not in V0, while PROP_CBRC (V0) is in both.
             */
            public boolean isInVersion(Version ver) {
                return (version.ordinal() <= ver.ordinal());
            }

            /**
             * The metadata key text doubles as toString, and flattenBasicInternal and the parse
             * lookups both depend on this, so changing a key string stops old metadata from
             * matching.
             */
            @Override
            public String toString() {
                return key;
            }

        }

        /**
         * Serialized by enum name, so the flattened form reads like
         * "PROP_CPU=2&PROP_RAM_IN_MB=4096"; renaming a constant changes the metadata format.
         */
        public static enum ExtendedProperty {
            PROP_CPU,
            PROP_RAM_IN_MB,
            PROP_CORES_PERSOCKET,
        }

        /**
         * Written only by flattenAll, with keys taken from toString, which for this enum is the
         * constant name.
         */
        public static enum InfraProperty {
            RESOURCE_POOL,
            CLONE_DS,
            TIERING_DS,
        }

        /**
         * Each map starts empty and holds at most one value per key, enforced by the add*Property
         * methods; the getters return null for keys never added.
         */
        private Map<BasicProperty, String> basicProps;
        private Map<ExtendedProperty, String> extProps;
        private Map<InfraProperty, String> infraProps;

        /**
         * REALM_SEP only joins the three realms in flattenAll, while SEP and EQ are also what
         * parseMetaData splits on, so raw values must not contain "&", though "=" inside a value
         * survives because the split is limited to two parts.
         */
        private static final String REALM_SEP = ";";
        private static final String SEP = "&";
        private static final String EQ = "=";

        public static final String DISK_PREFIX = "disk.";
        private static final String DISK_SEP = ",";

        /**
         * The bracket pair wraps the comma-separated per-disk entries stored as the single
         * PROP_DISKS value.
         */
        private static final String DISK_PROPS_START = "[";
        private static final String DISK_PROPS_END = "]";

        public MasterVmProperties() {
            basicProps = new HashMap<>();
            extProps = new HashMap<>();
            infraProps = new HashMap<>();
        }

        /**
         * Adds PROP_DISKS exactly once per call; each qualifying spec is serialized through a
         * throwaway MasterVmProperties so its own keys come out sorted and unencoded, and the
         * outer flatten encodes the whole string only once.
         */
        private void addAttachableDiskProperties(ProvisioningDiskSpec[] specs, InternalVmType type) {
            Assert.notNull(specs, "DiskSpec cannot be null");

            StringBuilder strb = new StringBuilder();
            int i = 0;
            for (ProvisioningDiskSpec spec : specs) {
                if (spec.diskType.isAttachable
                        && !spec.diskType.isAttachable) {

                    // A helper instance is used so that flattenBasic's sorting and SEP/EQ
                    // formatting are reused for one disk's keys.
                    MasterVmProperties helper = new MasterVmProperties();
                    helper.addBasicProperty(BasicProperty.PROP_DISK_TYPE, spec.diskType.name());

                    if (spec.attachableDiskInfo != null
                            && spec.attachableDiskInfo.newDiskInfo != null) {
                        helper.addBasicProperty(BasicProperty.PROP_DISK_SIZE, String.valueOf(spec.attachableDiskInfo.newDiskInfo.diskSize));
                    }
                    // Delta disk format is only added to the parent VM metadata.
                    if (type == InternalVmType.PARENT
                            && spec.deltaDiskFormat != null
                            && spec.deltaDiskFormat.deltaDiskFormat != null) {
                        helper.addBasicProperty(BasicProperty.PROP_DISK_FORMAT, spec.deltaDiskFormat.deltaDiskFormat.name());
                        helper.addBasicProperty(BasicProperty.PROP_DISK_GRAIN_SIZE, String.valueOf(spec.deltaDiskFormat.grainSize));
                    }
                    // The post-increment makes every entry after the first get a leading comma,
                    // giving e.g. "disk.size=10&disk.type=X,disk.type=Y".
                    if (i++ > 0) {
                        strb.append(DISK_SEP);
                    }
                    strb.append(helper.flattenBasic(false));
                }
            }
            // Called unconditionally, so a second call on the same instance trips the
            // duplicate-key assertion in addBasicProperty.
            addBasicProperty(BasicProperty.PROP_DISKS, DISK_PROPS_START + strb.toString() + DISK_PROPS_END);
        }

        /**
         * Adding the same key twice fails the assertion instead of overwriting, which protects the
         * property builders below from silently replacing a value.
         */
        private void addBasicProperty(BasicProperty key, String value) {
            Assert.that(!basicProps.containsKey(key), "Property Key: " + key + " was already added.");
            basicProps.put(key, value);
        }

        private void addExtendedProperty(ExtendedProperty key, String value) {
            Assert.that(!extProps.containsKey(key), "Property Key: " + key + " was already added.");
            extProps.put(key, value);
        }

        private void addInfraProperty(InfraProperty key, String value) {
            Assert.that(!infraProps.containsKey(key), "Property Key: " + key + " was already added.");
            infraProps.put(key, value);
        }


        /**
         * Produces a single unencoded string of the form basic;extended;infra, e.g.
         * "cbrc=true&master.uuid=u1;PROP_CPU=2;CLONE_DS=[ds-1]&RESOURCE_POOL=rp-1"; an empty realm
         * still leaves its separator, giving something like "a=b;;c=d".
         */
        public String flattenAll() {
            boolean encode = false;
            return flattenBasic(encode)
                    + REALM_SEP + flattenExtended(encode, null)
                    + REALM_SEP + flattenInfra(encode);
        }

        /**
         * The URL-encoded form at currentVersion is the one compareTo compares against the
         * metadata stored on a VM.
         */
        public String flattenBasic() {
            return flattenBasic(true);
        }

        public String flattenBasic(boolean encode) {
            return flattenBasicInternal(encode, false, currentVersion);
        }

        public String flattenBasic(boolean encode, Version version) {
            return flattenBasicInternal(encode, false, version);
        }

        public String getMasterUuid() {
            return basicProps.get(BasicProperty.PROP_MASTER_VM_UUID);
        }

        public String getSnapshotId() {
            return basicProps.get(BasicProperty.PROP_SS_ID);
        }

        /**
         * fromStringValue yields UNKNOWN when cust.type is absent, which is the case for V0
         * metadata; the type is then inferred from the spec name, so a stored spec name means
         * SYSPREP and none means CLONEPREP.
         */
        public InternalVmCustomizationType getCustomizationType() {
            InternalVmCustomizationType custType = InternalVmCustomizationType.fromStringValue(basicProps.get(BasicProperty.PROP_CUST_TYPE));
            if (custType == InternalVmCustomizationType.UNKNOWN) {
                // Type is not set in the metadata.
                // In this case determine type based on spec name
                custType = MasterVmProperties.Version.getV0CompatibleCustType(getSpecName());
            }
            return custType;
        }

        public String getSpecName() {
            return basicProps.get(BasicProperty.PROP_SPEC_NAME);
        }

        public String getCPU() {
            return extProps.get(ExtendedProperty.PROP_CPU);
        }

        public String getRAMInMB() {
            return extProps.get(ExtendedProperty.PROP_RAM_IN_MB);
        }

        public String getCoresPerSocket() {
            return extProps.get(ExtendedProperty.PROP_CORES_PERSOCKET);
        }

        /**
         * Keeps only the three image keys (master uuid, snapshot creation time, snapshot id),
         * unencoded; all of them are V0 keys, so the version argument filters nothing here.
         */
        public String flattenImage() {
            return flattenBasicInternal(false, true, currentVersion);
        }

        /**
         * Key strings are sorted before joining so the output does not depend on HashMap iteration
         * order; without this, equal property sets could flatten differently and fail the string
         * comparisons in compareBasic and compareTo.
         */
        private String flattenBasicInternal(boolean encode, boolean isImageOnly, Version version) {
            List<String> sortedKeyList = new ArrayList<String>();
            Map<String, BasicProperty> rawKeyMap = new HashMap<>();

            // rawKeyMap maps each sorted string back to its enum constant so the value can be read
            // from basicProps after sorting.
            for (BasicProperty key : basicProps.keySet()) {
                if (key.isInVersion(version)
                        && (!isImageOnly || key.isImageProp())) {
                    sortedKeyList.add(key.toString());
                    rawKeyMap.put(key.toString(), key);
                }
            }

            Collections.sort(sortedKeyList);

            StringBuilder strb = new StringBuilder();
            int i = 0;
            for (String rawKey : sortedKeyList) {
                if (i++ > 0) {
                    strb.append(SEP);
                }
                // A value that was added as null is written as the text "null" by
                // StringBuilder.append.
                strb.append(rawKey).append(EQ).append(basicProps.get(rawKeyMap.get(rawKey)));
            }

            // Encoding runs over the whole joined string, so "&" becomes "%26" and "=" becomes
            // "%3D"; the UTF-8 charset name is always supported, making the catch effectively
            // unreachable.
            if (encode) {
                try {
                    return URLEncoder.encode(strb.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new CPRuntimeException(e);
                }
            } else {
                return strb.toString();
            }
        }

        public String flattenExtended() {
            return flattenExtended(true, null);
        }

        /**
         * compareTo uses this to compare everything except cores per socket, which is then checked
         * by its own rules.
         */
        public String flattenExtendedWithout(ExtendedProperty removeKey) {
            return flattenExtended(true, removeKey);
        }

        /**
         * Same sorted key=value scheme as the basic realm but with no version filter; removeKey,
         * when non-null, drops that one key from the output.
         */
        public String flattenExtended(boolean encode, ExtendedProperty removeKey) {
            List<String> sortedKeyList = new ArrayList<String>();
            Map<String, ExtendedProperty> rawKeyMap = new HashMap<>();

            for (ExtendedProperty key : extProps.keySet()) {
                if (key != removeKey) {
                    sortedKeyList.add(key.name());
                    rawKeyMap.put(key.name(), key);
                }
            }

            Collections.sort(sortedKeyList);

            StringBuilder strb = new StringBuilder();
            int i = 0;
            for (String rawKey : sortedKeyList) {
                if (i++ > 0) {
                    strb.append(SEP);
                }
                strb.append(rawKey).append(EQ).append(extProps.get(rawKeyMap.get(rawKey)));
            }

            if (encode) {
                try {
                    return URLEncoder.encode(strb.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new CPRuntimeException(e);
                }
            } else {
                return strb.toString();
            }
        }

        /**
         * Same sorted key=value scheme as the other realms, reached only through flattenAll.
         */
        private String flattenInfra(boolean encode) {
            List<String> sortedKeyList = new ArrayList<String>();
            Map<String, InfraProperty> rawKeyMap = new HashMap<>();

            for (InfraProperty key : infraProps.keySet()) {
                sortedKeyList.add(key.toString());
                rawKeyMap.put(key.toString(), key);
            }

            Collections.sort(sortedKeyList);

            StringBuilder strb = new StringBuilder();
            int i = 0;
            for (String rawKey : sortedKeyList) {
                if (i++ > 0) {
                    strb.append(SEP);
                }
                strb.append(rawKey).append(EQ).append(infraProps.get(rawKeyMap.get(rawKey)));
            }

            if (encode) {
                try {
                    return URLEncoder.encode(strb.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new CPRuntimeException(e);
                }
            } else {
                return strb.toString();
            }
        }

        /**
         * Builds an encoded extended string from the VM's live CPU, memory and cores-per-socket; a
         * null getter result becomes the text "null" through string concatenation, which
         * parseMasterVmExtendedProperties later checks for.
         */
        private static String flattenExtendedPropertiesFromVm(CPVirtualMachine vm, ExtendedProperty removeKey) {
            Assert.notNull(vm, "CPVirtualMachine is null");

            MasterVmProperties p = new MasterVmProperties();
            if (ExtendedProperty.PROP_CPU != removeKey) {
                p.addExtendedProperty(ExtendedProperty.PROP_CPU, "" + vm.getNumOfCpu());
            }
            if (ExtendedProperty.PROP_RAM_IN_MB != removeKey) {
                p.addExtendedProperty(ExtendedProperty.PROP_RAM_IN_MB, "" + vm.getMemorySizeInMB());
            }
            if (ExtendedProperty.PROP_CORES_PERSOCKET != removeKey) {
                p.addExtendedProperty(ExtendedProperty.PROP_CORES_PERSOCKET, "" + vm.getCoresPerSocket());
            }
            return p.flattenExtended();
        }

        /**
         * Only 0 (match) or -1 (no match, or the VM could not be read) are ever returned, so
         * callers can use this only as an equality test, not for ordering.
         */
        @Override
        public int compareTo(CPVirtualMachine vm) {

            if (vm == null) {
                return -1;//vm as bigger
            }

            String vmFlattenedMetaData = null;
            try {
                vmFlattenedMetaData = vm.getMasterMetaData();
            } catch (CPException e) {
                log.error("Failed to get flattened meta data from vm: " + vm.getName() + ", assume not meta data not equal", e);
                return -1; //vm as bigger
            }

            // The VM's stored metadata is compared in encoded form, and in the version recorded in
            // that metadata, so V0 VMs are matched without the V1-only keys.
            if (!compareBasic(vmFlattenedMetaData, true)) {
                return -1; //vm as bigger
            }

            // When no compute override was recorded, a basic match alone counts as equal and the
            // VM's hardware is not checked.
            if (!extProps.isEmpty()) {
                if (StringUtils.equals(flattenExtended(),
                        flattenExtendedPropertiesFromVm(vm, null))) {
                    return 0;
                }

                // If anything other than cores per socket differs, such as CPU or RAM, the VM does
                // not match.
                if (!StringUtils.equals(flattenExtendedWithout(ExtendedProperty.PROP_CORES_PERSOCKET),
                        flattenExtendedPropertiesFromVm(vm, ExtendedProperty.PROP_CORES_PERSOCKET))) {
                    return -1; //vm as bigger
                }

                // Only coresPerSocket differs: the comparison passes if none was supplied, or if "1"
                // was supplied and the VM reports 1 or no value
                String coresPerSocketSupplied = extProps.get(ExtendedProperty.PROP_CORES_PERSOCKET);
                Integer coresPerSocketRetrieved = vm.getCoresPerSocket();
                if (coresPerSocketSupplied == null) {
                    return 0;
                }
                // With supplied "1" and the VM reporting null or 1, the result is 0; with supplied
                // "1" and VM 2, or supplied "2" with any VM value, it is -1.
                if ((coresPerSocketRetrieved != null && coresPerSocketRetrieved.intValue() != 1)
                        || !"1".equals(coresPerSocketSupplied)) {
                    return -1; //vm as bigger
                }
                return 0;
            }
            return 0;
        }

        // compare to input metadata String
        public boolean compareBasic(String metadata, boolean isEncoded) {
            // Reads the version from the given metadata and flattens this instance in that same
            // version and encoding, so metadata without a version key is compared without version
            // and cust.type; for example, "cbrc=true&master.uuid=u1" matches only if this
            // instance's V0 keys flatten to exactly that.
            Version version = getVersion(metadata, isEncoded);
            return StringUtils.equals(flattenBasic(isEncoded, version), metadata);
        }

        /**
         * Decodes when asked, then splits on "&" into segments and each segment at the first "="
         * into key and value; a segment without "=" leaves no value at index 1 and throws, and a
         * repeated key keeps its last value.
         */
        private static Map<String, String> parseMetaData(String metaData, boolean isEncoded) throws CPException {
            String decodedMetadata = null;
            Map<String, String> propMap = new HashMap<>();
            if (isEncoded) {
                try {
                    decodedMetadata = URLDecoder.decode(metaData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("Corrupted master metadata.");
                    throw new CPException("Cannot decode master metdata from " + metaData, e);
                }
            } else {
                decodedMetadata = metaData;
            }
            String[] props = decodedMetadata.split(SEP);
            for (String prop : props) {
                String[] entry = prop.split(EQ,2);
                propMap.put(entry[0], entry[1]);
            }
            return propMap;
        }

        // Gets Version from meta data String
        public static Version getVersion(String metaData, boolean isEncoded) {
            Version version;
            try {
                Map<String, String> propMap = parseMetaData(metaData, isEncoded);
                String vStr = propMap.get(BasicProperty.PROP_VERSION.toString());
                // A missing version key gives Version.valueOf(null), which throws, and so does
                // unparsable metadata; the catch maps all of these to V0, which is what makes old
                // metadata without a version key compare as V0.
                version = Version.valueOf(vStr);

            } catch (Exception e) {

                // Return V0 if metadata parse failed.
                version = Version.V0;
            }
            return version;
        }
    }

    /**
     * Gets InternalVmLookupSpec from ResourcePrimingSpec for the CP master VM lookup and generation
     */
    public static InternalVmLookupSpec fromPrimingSpec(ResourcePrimingSpec primeSpec) {

        // Same as the two-argument form with no compute override, so no extended properties are
        // derived from this lookup spec.
        return fromPrimingSpec(primeSpec, null);
    }

    /**
     * Gets InternalVmLookupSpec from ResourcePrimingSpec and ComputeOrrideSpec
     * for CP master VM lookup and generation
     */
    public static InternalVmLookupSpec fromPrimingSpec(ResourcePrimingSpec primeSpec, ComputeOverrideSpec computeOrrideSpec) {

        // Copies the request fields by reference into a new lookup spec, and takes the domain FQDN
        // from the AD connection when it has an id, otherwise from the parent domain-join info,
        // otherwise leaves it null.
        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");

        InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();
        lookupSpec.masterVmSpec = primeSpec.masterVmSpec;
        lookupSpec.datastores = primeSpec.storageSpec;
        lookupSpec.resourcePool = primeSpec.computeSpec;
        lookupSpec.cloneDiskSpecs = primeSpec.cloneDiskSpecs;
        lookupSpec.advancedConfig = primeSpec.advancedConfig;
        lookupSpec.guestCustSpec = primeSpec.guestCustSpec;
        lookupSpec.computeOrrideSpec = computeOrrideSpec;

        if (primeSpec.adConnSpec != null && primeSpec.adConnSpec.adConnId != null) {
            lookupSpec.fqdn = primeSpec.adConnSpec.adConnId.fqdn;
        } else if (primeSpec.parentDjoinInfo != null) {
            lookupSpec.fqdn = primeSpec.parentDjoinInfo.fqdn;
        }

        return lookupSpec;
    }

    /**
     * Gets InternalVmLookupSpec from CloneProvisioningSpec for the CP master VM lookup and generation
     */
    public static InternalVmLookupSpec fromProvisionSpec(CloneProvisioningSpec provSpec) {

        // Same mapping as fromPrimingSpec, except that the compute override comes from the
        // provisioning spec itself.
        Assert.notNull(provSpec, "CloneProvisioningSpec is null");

        InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();
        lookupSpec.masterVmSpec = provSpec.masterVmSpec;
        lookupSpec.datastores = provSpec.storageSpec;
        lookupSpec.resourcePool = provSpec.computeSpec;
        lookupSpec.cloneDiskSpecs = provSpec.cloneDiskSpecs;
        lookupSpec.guestCustSpec = provSpec.guestCustSpec;
        lookupSpec.computeOrrideSpec = provSpec.computeOrideSpec;
        lookupSpec.advancedConfig = provSpec.advancedConfig;

        if (provSpec.adConnSpec != null && provSpec.adConnSpec.adConnId != null) {
            lookupSpec.fqdn = provSpec.adConnSpec.adConnId.fqdn;
        } else if (provSpec.parentDjoinInfo != null) {
            lookupSpec.fqdn = provSpec.parentDjoinInfo.fqdn;
        }

        return lookupSpec;
    }

    /**
     * Gets InternalVmLookupSpec from CloneFinalizeSpec for the CP master VM lookup
     */
    public static InternalVmLookupSpec fromFinalizeSpec(CloneFinalizeSpec finalizeSpec) {

        // Only the master VM spec, guest customization spec and AD-connection FQDN are copied;
        // storage, compute, disk specs and the parent domain-join fallback are not set.
        Assert.notNull(finalizeSpec, "CloneFinalizeSpec is null");

        InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();
        lookupSpec.masterVmSpec = finalizeSpec.masterVmSpec;
        lookupSpec.guestCustSpec = finalizeSpec.guestCustSpec;

        if (finalizeSpec.adConnSpec != null && finalizeSpec.adConnSpec.adConnId != null) {
            lookupSpec.fqdn = finalizeSpec.adConnSpec.adConnId.fqdn;
        }

        return lookupSpec;
    }

    /**
     * Gets InternalVmLookupSpec from CloneResyncSpec for the CP master VM lookup and generation
     */
    public static InternalVmLookupSpec fromResyncSpec(CloneResyncSpec resyncSpec) {

        Assert.notNull(resyncSpec, "CloneResyncSpec is null");

        InternalVmLookupSpec lookupSpec = new InternalVmLookupSpec();
        // The lookup targets the resync spec's new master VM, so properties built from it describe
        // the post-resync image.
        lookupSpec.masterVmSpec = resyncSpec.newMasterVmSpec;
        lookupSpec.datastores = resyncSpec.storageSpec;
        lookupSpec.resourcePool = resyncSpec.computeSpec;
        lookupSpec.cloneDiskSpecs = resyncSpec.diskSpecs;
        lookupSpec.guestCustSpec = resyncSpec.guestCustSpec;
        lookupSpec.computeOrrideSpec = resyncSpec.computeOrideSpec;
        lookupSpec.advancedConfig = resyncSpec.advancedConfig;

        if (resyncSpec.adConnSpec != null && resyncSpec.adConnSpec.adConnId != null) {
            lookupSpec.fqdn = resyncSpec.adConnSpec.adConnId.fqdn;
        } else if (resyncSpec.parentDjoinInfo != null) {
            lookupSpec.fqdn = resyncSpec.parentDjoinInfo.fqdn;
        }

        return lookupSpec;
    }

    /**
     *
     * Get master VM properties specified in core properties,
     * core properties has to be same between parent and replica
     *
     * @throws CPException
     */
    public static MasterVmProperties getMasterVmProperties(IVcConnection vcConnection, InternalVmLookupSpec lookupSpec, InternalVmType type)
            throws CPException {
        CPVirtualMachine masterVm = null;
        // A blank instance UUID is resolved by loading the VM by moid; a moid that finds no VM is
        // reported as a CPException instead of producing metadata without a UUID.
        String masterInstanceUuid = lookupSpec.masterVmSpec.vmInstanceUuid;
        if (StringUtils.isBlank(masterInstanceUuid)) {
            masterVm = vcConnection.getVirtualMachineByMoid(lookupSpec.masterVmSpec.vmMoId);
            if (masterVm == null) {
                throw new CPException("LookupSpec does not contain vmInstanceUuid,and failed to retrieve master VM with moid: " + lookupSpec.masterVmSpec.vmMoId);
            }
            masterInstanceUuid = masterVm.getInstanceUuid();
        }

        MasterVmProperties masterVmMetaDataProperties = new MasterVmProperties();

        // Writes the current version so later compareBasic calls flatten this VM's metadata with
        // the V1 key set.
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_VERSION, MasterVmProperties.currentVersion.toString());

        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID, masterInstanceUuid);
        String snapshotId = lookupSpec.masterVmSpec.snapshotId;
        // Exactly one of the two snapshot keys is written: the snapshot id when present, otherwise
        // the creation time, which parseMasterVmCoreProperties later requires at least one of.
        if (StringUtils.isBlank(snapshotId)) {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME, "" + lookupSpec.masterVmSpec.snapshotCreateTime);
        } else {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_ID, snapshotId);
        }

        // The FQDN is lowercased so differing case does not produce different metadata, and a
        // missing FQDN becomes an empty value rather than the text "null".
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN, lookupSpec.fqdn == null ? "" : lookupSpec.fqdn.toLowerCase());

        // The spec name is recorded only for SYSPREP, matching the V0 rule in which a present spec
        // name implies SYSPREP.
        InternalVmCustomizationType custType = InternalVmCustomizationType.determineCustomizationType(lookupSpec);
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_CUST_TYPE, custType.getValue());
        if (custType.equals(InternalVmCustomizationType.SYSPREP)) {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SPEC_NAME, lookupSpec.masterVmSpec.customizationSpecName);
        }

        // Dereferences the resource pool spec, so the lookup spec must carry compute settings.
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_CBRC, "" + lookupSpec.resourcePool.enableCBRC);

        // The disk specs must be non-null, since addAttachableDiskProperties asserts it, and the
        // VM type decides whether delta disk format entries are written.
        masterVmMetaDataProperties.addAttachableDiskProperties(lookupSpec.cloneDiskSpecs, type);

        // Extended compute properties are recorded only for parent and replica VMs that have an
        // override, which is what lets compareTo check those VMs' CPU and RAM.
        if ((type == InternalVmType.PARENT
                || type == InternalVmType.REPLICA)
                && lookupSpec.computeOrrideSpec != null) {
            masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CPU, "" + lookupSpec.computeOrrideSpec.numCPU);
            masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_RAM_IN_MB, "" + lookupSpec.computeOrrideSpec.memoryInMB);
            // A non-positive cores-per-socket is left out, so compareTo treats it as not supplied
            // and accepts any cores value on the VM.
            if (lookupSpec.computeOrrideSpec.coresPerSocket > 0) {
                masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET, "" + lookupSpec.computeOrrideSpec.coresPerSocket);
            }
        }

        return masterVmMetaDataProperties;
    }

    /**
     *  Get master VM all deployment properties: core, extended and infrastructure properties
     *
     * @throws CPException
     */
    public static MasterVmProperties getMasterVmAllDeploymentProperties(IVcConnection vcConnection, InternalVmLookupSpec lookupSpec) throws CPException {

        // Add core properties, core properties has to be same between parent and replica
        MasterVmProperties masterVmMetaDataProperties = InternalVmLookupUtil.getMasterVmCoreProperties(vcConnection, lookupSpec);

        // CBRC is added here because the core builder does not add it, so the two calls never
        // collide on the duplicate-key assertion.
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_CBRC, "" + lookupSpec.resourcePool.enableCBRC);

        // Unlike getMasterVmProperties, the override is recorded whatever the VM type.
        if (lookupSpec.computeOrrideSpec != null) {
            masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CPU, "" + lookupSpec.computeOrrideSpec.numCPU);
            masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_RAM_IN_MB, "" + lookupSpec.computeOrrideSpec.memoryInMB);
            if (lookupSpec.computeOrrideSpec.coresPerSocket > 0) {
                masterVmMetaDataProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET, "" + lookupSpec.computeOrrideSpec.coresPerSocket);
            }
        }

        masterVmMetaDataProperties.addInfraProperty(MasterVmProperties.InfraProperty.RESOURCE_POOL, lookupSpec.resourcePool.resourcePoolMoId);
        // The clone datastore ids are stored in Arrays.toString form, e.g. "[ds-1, ds-2]", so
        // their order is part of the value.
        masterVmMetaDataProperties.addInfraProperty(MasterVmProperties.InfraProperty.CLONE_DS, Arrays.toString(lookupSpec.datastores.cloneDatastoreMoIds));

        // A blank tiering datastore is omitted rather than stored as an empty value.
        if (StringUtils.isNotBlank(lookupSpec.datastores.tieringDatastoreMoId)) {
            masterVmMetaDataProperties.addInfraProperty(MasterVmProperties.InfraProperty.TIERING_DS, lookupSpec.datastores.tieringDatastoreMoId);
        }

        return masterVmMetaDataProperties;
    }

    /**
     * Get master VM properties as configured for one parent, core properties
     * include properties which have to equal for parent and replica
     *
     * @throws CPException
     */
    public static MasterVmProperties getMasterVmCoreProperties(IVcConnection vcConnection, InternalVmLookupSpec lookupSpec) throws CPException {

        CPVirtualMachine masterVm = null;
        String masterInstanceUuid = lookupSpec.masterVmSpec.vmInstanceUuid;
        // Same moid fallback as getMasterVmProperties, but when the cached VM has no instance UUID
        // it is reloaded synchronously into the cache before the UUID is read.
        if (StringUtils.isBlank(masterInstanceUuid)) {
            masterVm = vcConnection.getVirtualMachineByMoid(lookupSpec.masterVmSpec.vmMoId);
            if (masterVm == null) {
                throw new CPException("LookupSpec does not contain vmInstanceUuid,and failed to retrieve master VM with moid: " + lookupSpec.masterVmSpec.vmMoId);
            }
            if (StringUtils.isBlank(masterVm.getInstanceUuid())) {
                masterVm = vcConnection.addVmsToCacheSync(lookupSpec.masterVmSpec.vmMoId);
            }
            masterInstanceUuid = masterVm.getInstanceUuid();
        }

        MasterVmProperties masterVmMetaDataProperties = new MasterVmProperties();

        // No version, customization or CBRC keys are written, only the UUID, one snapshot key and
        // the FQDN, the keys that must match between a parent and its replica.
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID, masterInstanceUuid);

        String snapshotId = lookupSpec.masterVmSpec.snapshotId;
        if (StringUtils.isBlank(snapshotId)) {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME, "" + lookupSpec.masterVmSpec.snapshotCreateTime);
        } else {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_ID, snapshotId);
        }

        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN, lookupSpec.fqdn == null ? "" : lookupSpec.fqdn.toLowerCase());

        return masterVmMetaDataProperties;
    }

    /**
     * Parse master VM core properties from encoded master metadata
     *
     * @throws CPException
     */
    public static MasterVmProperties parseMasterVmCoreProperties(String masterMetaData) throws CPException {
        // Expects URL-encoded metadata; a decode failure surfaces as a CPException from
        // parseMetaData.
        Map<String, String> propMap = MasterVmProperties.parseMetaData(masterMetaData, true);

        String version = propMap.get(MasterVmProperties.BasicProperty.PROP_VERSION.toString());
        String masterVmUuid = propMap.get(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID.toString());
        String masterVmSSCreateTime = propMap.get(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME.toString());
        String masterVmSnapshotId = propMap.get(MasterVmProperties.BasicProperty.PROP_SS_ID.toString());
        String domainFqdn = propMap.get(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN.toString());
        String custType = propMap.get(MasterVmProperties.BasicProperty.PROP_CUST_TYPE.toString());
        String specName = propMap.get(MasterVmProperties.BasicProperty.PROP_SPEC_NAME.toString());

        // Metadata without a master UUID, or without both snapshot keys, is rejected, so every
        // returned instance can be matched against a specific snapshot.
        if (masterVmUuid == null || (masterVmSSCreateTime == null && masterVmSnapshotId == null)) {
            log.error("Corrupted master metadata. Unable to parse master vms uuid/snapshot creation time or id.");
            throw new CPException("Unable to parse master vms uuid/snapshot create time or id from " + masterMetaData);
        }
        MasterVmProperties masterVmMetaDataProperties = new MasterVmProperties();
        // The version is copied even if absent, in which case a null value is stored and flattens
        // as "version=null".
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_VERSION, version);
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_MASTER_VM_UUID, masterVmUuid);
        if (masterVmSSCreateTime != null) {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_CREATION_TIME, masterVmSSCreateTime);
        }
        if (masterVmSnapshotId != null) {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SS_ID, masterVmSnapshotId);
        }
        // For V0 metadata without cust.type, the V0 rule is applied, so the rebuilt properties
        // always carry a customization type.
        if (custType == null) {
            // Look at spec name to decide on custType since there may be old metadata without custType
            custType = MasterVmProperties.Version.getV0CompatibleCustType(specName).getValue();
        }
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_CUST_TYPE, custType);
        // A stored spec name is kept only for SYSPREP, mirroring how getMasterVmProperties writes
        // it.
        if(specName != null && custType.equals(InternalVmCustomizationType.SYSPREP.getValue())) {
            masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_SPEC_NAME, specName);
        }
        // The FQDN is copied as stored; if the key is missing, a null value is stored.
        masterVmMetaDataProperties.addBasicProperty(MasterVmProperties.BasicProperty.PROP_DOMAIN_FQDN, domainFqdn);

        return masterVmMetaDataProperties;
    }

    /**
     * Build master VM extended properties from the given VM
     *
     * @throws CPException
     */
    public static MasterVmProperties parseMasterVmExtendedProperties(CPVirtualMachine vm) throws CPException {
        // Flattens the VM's hardware and then parses it back, so all three keys are always
        // present; values the VM reports as null come back as the text "null".
        String extendedProps = MasterVmProperties.flattenExtendedPropertiesFromVm(vm, null);
        Map<String, String> propMap = MasterVmProperties.parseMetaData(extendedProps, true);

        String vmCpu = null;
        String vmRam = null;
        String vmCoresPerSocket = null;

        MasterVmProperties masterVmExtProperties = new MasterVmProperties();

        vmCpu = propMap.get(MasterVmProperties.ExtendedProperty.PROP_CPU.toString());
        vmRam = propMap.get(MasterVmProperties.ExtendedProperty.PROP_RAM_IN_MB.toString());
        vmCoresPerSocket = propMap.get(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET.toString());

        // "null" marks a value the VM did not report, so that key is skipped rather than stored as
        // text.
        if (!vmCpu.equals("null")) {
            masterVmExtProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CPU, vmCpu);
        }

        if (!vmRam.equals("null")) {
            masterVmExtProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_RAM_IN_MB, vmRam);
        }

        if (!vmCoresPerSocket.equals("null")) {
            masterVmExtProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET, vmCoresPerSocket);
        } else {
            // A VM with no reported cores per socket is recorded as "1", matching compareTo's rule
            // that treats a missing VM value as 1.
            masterVmExtProperties.addExtendedProperty(MasterVmProperties.ExtendedProperty.PROP_CORES_PERSOCKET, "1");
        }


        return masterVmExtProperties;
    }


    /**
     * Defaults createParents to true for the per-link work check.
     */
    public static boolean workNeededForPriming(IVcConnection vcConnection, InternalVmLookupTask postExecuteTask, boolean isCheckNeedForDebugState)
    {
        return workNeededForPriming(vcConnection, postExecuteTask, isCheckNeedForDebugState, true);
    }

    /**
     * Method to determine whether any work is needed for the priming of the VM.
     * <p>
     * Having any work needed means that the VM either needs to be created or replicas and/or parent snapshot needs to be constructed on the
     * internal VM.
     * </p>
     * <p>
     * NOTE: The process of creating parents/replicas on the internal VM is deemed to be the priming process.
     * </p>
     *
     * @param postExecuteTask the post execution task snapshot of the internal VM
     * @param isCheckNeedForDebugState if true, work is always deemed needed.
     * @param createParents passed to the work check of each proposed link.
     * @return true if any work is needed for the priming the VM
     */
    public static boolean workNeededForPriming(IVcConnection vcConnection, InternalVmLookupTask postExecuteTask, boolean isCheckNeedForDebugState, boolean createParents) {

        // Checks run in order and the first hit returns true: the debug flag, a missing internal
        // template, a link reporting work, then a replica whose CBRC digest algorithm differs from
        // its host's.
        Assert.notNull(postExecuteTask, "InternalVmLookupTask must be passed in.");

        if (isCheckNeedForDebugState) {

            if (log.isDebugEnabled()) {
                log.debug("workNeededForPriming is true since isCheckNeedForDebugState is set");
            }
            return true;
        }

        CPVirtualMachine getExistingInternalTemplate = postExecuteTask.getExistingInternalTemplate();
        if (getExistingInternalTemplate == null) {

            if (log.isDebugEnabled()) {
                log.debug("workNeededForPriming is true since internal template VM does not exist.");
            }

            return true;
        }

        // The template is known to exist past this point, so the proposed view decides whether any
        // parents or replicas remain to be built.
        InternalVmViewGenerator.ProposedInternalVmView proposedView = postExecuteTask.getProposedView();
        List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmLink> proposedLinks = proposedView.getProposedLinks();

        for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmLink proposedLink : proposedLinks) {

            // createParents is passed through so the link itself decides whether a missing parent
            // counts as work.
            if (proposedLink.workNeeded(createParents)) {

                if (log.isDebugEnabled()) {
                    log.debug("workNeededForPriming is true for " + postExecuteTask.getLogString() + " ProposedView:" + proposedView);
                }
                return true;
            }

            // Work is also needed when the replica's CBRC digest algorithm type differs from its host's.
            String replicaMoid = null;
            // A link whose proposed replica spec or modification spec is absent yields no moid and
            // skips the digest check.
            if (proposedLink.proposedReplicaVmSpec != null
                    && proposedLink.proposedReplicaVmSpec.modSpec != null) {

                replicaMoid = proposedLink.proposedReplicaVmSpec.modSpec.getVmMoid();
            }

            if (StringUtils.isNotEmpty(replicaMoid)) {

                try {
                    CPVirtualMachine replica = vcConnection.getVirtualMachineByMoid(replicaMoid);
                    if (replica == null) {
                        log.warn("Not be able to retrieve the existing replica vm {}.", replicaMoid);
                        // A replica that cannot be loaded is logged and skipped instead of
                        // counting as work, and the loop moves on to the next link.
                        continue;
                    }
                    // A replica that reports no digest algorithm is treated as type 0, so it needs
                    // work only when its host reports a non-zero type.
                    long replicaDigestAlgoType = (replica.getDigestAlgoType() != null) ? replica.getDigestAlgoType().longValue() : 0;
                    long hostDigestAlgoType = vcConnection.getHostByMoid(replica.getHost()).getDigestAlgoType();
                    if (replicaDigestAlgoType != hostDigestAlgoType) {
                        log.debug("We need to recompute the CBRC digest for replica vm: {}. Current digest algo type: {}, and target digest algo type: {}.", replicaMoid, replicaDigestAlgoType, hostDigestAlgoType);
                        return true;
                    }
                } catch (CPException e) {
                    // A lookup failure is only logged, so one unreachable replica neither stops
                    // the scan nor makes work needed.
                    log.warn("Not be able to retrieve the existing replica vm {}.", replicaMoid);
                }
            }
        }

        // Reached only when the template exists and no link needs work or a digest recompute.
        return false;
    }

}
