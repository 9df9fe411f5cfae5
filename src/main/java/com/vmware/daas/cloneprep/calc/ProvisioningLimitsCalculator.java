/*
 * Computes one integer provisioning limit per vCenter cluster from live host usage. The
 * constructor opens a vCenter connection from the spec. Each getProvisionLimits call then re-reads
 * every cluster's hosts and sums usage and capacity over hosts available for provisioning into a
 * Metric. It picks a limit by comparing the metric's effective CPU and memory utilization with the
 * spec's low, midpoint and high thresholds. A negative threshold disables that resource, which the
 * static ignoreCPU and ignoreMemory set on a spec. The calculator keeps the caller's spec object
 * itself, so later edits to it change later results.
 */
package com.vmware.daas.cloneprep.calc;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given vCenter information, cluster memory and cpu reservation, this class calculates specific 
 * provisioning limits for vcenter subsystem as follows:
 * 
 * if current consumption is less than or equal to cpu_threshold_lo AND mem_threshold_lo (or they are ignored)
 * 		then prov_limit = MAX_VC_PROV_LIMIT
 * else if current consumption is greater than or equal to cpu_threshold_hi OR mem_threshold_hi 
 * 		then prov_limit = MIN_CLUSTER_PROV_LIMIT
 * else if current consumption is greater than cpu_threshold (midpoint) OR mem_threshold (midpoint)
 * 		and the cluster has a recent EDRS scale-out event
 * 		then prov_limit = Inversely_Scaled_limits(according util level and ref table)
 * else
 * 		prov_limit = Linearly_Scaled_limits(according util level and ref table)
 * 	
 * @todo: Initially also calculate (iterate over all resources) the provisioning limits and save prior 
 * to scaling them.
 */
public class ProvisioningLimitsCalculator {

	private static final CPLogger log = new CPLogger(ProvisioningLimitsCalculator.class);
	
	/**
	 * Opened once by the constructor and reused by every getProvisionLimits call.
	 */
	private final IVcConnection vcConnection;
	private final ProvisioningLimitsSpec limitSpec;
	
	/**
	 * Selects which threshold pair and which utilization figure a scaling helper reads.
	 */
	private enum RESOURCE{
		MEMORY, 
		CPU
	}
	
	/**
	 * @todo: create singleton
	 * @param limitSpec
	 * @throws CPException 
	 */
	public ProvisioningLimitsCalculator(ProvisioningLimitsSpec limitSpec) throws CPException {
		super();
		this.limitSpec = limitSpec;
		// The connection is opened eagerly, so connection failures surface from the constructor as
		// CPException, after limitSpec has already been assigned.
		vcConnection = getVcConnection(limitSpec.vcConnectionSpec);
	}
	
	/**
	 * Returns provisioning limits for vcenter subsystem per cluster.
	 * @throws CPVcSubsystemException 
	 * @throws CPVcException 
	 */
	public Map<String, Integer> getProvisionLimits() throws CPException {
		// Nothing is cached: each call queries vCenter again and recomputes every cluster.
		List<Metric> clusterMetrics = getClusterMetrics();
		return constructResponse(clusterMetrics);
	}
	
