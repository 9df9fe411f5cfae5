/*
 * Public-field description of template VMs: the source and parent templates, the template spec,
 * and each VM's moid, name and uuid.
 */
package com.vmware.daas.cloneprep.model.cpe;

import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;

public class TemplateVmSpec {
   public SourceTemplateSpec parent;
   public SingleTemplateVmSpec[] singleTemplateVmSpecs;
   public SourceTemplateSpec source;
   public TemplateSpec templateSpec;
   public static class SingleTemplateVmSpec {
      public String moid;
      public String name;
      public String uuid;
   }
}
