/*
 * Builds operation names and object type labels for profiling, either from the service and method
 * held in a ViewAPIContext or from a fixed ServiceName with an explicit API name. Operation names
 * go through ProfilingLog.operationName with the category Vlsi/<service>; object types are plain
 * service.subtype strings.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;

public class ProfileUtil {

    public static final String VLSI_PREFIX = "Vlsi";

    /**
     * Each constant's string equals its own name, so toString gives the same text that name()
     * would.
     */
    public static enum ServiceName {
        PodFederation("PodFederation"), Site("Site"), Pod("Pod"), PodEndpoint("PodEndpoint"), GlobalEntitlement("GlobalEntitlement");

        private String serviceName;

        private ServiceName(String name) {
            this.serviceName = name;
        }

        @Override
        public String toString() {
            return this.serviceName;
        }
    }

    public static enum ObjectSubType {
        ID("id"), Name("name"), List("list");

        private String subType;

        private ObjectSubType(String type) {
            this.subType = type;
        }

        @Override
        public String toString() {
            return this.subType;
        }
    }

    public static String getOperationName(ViewAPIContext ctx, String subRoutineName) {
        String serviceName = ctx.getServiceName();
        String apiName = ctx.getMethodName();
        // A subroutine is prefixed with @, so subroutine load in method list yields load@list; a
        // null subroutine gives the method name alone.
        String opName = (subRoutineName == null) ? apiName : (subRoutineName + "@" + apiName);
        return ProfilingLog.operationName(VLSI_PREFIX + "/" + serviceName, opName);
    }

    public static String getOperationName(ViewAPIContext ctx) {
        return getOperationName(ctx, null);
    }

    public static String getOperationName(ServiceName serviceName, String apiName) {
        return getOperationName(serviceName, apiName, null);
    }

    public static String getOperationName(ServiceName serviceName, String apiName, String subRoutineName) {
        // Unlike the context overloads, which take the service from ctx without a check, this
        // rejects a null service up front.
        if (serviceName == null) {
            throw new IllegalArgumentException("ServiceName is required.");
        }

        String opName = (subRoutineName == null) ? apiName : (subRoutineName + "@" + apiName);
        return ProfilingLog.operationName(VLSI_PREFIX + "/" + serviceName.toString(), opName);
    }

    public static String getObjectType(ViewAPIContext ctx, ObjectSubType objSubType) {
        String serviceName = ctx.getServiceName();
        if (objSubType == null) {
            throw new IllegalArgumentException("ObjectSubType is required.");
        }
        // For service name Site and subtype List this returns Site.list.
        return serviceName + "." + objSubType.toString();
    }
    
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
