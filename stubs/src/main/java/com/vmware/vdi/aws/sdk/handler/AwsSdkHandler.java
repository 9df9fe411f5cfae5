// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.aws.sdk.handler;

public class AwsSdkHandler {

   public static AwsSdkHandler getAwsSdkHandler(String arg0) { return null; }
   public Object getDirectoryById(String arg0) { return null; }
   public Object getBundleById(String arg0) { return null; }
}
