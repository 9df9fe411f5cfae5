// Stand-in for the cloud-driver library type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.lib.model;

/** Version of the provider's REST API that the library speaks. */
public enum NutanixApiVersion {
   V3, V42
}
