/*
 * Base for every cached vCenter object: it holds the name, the moid fixed at construction, and the
 * parent reference, and resolves ancestors through the owning ObjectStore. getPath and
 * getDataCenterMoid both climb the parent chain, looking up each parent with store.getObject.
 * transform copies these core fields into a VcObject, and subclasses such as CPResourcePool call
 * it before adding their own fields.
 */
package com.solbevo.daas.cloneprep.cache;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.External;
import com.solbevo.daas.cloneprep.service.vcobject.VcObject;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;

/**
 * This represents core properties of a cached object, shared by Datacenter and all other high level entities
 * <p>
 * Cached object consists core properties:
 * 
 * <blockquote>
 * <ul>
 *   <li>name</li>
 *   <li>moid</li>
 *   <li>parent object</li> 
 * </ul>
 * </blockquote>
 * 
 */
public abstract class CachedObject implements External<VcObject> {

	private static final CPLogger logger = new CPLogger(CachedObject.class);

	
	public static class CoreProperties {
		private String name; // object's name
		private String moid; // internal id, which is read only
		/**
		 * A null parentAttr marks a root: getParent and getParentType then return null, and
		 * getPath returns an empty string.
		 */
		private ParentAttr parentAttr;

		public CoreProperties(String moid) {
			this.moid = moid;
		}

		public void setName(String name) {
			this.name = name;

		}

		public void setParentAttr(ParentAttr parentAttr) {
			this.parentAttr = parentAttr;
		}

	}
	
	public static class ParentAttr {
		private String parent; // parent moid
		private String parentType; // parent object type

		public ParentAttr(String parent, String parentType) {
			this.parent = parent;
			this.parentType = parentType;
		}

	}

	// core properties
	CoreProperties core;
	protected ObjectStore store;
	
	CachedObject(ObjectStore store, String moid) {
		this.store = store;
		core = new CoreProperties(moid);
	}

	private static String SEP = "/";
	
	public String getName() {
		return core.name;
	}

	public String getMoid() {
		return core.moid;
	}
	
	public String getParent() {
		if(core.parentAttr != null) {
			return core.parentAttr.parent;
		}
		return null;
	}
	
	public String getParentType() {
		if (core.parentAttr != null) {
			return core.parentAttr.parentType;
		}
		return null;
	}
	
	public String getPath() throws CPVcSubsystemException, CPVcException {
		if (getParent() == null) {
			return "";
		}
		
		CachedObject parent = store.getObject(getParentType(), getParent());
		// A parentless object adds nothing to the path. So cluster C under datacenter D, under a
		// parentless root R, gives "/D/C".
		return parent.getPath() + SEP + core.name;
	}
	
	public String getDataCenterMoid() {
		if (this instanceof CPDatacenter) {
			return getMoid();
		}
		CachedObject currentObj = this;
		while (currentObj.getParent() != null) {
			// Stops at the first ancestor typed as a datacenter and returns its moid. Returns null
			// if the chain ends without one or if a parent lookup throws.
			if (MoType.DATACENTER.toString().equals(currentObj.getParentType())) {
				return currentObj.getParent();
			}
			try {
				currentObj = store.getObject(currentObj.getParentType(), currentObj.getParent());			
			} catch (CPVcSubsystemException | CPVcException e) {
				logger.warn("Could not find datacenter for "+getMoid()+". Error getting the object "+currentObj.getParent()+" from the cache.");
				return null;
			}
		}
		return null;
	}
	
	public CachedObject getObject(String type, String moid) throws CPVcSubsystemException, CPVcException {
		return store.getObject(type, moid);
	}
	
	@Override
	public void transform(VcObject vcObj) {
		// Only parent type, parent moid, moid and name are filled; any other VcObject fields are
		// left for the subclass to set.
		vcObj.parentType = getParentType();
		vcObj.parentMoid = getParent();
		vcObj.moid = getMoid();
		vcObj.name = getName();
	}
	
}
