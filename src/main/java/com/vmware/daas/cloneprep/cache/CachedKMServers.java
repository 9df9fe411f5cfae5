/*
 * Keeps a cached view of key management server health, built from the KMIP cluster status that
 * vSphere's crypto manager reports. Callers check isRefreshNeeded, pass fresh status to
 * updateKMServerCache, then read isKMServerAvailable. The entry list and the availability flag are
 * rebuilt on every update. The refresh time stamp only moves forward when an update gets through
 * every cluster.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;
import com.vmware.vim25hic.CryptoManagerKmipClusterStatus;
import com.vmware.vim25hic.CryptoManagerKmipServerStatus;
import com.vmware.vim25hic.KmipClusterInfoKmsManagementType;
import com.vmware.vim25hic.ManagedEntityStatus;

import java.util.ArrayList;
import java.util.List;

public class CachedKMServers {

   /* Manage the Encryption Vault (KMS cluster) status. It maintains a list of Key Management servers
    * identified by a clustered Id. 
    */

   private static final CPLogger logger = new CPLogger(CachedKMServers.class);

   // 15 minutes interval
   private static final long REFRESH_INTERVAL_MS = (15 * 60 * 1000);  

   /**
    * Rebuilt from scratch by each updateKMServerCache call. Here it is only read for debug
    * logging.
    */
   private List<KMServerStatus> kmServerStatusList = new ArrayList<KMServerStatus>();

   // last refresh time stamp
   private long lastRefreshTS = 0;

   /**
    * True when at least one entry recorded during the last update had GREEN status.
    */
   private boolean isKMServerAvailable = false;

   public boolean isRefreshNeeded() {

      if (lastRefreshTS == 0) {
         // cache is not initialized
         return true;
      }

      if (!isKMServerAvailable) {
         // No KM server was available at the last refresh
         // Retry right away 
         return true;
      }

      // return true if it's time to refresh KM Server status list
      long currentTimeStamp = System.currentTimeMillis();
      // The interval is 900000 ms, so a refresh made at time T is next due once more than 900000
      // ms have passed, for example at T + 900001.
      return (currentTimeStamp - lastRefreshTS > REFRESH_INTERVAL_MS);
   }

   public boolean isKMServerAvailable() {
      return this.isKMServerAvailable;
   }

   public void updateKMServerCache(ArrayOfCryptoManagerKmipClusterStatus statusCluster) {

      Assert.notNull(statusCluster, "statusCluster should not be null.");

      // State is reset before the loop. An update that returns early therefore keeps only the
      // entries added before the failing cluster, along with the old time stamp.
      isKMServerAvailable = false;
      kmServerStatusList.clear();

      List<CryptoManagerKmipClusterStatus> statusClusterListForTrustAuthorityCluster = statusCluster
            .getCryptoManagerKmipClusterStatus();

      for (CryptoManagerKmipClusterStatus kmsClusterStatus : statusClusterListForTrustAuthorityCluster) {
         // A missing KMS cluster status stops the refresh without updating the refresh time stamp.
         if (kmsClusterStatus == null) {
            logger.warn("Could not get Kmip Cluster status.");
            return;
         } else if (kmsClusterStatus.getManagementType() != null
               && kmsClusterStatus.getManagementType().equals(KmipClusterInfoKmsManagementType.NATIVE_PROVIDER.value())) {
            // A native-provider cluster becomes a single entry carrying the cluster's overall
            // status, with the name left unset.
            KMServerStatus kmServerStatus = new KMServerStatus();
            kmServerStatus.clusterId = kmsClusterStatus.getClusterId().getId();
            kmServerStatus.status = kmsClusterStatus.getOverallStatus();
            kmServerStatusList.add(kmServerStatus);
            if (kmsClusterStatus.getOverallStatus() == ManagedEntityStatus.GREEN) {
               isKMServerAvailable = true;
            }
         } else {
            // For every other cluster, each server gets its own entry with its name and status. A
            // cluster with no server list ends the update early, the same way a null cluster
            // status does.
            List<CryptoManagerKmipServerStatus> serverStatus = kmsClusterStatus.getServers();
            if (serverStatus != null) {
               String clusterId = kmsClusterStatus.getClusterId().getId();
               for (CryptoManagerKmipServerStatus kmsServer : serverStatus) {
                  KMServerStatus kmServerStatus = new KMServerStatus();
                  kmServerStatus.clusterId = clusterId;
                  kmServerStatus.name = kmsServer.getName();
                  kmServerStatus.status = kmsServer.getStatus();
                  kmServerStatusList.add(kmServerStatus);
                  if (kmsServer.getStatus() == ManagedEntityStatus.GREEN) {
                     isKMServerAvailable = true;
                  }
               }
            } else {
               logger.warn("Could not get status of the kmip-kmsservers for cluster " + kmsClusterStatus.getClusterId());
               return;
            }
            
         }
      }

      // Reached only after every cluster is processed, so the cache counts as fresh only after a
      // complete update.
      lastRefreshTS = System.currentTimeMillis();
      if (logger.isDebugEnabled()) {
         logger.debug("Refreshing KMServer is finished. Current KMSever status list: " + kmServerStatusList);
      }

   }  

   private class KMServerStatus {
      //name and Cluster Id of KMip server
      private String clusterId;
      private String name;
      private ManagedEntityStatus status;

      @Override
      public String toString() {
         return "Cluster Id: " + this.clusterId + ", name: " + this.name + ", status: " + this.status; 
      }
   }

}
