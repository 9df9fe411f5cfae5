/*
 * Variant of the parent-template wait that treats the parent as quiesced when vcConnection reports
 * the VM frozen, rather than when it has become a template; the polling, timeout and
 * customization-state check are inherited unchanged.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class WaitForParentTemplateAction66 extends WaitForParentTemplateAction {

    public WaitForParentTemplateAction66(Task parentTask, 
                                         IVcConnection vcConnection, 
                                         String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
    }

    /* (non-Javadoc)
     * @see com.vmware.daas.cloneprep.action.WaitForParentTemplateAction#isParentQuiesced(java.lang.String)
     */
    @Override
    protected boolean isParentQuiesced(String parentVmMoid) throws CPException {
        return vcConnection.isVmFrozen(parentVmMoid);
    }
}
