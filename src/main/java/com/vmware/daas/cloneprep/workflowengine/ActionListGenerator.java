package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.vimclient.VcVersion;

import java.util.List;

/**
 * Both implementations in this package call validateVersionSupport on the given version before
 * building links.
 */
public interface ActionListGenerator {
   /**
    * Generates and returns the list of actions to be executed to create the
    * intent specified by the Task.
    *
    * @param vimVersion
    *           VC version (actions can be different based on the version)
    * @return list of actions.
    * @throws CPException
    */
   List<ActionLink> build(VcVersion vimVersion) throws CPException;

}
