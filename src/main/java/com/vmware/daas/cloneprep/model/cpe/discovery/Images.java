/*
 * Wraps the image configurations that discovery returns.
 */
package com.vmware.daas.cloneprep.model.cpe.discovery;

import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;

import java.util.List;

public class Images {
   public List<ImageConfig> images;
}
