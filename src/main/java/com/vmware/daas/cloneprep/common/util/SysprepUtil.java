package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.CustomizationStrategy;
import com.vmware.daas.cloneprep.service.GuestCustomizationSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.vim25hic.CustomizationFixedName;
import com.vmware.vim25hic.CustomizationGuiUnattended;
import com.vmware.vim25hic.CustomizationIdentification;
import com.vmware.vim25hic.CustomizationIdentitySettings;
import com.vmware.vim25hic.CustomizationLinuxPrep;
import com.vmware.vim25hic.CustomizationPassword;
import com.vmware.vim25hic.CustomizationSpec;
import com.vmware.vim25hic.CustomizationSysprep;
import com.vmware.vim25hic.CustomizationSysprepRebootOption;
import com.vmware.vim25hic.CustomizationSysprepText;
import com.vmware.vim25hic.CustomizationWinOptions;

/**
 * Utility functions for Sysprep customization
 */
public class SysprepUtil {

    private static final CPLogger log = new CPLogger(com.vmware.daas.cloneprep.common.util.SysprepUtil.class);

    /**
     * Checks if the guest OS customization type for the given master VM is sysprep
     * @param spec - source template specification
     * @return true if guest customization type is sysprep
     */
    public static boolean isSysprepCustomization(SourceTemplateSpec spec) {
        // A null spec is treated as not sysprep.
        return spec != null && "sysprep".equalsIgnoreCase(spec.customizationType);
    }

    /**
     * Checks if the customization strategy is Sysprep OS customization and domain join
     * @param guestCustSpec - guest OS customization specification
     * @return true if domain join option is supported for the strategy
     */
    public static boolean isSysprepDomainJoinEnabled(GuestCustomizationSpec guestCustSpec) {
        if (guestCustSpec == null) {
            return false;
        }
        if (guestCustSpec.custStrategy == null) {
            // Writes the derived strategy back into the caller's spec, so later calls reuse it.
            guestCustSpec.custStrategy = CustomizationStrategy.determineCustomizationStrategy(guestCustSpec);
        }
        return guestCustSpec.custStrategy.equals(CustomizationStrategy.SYSPREP_DOMAIN_JOIN);
    }

    /**
     * Validates Sysprep spec and build a VM customization spec and set appropriately.
     * @param spec - VM customization spec
     */
    private static void buildVMCustomizationSpecforIC(CustomizationSpec spec) throws CPException {
        Assert.notNull(spec, "VM Customization Spec should not be null");

        // Validation must come before the cast below. A non-Sysprep identity then raises a
        // CPException with a readable message instead of a ClassCastException.
        validateSysprepCustomizationSpec(spec);

        CustomizationSysprep sysprep = (CustomizationSysprep) spec.getIdentity();

        //Ensure that GUI unattended mode is not enabled as it is unsuitable/not helpful for instant clones,
        //which do not have a GUI
        CustomizationGuiUnattended guiUnat = sysprep.getGuiUnattended();
        // Setting the auto-logon count to 0 together with disabling auto-logon ensures no logon is
        // attempted.
        guiUnat.setAutoLogon(false);
        guiUnat.setAutoLogonCount(0);
    }

    /**
     * Build VM customization spec for workgroup join in Sysprep CustomizationSpec
     *
     * @param spec - VM customization spec
     * @throws CPException
     */
    public static void buildVMCustomizationSpecforWorkgroupJoin(CustomizationSpec spec) throws CPException {
        Assert.notNull(spec, "VM Customization Spec should not be null");
        // Shared Sysprep validation and GUI settings are applied before the workgroup-specific
        // fields.
        buildVMCustomizationSpecforIC(spec);

        CustomizationSysprep sysprep = (CustomizationSysprep) spec.getIdentity();

        //Set the workgroup name
        CustomizationIdentification id = sysprep.getIdentification();
        id.setJoinWorkgroup("WORKGROUP");
        // Clears the domain fields so that values from an earlier domain-join setup on the same
        // spec are not carried over alongside the workgroup.
        id.setJoinDomain(null);
        id.setDomainAdmin(null);
        id.setDomainAdminPassword(null);

        CustomizationWinOptions options = (CustomizationWinOptions) spec.getOptions();
        // A workgroup clone shuts down after Sysprep instead of rebooting, unlike the domain-join
        // path.
        options.setReboot(CustomizationSysprepRebootOption.SHUTDOWN);
    }

