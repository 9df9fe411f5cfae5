// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.config;

import com.vmware.vdi.provider.api.auth.AuthType;
import com.vmware.vdi.provider.api.model.FieldValue;

import java.util.List;
import java.util.Map;

/**
 * What a client needs to reach one provider: the id it is registered under, the name of the
 * client implementation, how it signs in, its parameters and optional extra properties.
 */
public class ProviderSettings {
   private final String id;
   private final String clientName;
   private final AuthType authType;
   private final List<FieldValue> parameters;
   private final Map<String, String> properties;

   public ProviderSettings(String id, String clientName, AuthType authType, List<FieldValue> parameters,
         Map<String, String> properties) {
      this.id = id;
      this.clientName = clientName;
      this.authType = authType;
      this.parameters = parameters;
      this.properties = properties;
   }

   public String getId() {
      return id;
   }

   public List<FieldValue> getParameters() {
      return parameters;
   }
}