	/**
	 * Returns provisioning limits for vcenter subsystem per cluster. Does bound checking for CPU/MEM
	 * @param metrics
	 */
	private Map<String, Integer> constructResponse(List<Metric> metrics){
		// Keyed by cluster moid; a repeated moid would keep only the last limit computed for it.
		Map<String, Integer> limits = new HashMap<String, Integer>();
		
		//TODO: find a better place. Pre compute these once. 
		for(Metric metric: metrics){
			// The four branches below are tried in order and exactly one sets provLimit: all
			// non-ignored resources at or below low gives the maximum, any at or above high gives
			// the minimum, any at or above midpoint with a recent scale-out event gives the
			// inverse curve, and everything else gets the linear ramp.
			Integer provLimit = null;
			
			// Midpoints lie halfway between each low and high threshold; for memory thresholds 60
			// and 90 the midpoint is 75.
			double memThresholdMid = (limitSpec.memThresholdLo + limitSpec.memThresholdHi)/2;
			double cpuThresholdMid = (limitSpec.cpuThresholdLo + limitSpec.cpuThresholdHi)/2;
			
			// An ignored resource counts as satisfying its low bound, so with both resources
			// ignored every cluster gets maxVCProvLimit.
			if((isCpuIgnored() || (metric.getEffectiveCpuUtilization() <= limitSpec.cpuThresholdLo))
				&& (isMemoryIgnored() || (metric.getEffectiveMemUtilization() <= limitSpec.memThresholdLo))){
				/**
				 * if current consumption is less than or equal to cpu_threshold_lo AND mem_threshold_lo
				 * 		then prov_limit = MAX_VC_PROV_LIMIT
				 */
				provLimit = limitSpec.maxVCProvLimit;
			}else if((!isCpuIgnored() && (metric.getEffectiveCpuUtilization() >= limitSpec.cpuThresholdHi))
						|| (!isMemoryIgnored() && (metric.getEffectiveMemUtilization() >= limitSpec.memThresholdHi))){
				/**
				 * else if current consumption is greater than or equal to cpu_threshold_hi OR mem_threshold_hi 
				 * 		then prov_limit = MIN_CLUSTER_PROV_LIMIT
				 */
				provLimit = limitSpec.minClusterProvLimit;
			}else if(((!isCpuIgnored() && (metric.getEffectiveCpuUtilization() >= cpuThresholdMid))
						|| (!isMemoryIgnored() && (metric.getEffectiveMemUtilization() >= memThresholdMid)))
					&& metric.hasRecentEdrsScaleOutEvent()){
				/**
				 * else if current consumption is greater than cpu_threshold (midpoint) OR mem_threshold (midpoint)
				 * 		and the cluster has a recent EDRS scale-out event
				 * 		then prov_limit = Inversely_Scaled_limits(according util level and ref table)
				 */
				int memScaledLimit = limitSpec.maxVCProvLimit;
				// Both candidates start at maxVCProvLimit, so a resource that is ignored or still
				// below its midpoint cannot lower the result taken by Math.min.
				int cpuScaledLimit = limitSpec.maxVCProvLimit;
				
				if(!isMemoryIgnored() && (metric.getEffectiveMemUtilization() >= memThresholdMid)){
					memScaledLimit =
							getInverselyScaledLimits(metric, memThresholdMid, RESOURCE.MEMORY);
				}
				
				if(!isCpuIgnored() && (metric.getEffectiveCpuUtilization() >= cpuThresholdMid)){
					cpuScaledLimit =
							getInverselyScaledLimits(metric, cpuThresholdMid, RESOURCE.CPU);
				}
				// The stricter of the two resource limits wins.
				provLimit =
						Math.min(memScaledLimit, cpuScaledLimit);
			}else{
				/**
				 * else
				 * 		prov_limit = Linearly_Scaled_limits(according util level and ref table)
				 */
				int memScaledLimit = limitSpec.maxVCProvLimit;
				// Reached when no non-ignored resource hits its high threshold and either none is
				// at or past its midpoint or the cluster has no recent scale-out event.
				int cpuScaledLimit = limitSpec.maxVCProvLimit;
				
				// Only a resource above its low threshold is scaled; one at or below it keeps the
				// maximum and never tightens the limit.
				if(!isMemoryIgnored() && metric.getEffectiveMemUtilization() > limitSpec.memThresholdLo){
					memScaledLimit =
							getLinearlyScaledLimits(metric, RESOURCE.MEMORY);
				}
				
				if(!isCpuIgnored() && metric.getEffectiveCpuUtilization() > limitSpec.cpuThresholdLo){
					cpuScaledLimit =
							getLinearlyScaledLimits(metric, RESOURCE.CPU);
				}
				provLimit = 
						Math.min(memScaledLimit, cpuScaledLimit);
			}
			limits.put(metric.getClusterMoid(), provLimit);
		}
		log.debug("Provisioning Limits : {}", limits);
		return limits;
	}
			
