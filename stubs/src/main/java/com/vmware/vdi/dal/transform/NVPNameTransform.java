// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.tracker.TrackerObject;

/**
 * The name of a name-value pair the tracker holds.
 */
public class NVPNameTransform extends AbstractReadOnlySingleAttrTransform<String, TrackerObject.NVP> {
   public NVPNameTransform(AttrDefn<TrackerObject.NVP> storedAttr) {
      super(storedAttr);
   }

   @Override
   protected String get(TrackerObject.NVP storedValue) {
      return storedValue == null ? null : storedValue.name;
   }
}