    /**
     * Build VM Customization spec for domain join in Sysprep CustomizationSpec
     *
     * @param spec       - VM Customization spec
     * @param computerName  - computer name
     * @param AdConnSpec  - AD connection specification to join the AD
     */
    public static void buildVMCustomizationSpecforDomainJoin(CustomizationSpec spec, String computerName,
                                                             AdConfig.AdConnectionSpec AdConnSpec) throws CPException {
        Assert.notNull(spec, "VM Customization Spec should not be null");
        Assert.notNull(computerName, "Computer name should not be null");
        Assert.notNull(AdConnSpec, "AD Connection Spec should not be null");

        buildVMCustomizationSpecforIC(spec);

        CustomizationSysprep sysprep = (CustomizationSysprep) spec.getIdentity();

        //Set the computer name to the given one
        CustomizationFixedName fixedComputerName = new CustomizationFixedName();
        fixedComputerName.setName(computerName);
        // Fixes the computer name, so each clone needs its own spec with a distinct name.
        sysprep.getUserData().setComputerName(fixedComputerName);
        //Set the domain join details
        CustomizationIdentification id = sysprep.getIdentification();
        // Clears the workgroup so that it does not conflict with the domain join.
        id.setJoinWorkgroup(null);
        id.setJoinDomain(AdConnSpec.adConnId.fqdn);
        id.setDomainAdmin(AdConnSpec.adConnId.userName);
        CustomizationPassword pwd = new CustomizationPassword();
        pwd.setValue(AdConnSpec.password);
        // The password is passed as given, marked as plain text, not pre-encrypted.
        pwd.setPlainText(true);
        id.setDomainAdminPassword(pwd);

        //If setting up Windows Domain Join, we need to reboot after SysPrep is complete.
        CustomizationWinOptions options = (CustomizationWinOptions) spec.getOptions();
        options.setReboot(CustomizationSysprepRebootOption.REBOOT);
    }

    /**
     * Check if CustomizationSpec is Sysprep Customization spec.
     * @param spec - the VM CustomizationSpec of the source VM
     * @return true- if it is a sysprep customization spec
     * @throws CPException - if it is not a sysprep customization spec (e.g. unsupported OS)
     */
    private static boolean validateSysprepCustomizationSpec(CustomizationSpec spec) throws CPException {
        Assert.notNull(spec, "VM Customization Spec should not be null");

        boolean isValidSpec = false;
        String errString = null;

        // Check for a Sysprep Spec.  Nothing else is supported
        CustomizationIdentitySettings idset = spec.getIdentity();
        // Only a structured Sysprep identity is accepted. Linux prep and custom answer-file
        // Sysprep are rejected with their own messages.
        if (idset instanceof CustomizationSysprep) {
            isValidSpec = true;
        } else if (idset instanceof CustomizationLinuxPrep) {
            errString = "Customization specification with Linux guest OS is not supported for instant clones";
        } else if (idset instanceof CustomizationSysprepText) {
            errString = "Customization specification with custom SysPrep answer file is not supported"
                    + " for instant clones";
        } else {
            errString = String.format("Unsupported customization spec type: %s", idset.getClass().toString());
        }

        // This method returns only true. Every invalid spec throws, so callers can rely on the
        // identity being a CustomizationSysprep afterwards.
        if (!isValidSpec) {
            Assert.notNull(errString, "Error string should not be null");
            log.error(errString);
            throw new CPException(errString);
        }
        return isValidSpec;
    }
}