	private List<Metric> getClusterMetrics() throws CPVcSubsystemException, CPVcException {
		Set<CPComputeResource> clusterResources = vcConnection.getAllClusterComputeResources();
		List<Metric> metrics = new ArrayList<Metric>();
		
		for(CPComputeResource crCO: clusterResources){
			// Per-cluster sums across hosts, CPU in MHz and memory in MB as the getters name them.
			long cpuUsed = 0;
			long memUsed = 0;
			long cpuTotal = 0;
			long memTotal = 0;
			int availableHosts = 0;	//Number of hosts on which DesktopVm can be placed
			
			List<CPHost> hosts= vcConnection.getAllHostsInCluster(crCO);
			for(CPHost host: hosts){
				// Null hosts and hosts not available for provisioning add neither usage nor
				// capacity, so utilization reflects only hosts a desktop VM can be placed on.
				if (host != null) {
					if (host.isAvailableForProvisioning()) {
						// A missing usage reading counts as zero while the host's capacity is
						// still added, which lowers the cluster's measured utilization.
						cpuUsed += (host.getOverallCpuUsageInMHz() == null) ? 
								0 : host.getOverallCpuUsageInMHz();
						memUsed += (host.getOverallMemUsageInMB() == null) ? 
								0 : (host.getOverallMemUsageInMB()); 
						// Host CPU capacity is cores times per-core speed; for example 16 cores at
						// 2000 MHz add 32000 MHz.
						cpuTotal += host.getNumOfCores()*host.getTotalCpuInMHzPerCore();
						memTotal += host.getTotalMemInMB();
						availableHosts++;
					}
				}
			}
			// The cluster's CPU and memory reservations and its scale-out flag travel with the
			// summed figures; constructResponse reads effective utilization from this Metric.
			Metric clusterMetric = new Metric(crCO.getMoid(),
												cpuTotal,
												memTotal,
												cpuUsed,
												memUsed,
												crCO.getCpuReservationMhz(),
												crCO.getMemReservationMB(),
												crCO.hasRecentEdrsScaleOutEvent(),
												availableHosts);
			metrics.add(clusterMetric);
		}
		// The guard skips building the metrics string when debug logging is off.
		if(log.isDebugEnabled()){
			log.debug("Metrics computed " + metrics);
		}
		return metrics;
	}
	
	/**
	 * Linear relationship between threshold and provisioning limit (and prov limit is inversely proportional).
	 * relation between threshold-diff and usage-diff is same as relation between provlimit-diff and scaled-limit
	 * @param thresholdViolated
	 */
	private int getLinearlyScaledLimits(Metric metric, RESOURCE thresholdViolated){
		
		// Both enum values are handled below, so these defaults are always replaced.
		double thresholdDiff = 1;
		double usageDiff = 0;
		
		switch(thresholdViolated){
		case MEMORY:
			thresholdDiff = limitSpec.memThresholdHi - limitSpec.memThresholdLo;
			usageDiff = metric.getEffectiveMemUtilization() - limitSpec.memThresholdLo; 
			break;
		case CPU:
			thresholdDiff = limitSpec.cpuThresholdHi - limitSpec.cpuThresholdLo;
			usageDiff = metric.getEffectiveCpuUtilization() - limitSpec.cpuThresholdLo; 
			break;
		}
		
		// Ramps linearly from maxVCProvLimit at the low threshold to minClusterProvLimit at the
		// high one. With limits 20 and 4 and memory thresholds 60 and 90, utilization 75 gives
		// usageDiff 15 over thresholdDiff 30, so 20 - 16 * 0.5 = 12. Callers reach this only above
		// low and below high, so thresholdDiff is positive.
		int scaledLimit = (int)Math.round(limitSpec.maxVCProvLimit - 
				(limitSpec.maxVCProvLimit-limitSpec.minClusterProvLimit) * usageDiff/thresholdDiff);
		// The result can fall below the minimum only when usage passes the high threshold, and
		// this clamp stops it there.
		return Math.max(limitSpec.minClusterProvLimit, scaledLimit);
	}
	
	/**
	 * Used only at or above the midpoint with a recent scale-out event; yields a curve that starts
	 * at the halfway limit and falls faster than the linear ramp toward minClusterProvLimit at the
	 * high threshold.
	 */
	private int getInverselyScaledLimits(Metric metric, double thresholdMid, RESOURCE thresholdViolated) {
		/**
		 * 
		 *    Provisioning Limits
         |  .
         |    \
         |      \
         |        \
         |          \
         |            \
         |              \
         |                \
         |                  \
         |                    \
         | ___________________________\
         +--------------------------------- utilization
                             x       y
         x = thresholdMid
         y = thresholdHi
         Using inverse nature from midpoint to hi thresholds,
         where provLimitMid = (minProvLimit + maxProvLimit)/2
         
         */
		
		double provLimitDiff = 0; double usageDiff = 0;
		double thresholdDiff = 0; double provLimitMid = 0;	double thresholdHi = 100;
		double x = thresholdMid; /* by default */

		switch (thresholdViolated) {
		case MEMORY:
			// Divides by 2.0 so an odd sum keeps its half; limits 5 and 20 give 12.5.
			provLimitMid = (limitSpec.minClusterProvLimit + limitSpec.maxVCProvLimit)/2.0;
			provLimitDiff = limitSpec.maxVCProvLimit - provLimitMid;
			thresholdHi = limitSpec.memThresholdHi;
			x = metric.getEffectiveMemUtilization();
			usageDiff = thresholdHi - x; 
			thresholdDiff = thresholdHi - thresholdMid;
			break;
		case CPU:
			provLimitMid = (limitSpec.minClusterProvLimit + limitSpec.maxVCProvLimit)/2.0;
			provLimitDiff = limitSpec.maxVCProvLimit - provLimitMid;
			thresholdHi = limitSpec.cpuThresholdHi;
			x = metric.getEffectiveCpuUtilization();
			usageDiff = thresholdHi - x;
			thresholdDiff = thresholdHi - thresholdMid;
			break;
		}
		
		//Add 1 DesktopVm violates the thresholdHi (formally the desktopvm should be placed on a different resource)
		//after which prov limit is imposed. Therefore +1 gets added 
		
		double provLimitMidInverse = provLimitDiff * usageDiff / ((x - thresholdMid + 1) * thresholdDiff);
		// Example with limits 4 and 20, midpoint 75 and high 90: provLimitMid 12, provLimitDiff 8,
		// thresholdDiff 15. At utilization 75 this gives 4 + 8 * 15 / (1 * 15) = 12; at 80 it
		// gives 4 + 8 * 10 / (6 * 15) ≈ 4.89, rounded to 5; at 90 it reaches 4.
		int scaledLimit = (int) Math.round(limitSpec.minClusterProvLimit + provLimitMidInverse);
		return Math.max(limitSpec.minClusterProvLimit, scaledLimit);
	}
	
