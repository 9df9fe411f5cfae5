/*
 * Declares a managed interface for looking up AD containers within a given AD domain. Each
 * operation is a void method that delivers its result through a trailing optional Future parameter
 * instead of a return value. The find operations fill a list-valued future with ADContainerInfo
 * entries, while the get operations fill a future holding a single entry.
 */
package com.vmware.vdi.vlsi.rest.internal.ad;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADContainer;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Hand-written managed interface for internal AD container lookups.
 */
@managed
@wsdlName("ADContainerInternal")
public interface ADContainerInternal {

	/**
	 * Takes a domain and a container name string; the list-valued future may receive several
	 * containers.
	 */
	@wsdlName("findContainersByDomain")
	void findContainersByDomain(
			@name("domain") ADDomainId domain,
			@name("containerName") String containerName,
			@optional @list Future<ADContainer.ADContainerInfo[]> containers
	) throws Exception;

	/**
	 * Takes a container RDN string rather than a name, with the same list result as the other find
	 * methods.
	 */
	@wsdlName("findContainerRDNByDomain")
	void findContainerRDNByDomain(
			@name("domain") ADDomainId domain,
			@name("containerRDN") String containerRDN,
			@optional @list Future<ADContainer.ADContainerInfo[]> containers
	) throws Exception;

	/**
	 * Has the same parameter shape as findContainerRDNByDomain and differs from it only by its
	 * wsdl name.
	 */
	@wsdlName("findContainersByRDNContext")
	void findContainersByRDNContext(
			@name("domain") ADDomainId domain,
			@name("containerRDN") String containerRDN,
			@optional @list Future<ADContainer.ADContainerInfo[]> containers
	) throws Exception;


	/**
	 * Identifies one container by ADContainerId, so the future carries a single info object rather
	 * than an array.
	 */
	@wsdlName("getContainerByDomain")
	void getContainerByDomain(
			@name("domain") ADDomainId domain,
			@name("containerId") ADContainerId containerId,
			@optional Future<ADContainer.ADContainerInfo> container
	) throws Exception;

	/**
	 * Needs only the domain; no container key is supplied.
	 */
	@wsdlName("getDefaultADContainer")
	void getDefaultADContainer(
			@name("domain") ADDomainId domain,
			@optional Future<ADContainer.ADContainerInfo> container
	) throws Exception;
}
