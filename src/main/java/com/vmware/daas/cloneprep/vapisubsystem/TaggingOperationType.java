package com.vmware.daas.cloneprep.vapisubsystem;

/**
 * An enum that indicates the type of a tagging operation
 *
 */

public enum TaggingOperationType {
   /**
    * The two kinds of tagging operation: Tag and Untag.
    */
   Tag,
   Untag
}