	/**
	 * Builds a VimClientConfig from the spec's endpoint, credentials, thumbprint, policies and
	 * feature set; a null parentsDisabled is passed as false through Boolean.TRUE.equals.
	 */
	private IVcConnection getVcConnection(VcConfig.VcConnectionSpec vcSpec) throws CPException {
    	/*
    	 * Given the VC connection spec, connect to VC 
    	 */
		VimClientConfig vcConfig = 
				new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
							vcSpec.vcConnId.userName,
							vcSpec.password,
							true,	//trust all ssl,
									// TODO: we should send CA certs and pass in a flag
									// indicating whether the connection needs to comply 
									// with hard trust 
							vcSpec.sslCertThumbprint,
							vcSpec.sslCertThumbprintAlgo,
							vcSpec.computePolicies,
							vcSpec.featureSet,
							Boolean.TRUE.equals(vcSpec.parentsDisabled));
		// The connection comes from the VcConnectionFactory singleton, using the config built
		// above.
		IVcConnection vc = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
		return vc; 
    }
	
	/**
	 * Sets the cpu threshold to -1. Now all operations queued against the cpu threshold are ignored.
	 * constructResponse() checks this through isCpuIgnored() to ignore cpu threshold. 
	 * Ex: a request supplies only Memory thresholds i.e. requestSpec 
	 * contains {memThresholdLo, memThresholdHi} and invoke ignoreCPU --> requestSpec now contains
	 * {memThresholdLo, memThresholdHi, -1, -1} . Code will only execute memory related provisioning
	 * limit calculations.
	 * @param requestSpec
	 */
	public static void ignoreCPU(ProvisioningLimitsSpec requestSpec){
		// Both bounds are set so isCpuIgnored sees a negative value; because a calculator holds
		// the same spec object, calling this on a spec already in use affects its next
		// calculation.
		requestSpec.cpuThresholdLo = -1;
		requestSpec.cpuThresholdHi = -1;
	}
	
	/**
	 * Sets the memory threshold to -1. Now all operations queued against the memory threshold are ignored.
	 * constructResponse() checks this through isMemoryIgnored() to ignore memory threshold.
	 * Ex: a request supplies only CPU thresholds i.e. requestSpec 
	 * contains {cpuThresholdLo, cpuThresholdHi} and invoke ignoreMemory --> requestSpec now contains
	 * {cpuThresholdLo, cpuThresholdHi, -1, -1}. Code will only execute cpu related provisioning
	 * limit calculation. 
	 * @param requestSpec
	 */
	
	public static void ignoreMemory(ProvisioningLimitsSpec requestSpec){
		requestSpec.memThresholdLo = -1;
		requestSpec.memThresholdHi = -1;
	}
	
	private boolean isCpuIgnored(){
		// Either bound being negative is enough to ignore CPU, so a spec with only one negative
		// bound also drops CPU from every branch.
		return ((limitSpec.cpuThresholdLo < 0) || (limitSpec.cpuThresholdHi < 0));
	}
	
	private boolean isMemoryIgnored(){
		// Same rule for memory: one negative bound removes memory from every branch of
		// constructResponse.
		return ((limitSpec.memThresholdLo < 0) || (limitSpec.memThresholdHi < 0));
	}
}
