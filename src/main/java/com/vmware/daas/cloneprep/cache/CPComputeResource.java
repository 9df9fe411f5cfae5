/*
 * Caches a compute resource, a cluster or a single host, as its host, datastore and network moid
 * sets plus the cluster summary and extended configuration. The store fills these through the
 * nested BasicProperties setters, and plain getters read them. isFailoverHost combines the
 * configuration's HA settings with the summary's admission control info to decide whether a host
 * is a dedicated failover host. The datacenter moid is looked up once through the superclass and
 * then kept. transform and transformView turn the cached state into service objects, and only
 * transform also lists each host moid.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResourceView;
import com.vmware.vim25hic.ClusterComputeResourceSummary;
import com.vmware.vim25hic.ClusterConfigInfoEx;
import com.vmware.vim25hic.ClusterDasConfigInfo;
import com.vmware.vim25hic.ClusterFailoverHostAdmissionControlInfo;
import com.vmware.vim25hic.ClusterFailoverHostAdmissionControlInfoHostStatus;
import com.vmware.vim25hic.ClusterUsageSummary;
import com.vmware.vim25hic.ComputeResourceSummary;
import com.vmware.vim25hic.EventFilterSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CPComputeResource extends CachedObject
{
    private final static CPLogger log = new CPLogger(CPComputeResource.class);
    /**
     * Event type id that getFilterSpecForEdrs places in its filter.
     */
    private static final String EDRS_SCALE_OUT_EVENT = "EdrsScaleOutRecommendationEvent";

    CPComputeResource(ObjectStore store, String moid)
    {
        super(store, moid);
    }

    /**
     * Boxed and false by default; setCluster may still store null, which IsCluster then returns.
     */
    private Boolean isCluster = false;
    /**
     * Only setRecentEdrsScaleOutEvent changes this; nothing in this class derives it.
     */
    private boolean hasRecentEdrsScaleOutEvent = false;

    private String dcMoid;
    /**
     * Package-private so store code in this package can fill it through the setters.
     */
    BasicProperties basic = new BasicProperties();

    /**
     * Return all hosts in a cluster, or the only host as a standalone host (its moid).
     */
    public Set<String> getHosts()
    {
        // Returns the stored set itself, which is null until setHosts is called, so a caller that
        // changes it changes the cache.
        return basic.hosts;
    }

    public Set<String> getDatastores()
    {
        return basic.datastores;
    }

    public Set<String> getNetworks()
    {
        return basic.networks;
    }

    public ClusterComputeResourceSummary getSummary()
    {
        return basic.summary;
    }

    public ClusterConfigInfoEx getConfigurationEx()
    {
        return basic.configurationEx;
    }

    public int getMemReservationMB()
    {
        // Stays 0 until setSummary receives a cluster summary that carries a usage summary.
        return basic.memReservationMB;
    }

    public int getCpuReservationMhz()
    {
        return basic.cpuReservationMhz;
    }

    public Boolean isSkipMaintenance()
    {
        return basic.skipMaintenance;
    }

    /**
     * Returns true only when HA and admission control are both enabled, the summary's admission
     * control info is the failover-host kind, and hostMoid is among its host statuses; for
     * example, with host-10 and host-12 listed, host-12 gives true and host-11 false.
     */
    public boolean isFailoverHost(String hostMoid)
    {
        ClusterConfigInfoEx clusterCongiruationEx = getConfigurationEx();
        if (clusterCongiruationEx == null || clusterCongiruationEx.getDasConfig() == null) {
            log.error("Failed to get cluster's dasConfig.");
            return false;
        }
        ClusterDasConfigInfo dasConfig = clusterCongiruationEx.getDasConfig();
        if (!dasConfig.isEnabled() || !dasConfig.isAdmissionControlEnabled()) {
            log.trace("HA or Admission Control Policy is disabled, failover host is not applicable for {}.", getName());
            return false;
        }
        log.trace("HA and Admission Control Policy is enabled, check if {} is failover host", hostMoid);
        ClusterComputeResourceSummary summary = getSummary();
        if (summary == null || summary.getAdmissionControlInfo() == null ||
                !(summary.getAdmissionControlInfo() instanceof ClusterFailoverHostAdmissionControlInfo)) {
            return false;
        }
        ClusterFailoverHostAdmissionControlInfo info =
                (ClusterFailoverHostAdmissionControlInfo) summary.getAdmissionControlInfo();

        if (info == null || info.getHostStatus() == null) {
            return false;
        }
        // Each status names one failover host, and its moid goes into the set that the final
        // lookup checks.
        Set<String> failoverHosts = new HashSet<>();
        List<ClusterFailoverHostAdmissionControlInfoHostStatus> status = info.getHostStatus();
        if (status == null || status.isEmpty()) return false;
        for (ClusterFailoverHostAdmissionControlInfoHostStatus statu : status) {
            failoverHosts.add(statu.getHost().getValue());
        }

        return failoverHosts.contains(hostMoid);
    }

    /**
     * Requires setHosts to have been called, since the host set is dereferenced.
     */
    public int size()
    {
        return basic.hosts.size();
    }

    public Boolean IsCluster()
    {
        return isCluster;
    }

    void setCluster(Boolean isCluster)
    {
        this.isCluster = isCluster;
    }

    public boolean hasRecentEdrsScaleOutEvent()
    {
        return hasRecentEdrsScaleOutEvent;
    }

    public void setRecentEdrsScaleOutEvent(boolean hasRecentEdrsScaleOutEvent)
    {
        this.hasRecentEdrsScaleOutEvent = hasRecentEdrsScaleOutEvent;
    }

    /**
     * An anonymous subclass adds a chaining setter so the spec is built in one expression; each
     * call returns a new spec holding only the scale-out event type.
     */
    public static EventFilterSpec getFilterSpecForEdrs()
    {
        EventFilterSpec filterSpec =
                new EventFilterSpec()
                {
                    public EventFilterSpec setEventTypeId(String event)
                    {
                        getEventTypeId().add(event);
                        return this;
                    }
                }.setEventTypeId(EDRS_SCALE_OUT_EVENT);

        return filterSpec;
    }
    /**
     * Holder for the fetched properties; the store writes them through these setters and the
     * enclosing class reads them through its getters.
     */
    public static class BasicProperties
    {
        private Set<String> hosts;
        private Set<String> datastores;
        private Set<String> networks;
        private ClusterComputeResourceSummary summary;
        private ClusterConfigInfoEx configurationEx;
        // In MB
        private int memReservationMB = 0;
        // In MHz
        private int cpuReservationMhz = 0;
        private Boolean skipMaintenance;

        public void setHosts(Set<String> hosts)
        {
            this.hosts = hosts;
        }

        public void setDatastores(Set<String> datastores)
        {
            this.datastores = datastores;
        }

        public void setNetworks(Set<String> networks)
        {
            this.networks = networks;
        }

        /**
         * Summaries of other kinds are ignored and leave every field unchanged; a cluster summary
         * without a usage summary keeps the earlier reservation values.
         */
        public void setSummary(ComputeResourceSummary summary)
        {
            if (summary instanceof ClusterComputeResourceSummary)
            {
                this.summary = (ClusterComputeResourceSummary) summary;
                ClusterUsageSummary usage = this.summary.getUsageSummary();
                if (usage != null)
                {
                    memReservationMB = usage.getMemReservationMB();
                    cpuReservationMhz = usage.getCpuReservationMhz();
                }
            }
        }

        public void setConfigurationEx(ClusterConfigInfoEx configurationEx)
        {
            this.configurationEx = configurationEx;
        }

        public void setSkipMaintenance(Boolean skipMaintenance)
        {
            this.skipMaintenance = skipMaintenance;
        }
    }

    /**
     * A null result is not kept, so the superclass lookup runs again on the next call.
     */
    @Override
    public String getDataCenterMoid()
    {
        if (dcMoid != null)
        {
            return dcMoid;
        }
        dcMoid = super.getDataCenterMoid();
        return dcMoid;
    }

    /**
     * Each host becomes a VcBasicInfo carrying only its moid; hosts must be set, since getHosts is
     * iterated.
     */
    @Override
    public VcComputeResource transform()
    {
        VcComputeResource ret = new VcComputeResource();
        super.transform(ret);

        ret.hosts = new ArrayList<VcBasicInfo>();
        for (String host : getHosts())
        {
            VcBasicInfo hostInfo = new VcBasicInfo();
            hostInfo.moid = host;
            ret.hosts.add(hostInfo);
        }
        return ret;
    }

    /**
     * The view form carries only the superclass fields and no host list.
     */
    public VcComputeResourceView transformView()
    {
        VcComputeResourceView ret = new VcComputeResourceView();
        super.transform(ret);
        return ret;
    }
}
