/*
 * Remembers the KMIP key-server statuses last reported by vCenter and whether any of them is
 * green, so callers can avoid querying again. Callers ask isRefreshNeeded and, when it says yes,
 * fetch fresh cluster statuses and pass them to updateKMServerCache. That method rebuilds the
 * status list and the availability flag and stamps the refresh time; isKMServerAvailable then just
 * reads the flag.
 */
package com.solbevo.daas.cloneprep.cache;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;
import com.solbevo.vim25hic.CryptoManagerKmipClusterStatus;
import com.solbevo.vim25hic.CryptoManagerKmipServerStatus;
import com.solbevo.vim25hic.KmipClusterInfoKmsManagementType;
import com.solbevo.vim25hic.ManagedEntityStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the vcenter kmservers response and tells whether a KM server is available.
 * 
 * The cache is refreshed based on a refresh interval (15min), or on every call while no KM server is available.
 */
public class CachedKMServers {

	private static final CPLogger logger = new CPLogger(CachedKMServers.class);

	/**
	 * 900000 ms. It is only consulted once a refresh has completed and found a green server;
	 * otherwise every check asks for a refresh.
	 */
	private static final long REFRESH_INTERVAL_MS = 15 * 60 * 1000L;
	private List<KMServerStatus> kmServerStatusList = new ArrayList<>();
	private long lastRefreshTS = 0L;
	private boolean isKMServerAvailable = false;

	private class KMServerStatus {
		private String clusterId;
		private String name;
		private ManagedEntityStatus status;

		@Override
		public String toString() {
			return "Cluster Id: " + clusterId + ", name: " + name + ", status: " + status;
		}
	}

	/**
	 * 
	 * @return true if the cache should be refreshed.
	 */
	public boolean isRefreshNeeded() {

		if (lastRefreshTS == 0L) { // the first call
			return true;
		}

		if (!isKMServerAvailable) {
			return true;
		}

		// With a green server found at time T, this stays false through T+900000 and becomes true
		// at T+900001.
		return System.currentTimeMillis() - lastRefreshTS > REFRESH_INTERVAL_MS;
	}

	/**
	 * 
	 * @return true if at least one KM server was reported green.
	 */
	public boolean isKMServerAvailable() {
		return isKMServerAvailable;
	}

	/**
	 * 
	 * @param statusCluster KMIP cluster status returned by vcenter
	 */
	public void updateKMServerCache(ArrayOfCryptoManagerKmipClusterStatus statusCluster) {
		Assert.notNull(statusCluster, "statusCluster should not be null.");
		// Flag and list are cleared before parsing, so a green status from an earlier refresh
		// cannot survive this one.
		isKMServerAvailable = false;
		this.kmServerStatusList.clear();

		for (CryptoManagerKmipClusterStatus kmsClusterStatus : statusCluster.getCryptoManagerKmipClusterStatus()) {
			if (kmsClusterStatus == null) {
				logger.warn("Could not get Kmip Cluster status.");
				// Returns without updating lastRefreshTS, so the list keeps only the entries
				// parsed so far. If no green server was seen yet, the next isRefreshNeeded call
				// asks for another refresh.
				return;
			}

			// A native-provider cluster yields one entry taken from the cluster's overall status,
			// with no server name. Any other cluster yields one entry per server.
			if (kmsClusterStatus.getManagementType() != null
					&& kmsClusterStatus.getManagementType().equals(KmipClusterInfoKmsManagementType.NATIVE_PROVIDER.value())) {
				final KMServerStatus kmServerStatus = new KMServerStatus();
				kmServerStatus.clusterId = kmsClusterStatus.getClusterId().getId();
				kmServerStatus.status = kmsClusterStatus.getOverallStatus();
				this.kmServerStatusList.add(kmServerStatus);
				if (kmsClusterStatus.getOverallStatus() == ManagedEntityStatus.GREEN) {
					this.isKMServerAvailable = true;
				}
			} else {
				List<CryptoManagerKmipServerStatus> serverStatus = kmsClusterStatus.getServers();
				if (serverStatus == null) {
					logger.warn("Could not get status of the kmip-kmsservers for cluster " + kmsClusterStatus.getClusterId());
					// Same early return as above; entries from earlier clusters stay in the list,
					// and the refresh time is not stamped.
					return;
				}

				final String clusterId = kmsClusterStatus.getClusterId().getId();
				for (CryptoManagerKmipServerStatus kmsServer : serverStatus) {
					final KMServerStatus kmServerStatus = new KMServerStatus();
					kmServerStatus.clusterId = clusterId;
					kmServerStatus.name = kmsServer.getName();
					kmServerStatus.status = kmsServer.getStatus();
					this.kmServerStatusList.add(kmServerStatus);
					if (kmsServer.getStatus() == ManagedEntityStatus.GREEN) {
						this.isKMServerAvailable = true;
					}
				}
			}
		}
		this.lastRefreshTS = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("Refreshing KMServer is finished. Current KMSever status list: " + kmServerStatusList);
		}
	}

}
