// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ClusterDasConfigInfo {

   protected Boolean enabled;
   protected Boolean admissionControlEnabled;
   protected List<ManagedObjectReference> heartbeatDatastore;
   protected List<OptionValue> option;

   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean value) {
      this.enabled = value;
   }

   public Boolean isAdmissionControlEnabled() {
      return admissionControlEnabled;
   }

   public void setAdmissionControlEnabled(Boolean value) {
      this.admissionControlEnabled = value;
   }

   public List<ManagedObjectReference> getHeartbeatDatastore() {
      if (heartbeatDatastore == null) {
         heartbeatDatastore = new ArrayList<>();
      }
      return heartbeatDatastore;
   }

   public List<OptionValue> getOption() {
      if (option == null) {
         option = new ArrayList<>();
      }
      return option;
   }
}
