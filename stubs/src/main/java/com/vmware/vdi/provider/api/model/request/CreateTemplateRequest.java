// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

import com.vmware.vdi.provider.api.model.spec.GoldenImageSpec;
import com.vmware.vdi.provider.api.model.spec.TemplateSpec;
import com.vmware.vdi.provider.api.model.spec.VmContainerSpec;
import java.util.List;

public class CreateTemplateRequest extends ProviderRequest {
   private GoldenImageSpec goldenImageSpec;
   private List<TemplateSpec> templateSpecs;
   private VmContainerSpec templateContainer;

   public GoldenImageSpec getGoldenImageSpec() {
      return goldenImageSpec;
   }

   public void setGoldenImageSpec(GoldenImageSpec goldenImageSpec) {
      this.goldenImageSpec = goldenImageSpec;
   }

   public List<TemplateSpec> getTemplateSpecs() {
      return templateSpecs;
   }

   public void setTemplateSpecs(List<TemplateSpec> templateSpecs) {
      this.templateSpecs = templateSpecs;
   }

   public VmContainerSpec getTemplateContainer() {
      return templateContainer;
   }

   public void setTemplateContainer(VmContainerSpec templateContainer) {
      this.templateContainer = templateContainer;
   }
}
