/*
 * Holds one VM's configuration, resource pool moId and environment-browser moId. These come from
 * an ObjectContent read with the property set from getPropertySet. The constructor picks each
 * value by property name and expected type; anything absent or of another type stays null.
 * vmConfigOptions is not filled from that read and stays null until setVmConfigOptions is called.
 * getVcDisks is a standalone helper that keeps the virtual disks from a device list.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A VM's configuration as read from the VC server in one property call: its config, resource
 * pool and environment browser.
 */
public class VirtualMachine {

   public static enum PowerState {
      PowerOff,
      PowerOn,
      Suspended
   }

   /**
    * These names are used both to request the properties and to match them in the constructor, so
    * the two stay in step.
    */
   private static final String PROP_CONFIG = "config";
   private static final String PROP_RESOURCE_POOL = "resourcePool";
   private static final String PROP_ENV_BROWSER = "environmentBrowser";

   private final String vmMoId;
   private VirtualMachineConfigInfo config;
   private String resourcePool;
   private String envBrowser;
   /**
    * Never set by the constructor.
    */
   private VmConfigOptions vmConfigOptions;

   public VirtualMachine(final ObjectContent content, final String vmMoId, final String serviceUrl,
                         final String userName) {
      this.vmMoId = vmMoId;
      // If the same property name appears twice, the later value wins.
      for (DynamicProperty dp : content.getPropSet()) {
         Object val = dp.getVal();
         if (PROP_CONFIG.equals(dp.getName()) && val instanceof VirtualMachineConfigInfo) {
            config = (VirtualMachineConfigInfo) val;
         } else if (PROP_RESOURCE_POOL.equals(dp.getName()) && val instanceof ManagedObjectReference) {
            // Only the moId value is kept; the reference's type is dropped.
            resourcePool = ((ManagedObjectReference) val).getValue();
         } else if (PROP_ENV_BROWSER.equals(dp.getName()) && val instanceof ManagedObjectReference) {
            envBrowser = ((ManagedObjectReference) val).getValue();
         }
      }
   }

   /**
    * The VM properties to read.
    */
   public static PropertySpec getPropertySet() {
      PropertySpec ps = new PropertySpec();
      ps.setType(MoType.VIRTUAL_MACHINE.toString());
      // setAll(false) limits the read to the three paths below.
      ps.setAll(false);
      ps.getPathSet().add(PROP_CONFIG);
      ps.getPathSet().add(PROP_RESOURCE_POOL);
      ps.getPathSet().add(PROP_ENV_BROWSER);
      return ps;
   }

   /**
    * The virtual disks among the devices.
    */
   public static List<com.vmware.vim25hic.VirtualDisk> getVcDisks(final List<VirtualDevice> devices) {
      // A null device list gives an empty result; the disks keep the device order.
      List<com.vmware.vim25hic.VirtualDisk> ret = new ArrayList<>();
      if (devices != null) {
         for (VirtualDevice d : devices) {
            if (d instanceof com.vmware.vim25hic.VirtualDisk) {
               ret.add((com.vmware.vim25hic.VirtualDisk) d);
            }
         }
      }
      return ret;
   }

   public String getVmMoId() {
      return vmMoId;
   }

   public VirtualMachineConfigInfo getConfig() {
      return config;
   }

   public String getVersion() {
      // Null when no config was read.
      return config == null ? null : config.getVersion();
   }

   public String getResourcePool() {
      return resourcePool;
   }

   public String getEnvBrowser() {
      return envBrowser;
   }

   public VmConfigOptions getVmConfigOptions() {
      return vmConfigOptions;
   }

   public void setVmConfigOptions(final VmConfigOptions vmConfigOptions) {
      this.vmConfigOptions = vmConfigOptions;
   }
}
