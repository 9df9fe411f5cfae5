/*
 * Supplies the ServerUtil subclass for PodAssignment info objects, built with no arguments from
 * its class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the PodAssignment data objects onto the directory through their entity definitions.
 */
public class PodAssignmentUtil {
   public static class PodAssignmentInfoUtil extends ServerUtil<PodAssignment.PodAssignmentInfo> {
      public PodAssignmentInfoUtil() {
         super(PodAssignment.PodAssignmentInfo.class);
      }
   }
}
