// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import com.vmware.vdi.provider.api.model.spec.TemplateSpec;
import java.util.List;

public class DeleteTemplateRequest extends ProviderRequest {
   private List<TemplateSpec> templateSpecs;

   public List<TemplateSpec> getTemplateSpecs() {
      return templateSpecs;
   }

   public void setTemplateSpecs(List<TemplateSpec> templateSpecs) {
      this.templateSpecs = templateSpecs;
   }
}
