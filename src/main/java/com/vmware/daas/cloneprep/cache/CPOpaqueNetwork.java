/*
 * Tracks port usage for one cached opaque network, on top of the state it inherits from CPNetwork.
 * The used-port count lives in the nested BasicProperties. reservePort and unreservePort change
 * that count under the cache manager's selector lock, and setNumUsedPorts overwrites it directly.
 * Free ports are worked out from the count against a fixed maximum, and transform produces a
 * VcNetwork tagged as opaque.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;

import java.util.Set;

/**
 * A network MO specific structure. This class has a lot more state compared to CPNetwork to keep track
 * of each opaque network specific details.
 *
 */
public class CPOpaqueNetwork extends CPNetwork {
   
   private static final CPLogger logger = new CPLogger(CPOpaqueNetwork.class);   
   
   // Max number of ports of an opaque network.
   private static final int OPAQUE_NETWORK_MAX_CONNECTIONS = 65536;
   
   /**
    * Holds the mutable state: the VM set, the network id and type, and the used-port count. The id
    * and type getters read through props, so setOpaqueNetworkProps must have been called before
    * they are used.
    */
   CPOpaqueNetwork.BasicProperties basic = new CPOpaqueNetwork.BasicProperties();

   CPOpaqueNetwork(ObjectStore store, String moid) {
      super(store, moid);
   }

   public static class OpaqueNetworkProps {
      String opaqueNetworkId;      
      String opaqueNetworkType;            

      public OpaqueNetworkProps(String opaqueNetworkId, String type) {
         this.opaqueNetworkId = opaqueNetworkId;
         this.opaqueNetworkType = type;
      }
   }     
   public String getOpaqueNetworkId() {
      return basic.props.opaqueNetworkId;
   }
   
   public Set<String> getVms() {
      return basic.vms;
   }
   
   public int getNumUsedPorts() {
      return basic.numUsedPorts;
   }

   public String getOpaqueNetworkType() {
      return basic.props.opaqueNetworkType;
   }

   /**
    * Writes the count without taking the selector lock, unlike reservePort and unreservePort.
    */
   public void setNumUsedPorts(int numUsedPorts) {
      basic.numUsedPorts = numUsedPorts;
      if(logger.isTraceEnabled()) {
         logger.trace("Number of used ports for " + getName() + " is now reset to: " + numUsedPorts);
      }
      
   }   
   
   @Override
   public int getNumFreePorts() {
      return OPAQUE_NETWORK_MAX_CONNECTIONS - basic.numUsedPorts;
   }
   
   @Override
   public boolean reservePort() {
      boolean portReserved = false;
      
      // The increment runs while holding the selector lock obtained through store.cm. The unlock
      // sits in finally, so an exception cannot leave the lock held.
      store.cm.getSelectorLock().lock();
      try {
         basic.numUsedPorts ++;
         portReserved = true;
         if(logger.isTraceEnabled()) {
            logger.trace("One port is reserved from " + getName() + " and Number of used ports is: " 
                  + basic.numUsedPorts);
         }         
      }finally{
         store.cm.getSelectorLock().unlock();
      }
      
      return portReserved;
   }
   
   @Override
   public boolean unreservePort() {
      boolean portUnreserved = false;
      
      store.cm.getSelectorLock().lock();
      try {
         // The count never drops below zero, so unreserving with nothing reserved still reports
         // success and leaves the count at 0.
         if (basic.numUsedPorts > 0) {
            basic.numUsedPorts --;
         } 
         portUnreserved = true;
         if(logger.isTraceEnabled()) {
            logger.trace("One port is un-reserved from " + getName() + " and Number of used ports is: " 
                  + basic.numUsedPorts);
         }            
      }finally{
         store.cm.getSelectorLock().unlock();
      }
      
      return portUnreserved;
   }   
   
   public static class BasicProperties {
      private Set<String> vms;
      private OpaqueNetworkProps props;
      private int numUsedPorts;

      public void setVms(Set<String> vmInfo) {
         vms = vmInfo;
      }

      public void setOpaqueNetworkProps(OpaqueNetworkProps props) {
         this.props = props;
      }

   }

   @Override
   public VcNetwork transform() {
      VcNetwork ret = new VcNetwork();
      super.transform(ret);
      // The network type is always OPAQUE_NETWORK and the capacity is always -1, as fixed by the
      // overrides below.
      ret.networkType = this.getNetworkType();
      ret.capacity = this.getCapacity();
      return ret;
   }
   
   @Override
   public VcNetwork.NetworkType getNetworkType() {
      return VcNetwork.NetworkType.OPAQUE_NETWORK;
   }
   
   @Override
   public int getCapacity() {
      return -1;
   }   
   
}
