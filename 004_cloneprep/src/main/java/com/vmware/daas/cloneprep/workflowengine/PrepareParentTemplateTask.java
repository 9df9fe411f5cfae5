package com.vmware.daas.cloneprep.workflowengine;

public class PrepareParentTemplateTask {
}
