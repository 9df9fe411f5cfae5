// Stand-in for the VC server's vim bindings registry (no registry serves it): lets the code build its JAXB context for this package.
package com.vmware.vim25hic;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
}
