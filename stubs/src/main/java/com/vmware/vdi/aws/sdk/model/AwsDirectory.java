// Stand-in for the product's cloud desktop SDK wrapper (no registry serves it): hands on to the AWS SDK, written from its callers.
package com.vmware.vdi.aws.sdk.model;

/** A directory registered with the cloud desktop service. */
public class AwsDirectory {
   public String directoryName;
}
