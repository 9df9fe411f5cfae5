/*
 * Wraps vCenter calls for this server layer on top of the inherited vCenter wrapper. Host listing
 * runs from either getStorageAcceleratorHosts overload through a getHostsFromVC overload that
 * obtains a connection. That connection goes to the private getHostsFromVC(Connection4), which
 * flattens the host inventory tree, and buildCBRCHostsFromVCHosts then keeps host nodes at version
 * 5.0.0 or later. Calls that accept SSL thumbprints set them on the thread's CertContext and
 * remove it in a finally block. Connections obtained from a stored VC record go back through
 * releaseConnection, while directly opened ones are disconnected.
 */
package com.vmware.vdi.vlsi.server.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.commonutils.TimeUtil;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.ssl.CertContext;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vcwrapper.Connection4;
import com.vmware.vdi.vcwrapper.ConnectionManager;
import com.vmware.vdi.vcwrapper.InventoryHostNode;
import com.vmware.vdi.vcwrapper.InventoryManager;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenter extends com.vmware.vdi.vcwrapper.VirtualCenter implements IVirtualCenter {
   private static final Logger log = Logger.getLogger(VirtualCenter.class);

   @Override
   public StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(String serverName, int port, boolean isSSL, String userName, String password, boolean overrideSslCertThumbprint, String sslCertThumbprint, String sslCertThumbprintAlgorithm) throws VCServerException {
      // Server, user and password are checked before any certificate or connection work; port and
      // SSL flag are passed through unchanged.
      Utility.validateNotNull(serverName, "serverName == null");
      Utility.validateNotNull(userName, "userName == null");
      Utility.validateNotNull(password, "password == null");
      List<InventoryNode> nodes = null;

      try {
         // The CertContext belongs to the current thread, so the thumbprint override applies to
         // the connection that getHostsFromVC opens below on this same thread.
         CertContext certContext = CertContext.getThreadLocal();
         if (overrideSslCertThumbprint) {
            this.overrideSslCertThumbprint(certContext, sslCertThumbprint, sslCertThumbprintAlgorithm);
         }

         nodes = this.getHostsFromVC(serverName, port, isSSL, userName, password);
      } catch (VCUnexpectedFault e) {
         // A VCUnexpectedFault from the lookup is translated by FaultUtil.createUnexpectedFault
         // and thrown in its place.
         throw FaultUtil.createUnexpectedFault(e);
      } finally {
         // Removing the thread-local in finally keeps an overridden thumbprint from carrying over
         // into later calls on the same thread, whether the lookup succeeded or failed.
         CertContext.removeThreadLocal();
      }

      return this.buildCBRCHostsFromVCHosts(nodes);
   }

   @Override
   public StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(VC virtualCenter) throws VCServerException {
      List<InventoryNode> nodes = null;
      // Uses the VC overload, which obtains its connection with getConnection and hands it back
      // with releaseConnection instead of disconnecting it.
      nodes = this.getHostsFromVC(virtualCenter);
      return this.buildCBRCHostsFromVCHosts(nodes);
   }

   /**
    * Filters inventory nodes down to storage-accelerator candidates, keeping input order. The
    * nested loops act as a single pass that skips non-host nodes, nodes with an empty path, and
    * hosts whose version is empty or below 5.0.0. An empty list gives an empty array.
    */
   private StorageAcceleratorHost.StorageAcceleratorHostInfo[] buildCBRCHostsFromVCHosts(List<InventoryNode> nodes) {
      List<StorageAcceleratorHost.StorageAcceleratorHostInfo> hostList = new ArrayList<>();
      Iterator<InventoryNode> nodeIterator = nodes.iterator();

      while(true) {
         while(true) {
            InventoryNode node;
            do {
               if (!nodeIterator.hasNext()) {
                  // Returning from inside the loops is the only exit, reached once every node has
                  // been examined.
                  return hostList.toArray(new StorageAcceleratorHost.StorageAcceleratorHostInfo[hostList.size()]);
               }

               node = nodeIterator.next();
            } while(!(node instanceof InventoryHostNode));

            String hostPath = node.getPath();
            if (!StringUtils.isEmpty(hostPath)) {
               String hostVersion = ((InventoryHostNode)node).getHostVersion();
               // only hosts at version 5.0.0 or later are listed
               boolean compatible = !StringUtils.isEmpty(hostVersion) && VCUtils.compareVersions(hostVersion, "5.0.0") >= 0;
               // For example, a host reporting 4.1.0 compares below 5.0.0 and is dropped, while
               // one reporting 6.0.0 is kept with its name, path and version copied from the node.
               if (compatible) {
                  StorageAcceleratorHost.StorageAcceleratorHostInfo host = new StorageAcceleratorHost.StorageAcceleratorHostInfo();
                  host.setName(node.getName());
                  host.setPath(hostPath);
                  host.setHostVersion(hostVersion);
                  hostList.add(host);
               }
            }
         }
      }
   }

   @Override
   public String getVersion(Certificate.ServerDefinition serverDef) throws VCServerException {
      // The password stays null unless decryption succeeds; a SecurityManagerException is only
      // logged, not thrown.
      String password = null;

      String version;
      try {
         CertContext certContext = CertContext.getThreadLocal();
         Certificate.CertificateThumbprint thumbprint = serverDef.getCertificateThumbprint();
         // The thumbprint override is optional: without a thumbprint in the definition, the
         // thread's existing CertContext is used as it is.
         if (thumbprint != null) {
            this.overrideSslCertThumbprint(certContext, thumbprint.getSslCertThumbprint(), thumbprint.getSslCertThumbprintAlgorithm());
         }

         Certificate.ServerSpec serverSpec = serverDef.getServerSpec();

         // The stored password is unpacked into a DestroyableString, which try-with-resources
         // closes once decryption has run, whether it succeeded or failed.
         try (DestroyableString reEncryptPwd = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(serverSpec.getPassword()), null)) {
            password = SecurityManagerUtil.decryptAsText(reEncryptPwd);
         } catch (SecurityManagerException e) {
            log.error("Cannot decrypt VC password : {}", new Object[]{e.getMessage()});
         }

         // A fresh connection is opened only to read the version from the service content's about
         // info, and it is disconnected directly rather than going through releaseConnection.
         Connection4 connection = ConnectionManager.getInstance().getConnection(serverSpec.getUserName(), password, serverSpec.getServerName(), serverSpec.getPort(), serverSpec.isUseSSL());
         String ver = connection.getServiceContent().getAbout().getVersion();
         connection.disconnect();
         version = ver;
      } finally {
         CertContext.removeThreadLocal();
      }

      return version;
   }

   @Override
   public Map<MachineIdX, Map<String, Object>> getUnassignedVMProperties(VC virtualCenter, Set<MachineIdX> machineIdXs) throws VCServerException {
      Map<ManagedObjectReference, Map<String, Object>> moid2Properties = null;
      // Maps each machine's internal id back to its MachineIdX so the reference-keyed property map
      // can be translated; if two machines share an internal id, the later one wins.
      Map<String, MachineIdX> moid2Machine = new HashMap<>();
      Connection4 connection = null;

      try {
         connection = this.getConnection(virtualCenter);
         InventoryManager manager = new InventoryManager(connection);
         List<ManagedObjectReference> moRefs = new ArrayList<>();
         Iterator<MachineIdX> machineIterator = machineIdXs.iterator();

         while(machineIterator.hasNext()) {
            MachineIdX idX = machineIterator.next();
            // Each machine becomes a VirtualMachine reference whose value is its internal id; for
            // example, internal id vm-42 gives a reference of type VirtualMachine with value
            // vm-42.
            ManagedObjectReference moRef = new ManagedObjectReference();
            moRef.setType("VirtualMachine");
            moRef.setValue(idX.getInternalId());
            moRefs.add(moRef);
            moid2Machine.put(idX.getInternalId(), idX);
         }

         // Only the VM name and the guest host name are requested for each machine.
         List<String> propertyPaths = new ArrayList<>();
         propertyPaths.add("name");
         propertyPaths.add("guest.hostName");
         moid2Properties = manager.getObjectProperties(moRefs, "VirtualMachine", null, propertyPaths);
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      } finally {
         // The connection is handed back under the VC's id even when the property fetch fails.
         this.releaseConnection(virtualCenter.getId(), connection);
      }

      Map<MachineIdX, Map<String, Object>> machine2Properties = new HashMap<>();
      Iterator<ManagedObjectReference> moRefIterator = moid2Properties.keySet().iterator();

      while(moRefIterator.hasNext()) {
         ManagedObjectReference moRef = moRefIterator.next();
         // Entries with a null reference or a null property map are skipped, so those machines are
         // absent from the result rather than mapped to null.
         if (moRef != null && moid2Properties.get(moRef) != null) {
            machine2Properties.put(moid2Machine.get(moRef.getValue()), moid2Properties.get(moRef));
         }
      }

      return machine2Properties;
   }

   /**
    * Opens its own connection from explicit credentials and disconnects it in finally, unlike the
    * VC overload; elapsed time is logged at debug level whether or not the lookup succeeded.
    */
   public List<InventoryNode> getHostsFromVC(String serverName, int port, boolean isSSL, String userName, String password) throws VCServerException, VCUnexpectedFault {
      Connection4 connection = null;
      long startTime = TimeUtil.getElapsedTimeMillis();

      List<InventoryNode> hosts;
      try {
         connection = ConnectionManager.getInstance().getConnection(userName, password, serverName, port, isSSL);
         hosts = this.getHostsFromVC(connection);
      } finally {
         // The connection stays null if getConnection threw, leaving nothing to disconnect.
         if (connection != null) {
            connection.disconnect();
         }

         if (log.isDebugEnabled()) {
            String delta = TimeUtil.getPrecisionDurationAsString(startTime, TimeUtil.Units.MILLISECONDS);
            log.debug("getHostsFromVC " + serverName + delta);
         }

      }

      return hosts;
   }

   @Override
   public List<InventoryNode> getHostsFromVC(VC virtualCenter) throws VCServerException {
      Connection4 connection = null;
      long startTime = TimeUtil.getElapsedTimeMillis();

      List<InventoryNode> hosts;
      try {
         connection = this.getConnection(virtualCenter);
         hosts = this.getHostsFromVC(connection);
      } finally {
         if (connection != null) {
            // Releasing under the VC's id hands the connection back the same way
            // getConnection(virtualCenter) handed it out.
            this.releaseConnection(virtualCenter.getId(), connection);
         }

         if (log.isDebugEnabled()) {
            String delta = TimeUtil.getPrecisionDurationAsString(startTime, TimeUtil.Units.MILLISECONDS);
            log.debug("getHostsFromVC " + virtualCenter.getServerName() + delta);
         }

      }

      return hosts;
   }

   /**
    * Builds the host tree from the connection's root folder using the Persistent pool type, then
    * flattens it into a list of the HostSystem nodes gathered by InventoryNode.collectInventory.
    * Callers open and close the connection.
    */
   private List<InventoryNode> getHostsFromVC(Connection4 connection) throws VCServerException {
      InventoryManager manager = new InventoryManager(connection);
      InventoryNode root = null;

      try {
         root = manager.getTreeForHosts(connection.getRootFolder(), DesktopPool.Type.Persistent);
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

      List<InventoryNode> nodes = new ArrayList<>();
      InventoryNode.collectInventory(nodes, root, "HostSystem");
      return nodes;
   }
}
