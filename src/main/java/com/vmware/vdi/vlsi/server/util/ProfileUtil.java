/*
 * Builds names for profiling log entries: operation names under a "Vlsi/" service prefix, with the
 * service taken from the request context or from the ServiceName enum, and object type strings of
 * the form service.subtype. ProfilingLog.operationName decides the final operation name format.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;

public class ProfileUtil {
   public static final String VLSI_PREFIX = "Vlsi";

   /**
    * Each constant's string equals its constant name, so toString gives the same text as name().
    */
   public enum ServiceName {
      PodFederation("PodFederation"),
      Site("Site"),
      Pod("Pod"),
      PodEndpoint("PodEndpoint"),
      GlobalEntitlement("GlobalEntitlement");

      private String serviceName = null;

      ServiceName(String name) {
         this.serviceName = name;
      }

      @Override
       public String toString() {
          return serviceName;
       }
   }

   public enum ObjectSubType {
      ID("id"),
      Name("name"),
      List("list");

      private String subType = null;

      ObjectSubType(String type) {
         this.subType = type;
      }

      @Override
       public String toString() {
          return subType;
       }
   }

   public static String getOperationName(ViewAPIContext ctx, String subRoutineName) {
      String serviceName = ctx.getServiceName();
      String apiName = ctx.getMethodName();
      // A subroutine "load" on method "listPods" gives "load@listPods"; a null subroutine leaves
      // just the method name.
      String opName = (subRoutineName == null) ? apiName : subRoutineName + "@" + apiName;

      return ProfilingLog.operationName(VLSI_PREFIX + "/" + serviceName, opName);
   }

   public static String getOperationName(ViewAPIContext ctx) {
      return getOperationName(ctx, null);
   }

   public static String getOperationName(ServiceName serviceName, String apiName) {
      return getOperationName(serviceName, apiName, null);
   }

   public static String getOperationName(ServiceName serviceName, String apiName,
         String subRoutineName) {
      // Only the service name is checked; a null apiName is passed through to the profiling name.
      if (serviceName == null) {
         throw new IllegalArgumentException("ServiceName is required.");
      }

      String opName = (subRoutineName == null) ? apiName : subRoutineName + "@" + apiName;

      return ProfilingLog.operationName(
            VLSI_PREFIX + "/" + serviceName.toString(), opName);
   }

   /**
    * Uses the context's service name as the prefix, so with service "Pod" and ObjectSubType.List
    * the result is "Pod.list".
    */
   public static String getObjectType(ViewAPIContext ctx, ObjectSubType objSubType) {
      String serviceName = ctx.getServiceName();

      if (objSubType == null) {
         throw new IllegalArgumentException("ObjectSubType is required.");
      }

      return serviceName + "." + objSubType.toString();
   }

   /**
    * Same shape as the context form but with the service from the enum; both arguments are
    * required.
    */
   public static String getObjectType(ServiceName serviceName, ObjectSubType objSubType) {
      if (serviceName == null) {
         throw new IllegalArgumentException("ServiceName is required.");
      }

      if (objSubType == null) {
         throw new IllegalArgumentException("ObjectSubType is required.");
      }

      return serviceName.toString() + "." + objSubType.toString();
   }
}
