// Stand-in for the cloud-driver library type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.lib.commoninterface.operation;

import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.base.model.VmTemplate;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

/**
 * Pool operations. Each returns its task at once; the task's end is reported to the completion
 * handler the interface was made with.
 */
public interface TemplateOperationsInterface {
   /** Makes the pool's category. */
   TaskInfo prepare(VmTemplate template);

   /** Makes a VM of the pool from its image. */
   TaskInfo clone(VmTemplate template, VmInfo vmInfo);

   /** Removes the pool's category; unless forced, only when no VM carries it any more. */
   TaskInfo deleteTemplateCategoryOnly(VmTemplate template, boolean force);
}
