// Stand-in for the vapi tagging service (no registry serves it): written from its callers.
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface Tag extends Service {
   List<String> list();

   String create(TagTypes.CreateSpec createSpec);

   TagModel get(String tagId);
}
