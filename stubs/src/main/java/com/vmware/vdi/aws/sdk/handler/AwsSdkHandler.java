// Stand-in for the product's cloud desktop SDK wrapper (no registry serves it): hands on to the AWS SDK, written from its callers.
package com.vmware.vdi.aws.sdk.handler;

import com.vmware.vdi.aws.sdk.model.AwsBundle;
import com.vmware.vdi.aws.sdk.model.AwsDirectory;

import java.util.List;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.workspaces.WorkSpacesClient;
import software.amazon.awssdk.services.workspaces.model.WorkspaceBundle;
import software.amazon.awssdk.services.workspaces.model.WorkspaceDirectory;

/** Reads bundles and directories of one region through the cloud desktop service's SDK client. */
public class AwsSdkHandler {
   private final WorkSpacesClient client;

   private AwsSdkHandler(String region) {
      this.client = WorkSpacesClient.builder().region(Region.of(region)).build();
   }

   public static AwsSdkHandler getAwsSdkHandler(String region) {
      return new AwsSdkHandler(region);
   }

   /** The bundle, or null when the region has none with this id. */
   public AwsBundle getBundleById(String bundleId) {
      List<WorkspaceBundle> bundles = client.describeWorkspaceBundles(r -> r.bundleIds(bundleId)).bundles();
      if (bundles.isEmpty()) {
         return null;
      }
      AwsBundle bundle = new AwsBundle();
      bundle.name = bundles.get(0).name();
      return bundle;
   }

   /** The directory, or null when the region has none with this id. */
   public AwsDirectory getDirectoryById(String directoryId) {
      List<WorkspaceDirectory> directories =
            client.describeWorkspaceDirectories(r -> r.directoryIds(directoryId)).directories();
      if (directories.isEmpty()) {
         return null;
      }
      AwsDirectory directory = new AwsDirectory();
      directory.directoryName = directories.get(0).directoryName();
      return directory;
   }
}
