/*
 * Manages vCenter connections for the clone-prep service and lists clone VMs through them.
 * initialize opens a VC connection for each spec, plus a vAPI subsystem when compute policy is
 * supported and enabled, then sets a static flag. shutdownVc removes one VC's clients under a
 * static lock and may tear down the whole service once none remain. teardown shuts down all
 * connections, vAPI subsystems and the task callback manager, then clears the flag. listClones
 * finds clones on one VC by template or by clone UUID and turns them into CloneInfo records,
 * optionally with power state.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCallbackManager;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ClonePrepVcServiceImpl extends BaseClonePrepServiceImpl {
    private static final CPLogger logger = new CPLogger(ClonePrepVcServiceImpl.class);
    /**
     * Static, so shared by every instance. It is set true at the end of initialize and false at
     * the end of teardown, and read by shutdownVc and isInitialized.
     */
    private static volatile Boolean serviceInited = Boolean.FALSE;
    /**
     * Only shutdownVc takes this lock, so concurrent shutdownVc calls run one at a time;
     * initialize and teardown do not synchronize on it.
     */
    private static final Object lock = new Object();


    public ClonePrepVcServiceImpl() {
    }

    @Override
    public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault {
        // The base initialization runs first; if it throws, no VC connection is attempted and the
        // flag stays false.
        super.initialize(initSpec);
        if (initSpec.vcConnectionSpecList != null) {
            for(VcConfig.VcConnectionSpec vcSpec : initSpec.vcConnectionSpecList) {
                try {
                    VimClientConfig vcConfig =
                            new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName,
                                    vcSpec.password, true, vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo,
                                    vcSpec.computePolicies, vcSpec.featureSet,Boolean.TRUE.equals(vcSpec.parentsDisabled));
                    // The vAPI subsystem is requested only when the feature set supports compute
                    // policy and the policies enable it; otherwise only the VC connection is
                    // requested.
                    if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet) && ComputePolicy.isEnabled(vcSpec.computePolicies)) {
                        VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);
                    }
                    // The returned connection is not kept here; listClones later calls the same
                    // factory method with a config built from the same spec fields.
                    VcConnectionFactory.getInstance().getVcConnection(vcConfig);
                } catch (Exception e) {
                    // A failure is logged per spec and the loop continues, so the service is still
                    // marked initialized even if every connection failed.
                    logger.error("Failed to connect with the vcConnection: " + (vcSpec != null ? vcSpec.vcConnId : null), e);
                }
            }
        }
        serviceInited = true;
    }

    public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) {
        logger.info("shutdownVc() invoked for " + vcSpec.vcConnId.urlEndPoint);
        try {
            synchronized (lock) {
                if (logger.isDebugEnabled()) {
                    logger.debug("start to shutdownVc for " + vcSpec.vcConnId.urlEndPoint);
                }
                // Before initialization, nothing is unregistered and the method returns quietly.
                if (!serviceInited) {
                    logger.info("ClonePrep Service is not initialized.");
                    return;
                }

                // The config is built from the same fields, in the same order, as in initialize so
                // it describes the same VC client to the factories.
                VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                        vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
                        vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,Boolean.TRUE.equals(vcSpec.parentsDisabled));
                VcConnectionFactory.unregisterVcClient(vcConfig);
                // The vAPI client is unregistered only under the same condition that created it in
                // initialize.
                if (Feature.COMPUTE_POLICY.isSupported(vcSpec.featureSet) && ComputePolicy.isEnabled(vcSpec.computePolicies)) {
                    VapiSubsystemFactory.unregisterVapiClient(vcConfig);
                }
                Collection<IVcConnection> vcConnections = VcConnectionFactory.getAllVcConnections();
                Collection<IVapiSubsystem> vapiSubsystems = VapiSubsystemFactory.getAllVapiSubsystems();

                // shutdown ngvc if the last VC is removed.
                boolean vcSystemsEmpty = vapiSubsystems.isEmpty() && vcConnections.isEmpty();
                // A missing property counts as false. A value that is not a Boolean makes the cast
                // throw, which the outer catch logs.
                Boolean tearDownOnLasVc = (Boolean) ConfigManager.getProperty(PublicConfigKey.TEARDOWN_ON_LAST_VC);
                tearDownOnLasVc = tearDownOnLasVc == null ? false : tearDownOnLasVc;
                // Example: with two VCs registered, removing the first leaves one connection and
                // nothing more happens; removing the second leaves both collections empty, and
                // with the property true the whole service is torn down while still holding the
                // lock.
                if (vcSystemsEmpty && tearDownOnLasVc) {
                    try {
                        logger.info("Last vc removed. Shutting down ngvc instance");
                        teardown();
                    } catch (Exception ex) {
                        logger.error("Failure while shutting down ngvc instance.", ex);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("finish shutdownVc for " + vcSpec.vcConnId.urlEndPoint);
                }
            }
        } catch (Exception e) {
            logger.error("Failure while shutting down vc.", e);
        }
    }

    @Override
    public void teardown() {
        // While CommonProvisioningService is initialized, the base teardown of shared objects is
        // skipped, but the VC connections, vAPI subsystems and callback manager below are still
        // shut down.
        if (CommonProvisioningServiceImpl.isInitialized()) {
            logger.debug("CommonProvisioningService is initialized. Skipping teardown of shared objects.");
        } else {
            super.teardown();
        }
        try {
            logger.info("Shutting down all VcConnections.");
            VcConnectionFactory.shutdown();
            logger.info("Shutting down vapi subsystem");
            VapiSubsystemFactory.shutdown();
            logger.info("Shutting down VcTask Callback Manager");
            VcTaskCallbackManager.teardown();
        } catch (Exception e) {
            logger.error("Fail to tear down clonePrep service properly.", e);
        }
        // The flag is cleared even when one of the shutdown calls above threw.
        serviceInited = Boolean.FALSE;
    }

    public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        List<CloneInfo> cloneInfoList = new ArrayList<>();
        try {
            // Any exception from the init check, validation or the VC calls reaches the catch
            // below and is rethrown as a clone-prep fault.
            super.checkInit();
            ClonePrepInputValidator.validate(cloneInfoSpec);

            VcConfig.VcConnectionSpec vcSpec      = cloneInfoSpec.vcConnSpec;
            VimClientConfig           vcConfig    = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
                    vcSpec.vcConnId.userName, vcSpec.password, true,
                    vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,Boolean.TRUE.equals(vcSpec.parentsDisabled));
            IVcConnection             vcConnection =
                    VcConnectionFactory.getInstance().getVcConnection(vcConfig);
            Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");

            logger.debug("Retrieving clone(s) with template ID {} from VC {}",
                    cloneInfoSpec.templateId, vcConnection.getServiceUrl());
            Set<CPVirtualMachine> vms;
            // A null or empty UUID array means all VMs for the template; otherwise each UUID is
            // looked up on its own. For example, three UUIDs with one unknown give a set of two
            // VMs and one warning.
            if (cloneInfoSpec.cloneUUIDs == null || cloneInfoSpec.cloneUUIDs.length == 0) {
                vms = vcConnection.getVirtualMachinesForTemplate(cloneInfoSpec.templateId);
            } else {
                vms = new HashSet<>();
                for (String cloneUUID : cloneInfoSpec.cloneUUIDs) {
                    CPVirtualMachine vm = vcConnection.getVirtualMachineByCloneUUID(cloneUUID);
                    if (vm != null) {
                        vms.add(vm);
                    } else {
                        logger.warn("No clone with cloneUUID {} for template {} found on VC {}",
                                cloneUUID, cloneInfoSpec.templateId, vcConnection.getServiceUrl());
                    }
                }
            }
            // No matching clones is not an error; the caller gets an empty list.
            if (vms.isEmpty()) {
                logger.warn("No clone(s) with template ID {} found on VC {}",
                        cloneInfoSpec.templateId, vcConnection.getServiceUrl());
                return cloneInfoList;
            }

            Map<String, CPVirtualMachine.VmRuntimeProperties> runtimeProps = null;
            // Power state is fetched in one batched call for all matched VM moids, and only when
            // extended info is requested.
            if (cloneInfoSpec.requestExtendedInfo) {
                Set<String> vmMoids = vms.stream().map(vm -> vm.getMoid()).collect(Collectors.toSet());
                String[] properties = new String[]{"runtime.powerState"};
                runtimeProps = vcConnection.getVmsRuntimePropertiesMap(vmMoids, Arrays.asList(properties));
            }

            for (CPVirtualMachine vm : vms) {
                CloneInfo cloneInfo = new CloneInfo();
                cloneInfo.name = vm.getName();
                cloneInfo.moid = vm.getMoid();
                cloneInfo.instanceUUID = vm.getInstanceUuid();
                cloneInfo.cloneUUID = vm.getCloneUuid();
                cloneInfo.customizationState = vm.getCustomizationState();
                if (cloneInfoSpec.requestExtendedInfo) {
                    // The runtime map is keyed by moid, the same key collected into vmMoids above.
                    CPVirtualMachine.VmRuntimeProperties runtime = runtimeProps.get(vm.getMoid());
                    cloneInfo.powerState = runtime.getPowerState().toString();
                }
                cloneInfoList.add(cloneInfo);
            }
        } catch (Exception e) {
            logger.error("Failed to get clones for template {}", cloneInfoSpec.templateId, e);
            throw FaultUtil.toCPFault(e);
        }
        return cloneInfoList;
    }


    /**
     * Reports the static flag, so the answer is shared by all instances.
     */
    public static boolean isInitialized() {
        return serviceInited;
    }

}
