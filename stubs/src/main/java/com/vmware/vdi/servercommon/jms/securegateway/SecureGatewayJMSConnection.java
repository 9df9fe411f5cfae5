// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.jms.securegateway;

public class SecureGatewayJMSConnection {

}
