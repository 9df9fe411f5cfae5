/*
 * Contract for building the ordered action links a task runs for a given VcVersion.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.List;

public interface ActionListGenerator {

    List<ActionLink> build(VcVersion targetVersion) throws CPException;

}
