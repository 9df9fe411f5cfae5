package com.vmware.daas.cloneprep.workflowengine;

/**
 * Manages how we should restrict concurrency at a VC level or CLUSTER level.
 */
public class VcServiceEndPoint extends ServiceEndPoint {
   private final ServiceEndPoint baseEndPoint;
   private final String clusterMoid;
   private final int clusterConcurrency;

   /**
    * Constructs instance of VcServiceEndPoint for given clusterMoid and vcUrl
    * @param srvEndPointUrl vCenter Service end point
    * @param clusterMoid Moid of the cluster in vCenter.
    * @param clusterSize number of hosts in the cluster.
    */
   public VcServiceEndPoint(String srvEndPointUrl, String clusterMoid, int clusterSize) {
      super(ServiceEndPointType.VirtualCenter, srvEndPointUrl + ":" + clusterMoid);
      // The base endpoint carries only the URL, for limits across the whole vCenter.
      baseEndPoint = new ServiceEndPoint(
            ServiceEndPoint.ServiceEndPointType.VirtualCenter,
            srvEndPointUrl);
      this.clusterMoid = clusterMoid;
      // Cluster concurrency is derived from the host count.
      this.clusterConcurrency = WorkflowEngine.getConcurrencyForClusterSize(clusterSize);
   }

   protected ServiceEndPoint getBaseEndPoint() {
      return this.baseEndPoint;
   }

   protected String getClusterMoid() {
      return this.clusterMoid;
   }
   public int getClusterConcurrency() {
      return this.clusterConcurrency;
   }
}
