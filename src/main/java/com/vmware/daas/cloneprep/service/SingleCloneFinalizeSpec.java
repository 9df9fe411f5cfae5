/*
 * Per-clone finalize entry that adds the disk action to apply.
 */
package com.vmware.daas.cloneprep.service;

public class SingleCloneFinalizeSpec extends SingleCloneSpec {
   public PersistentDiskActionSpec diskActionSpec;
}
