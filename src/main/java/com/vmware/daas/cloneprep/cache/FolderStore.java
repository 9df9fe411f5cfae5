/*
 * Keeps an in-memory cache of vSphere folder objects, keyed by managed object id, and answers
 * folder lookups from it. handleObject is the callback that turns a fetched ObjectContent into a
 * CPFolder and fills its basic attributes from the three requested properties. The getters read
 * the cache, and getFolder and refreshAndGetFolder fall back to the inherited refreshObject to
 * fetch from the server. addFolderToCache and removeFolderFromCache let package code change
 * entries without a fetch.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FolderStore extends ObjectStore {
	FolderStore(CacheManager cm) {
		super(cm);
	}

	/**
	 * Maps moid to the single CPFolder kept for it; every handleObject and addFolderToCache for
	 * that moid updates the same instance in place.
	 */
	private final Map<String, CPFolder> moidCache = new SafeConcurrentHashMap<>();
	/**
	 * Static lookup from property path to its descriptor, filled once in the static block below;
	 * its key set is the property list the store requests.
	 */
	private static final Map<String, FD_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

	static {
		for (FD_PROPS prop: FD_PROPS.values()) {
			BASIC_PROPS_MAP.put(prop.val, prop);
		}
	}

	/**
	 * Each constant pairs the property path with the attribute type, the CPFolder basic attribute
	 * name and the transform applied to the raw value.
	 */
	private enum FD_PROPS {
		DISABLE_METHOD("disabledMethod",String[].class , "disabledMethod", Util.STRING_ARRAY_TRANSFORM),
		CHILD_ENTITY("childEntity",MoType.MoTypeIdPair[].class, "childEntity", Util.MOR_TYPE_ID_ARRAY_TRANSFORM),
		CHILD_TYPE("childType", Set.class, "childType", Util.STRING_SET_SET_TRANSFORM);

		private String val;
		private Class<?> clazz;
		private String propName;
		private Util.Transformable<Object, ?> trans;

		private FD_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
			this.val = val;
			this.clazz = clazz;
			this.propName = propName;
			this.trans = tr;
		}
	}

	@Override
	protected String getType() {
		return MoType.FOLDER.toString();
	}

	@Override
	protected Collection<String> getBasicPropsList() {
		// Returns the live key set of the static map, so all three folder properties are always
		// requested.
		return BASIC_PROPS_MAP.keySet();
	}
	@Override
	protected CPFolder handleObject(ObjectContent obj) {
		ManagedObjectReference mor = obj.getObj();
    CPFolder fCO = null;
    // putIfAbsent followed by get makes concurrent handlers of the same moid share one object; a
    // fresh CPFolder is built on every call but is discarded when an entry already exists.
    moidCache.putIfAbsent(mor.getValue(), new CPFolder(this, mor.getValue()));
    fCO = moidCache.get(mor.getValue());
		if( fCO == null) {
			log.error("CPFolder object ID is null");
			return null;
		}
		// Known properties are transformed and written into the basic attributes; anything else is
		// passed to handleParentProperty.
		for(DynamicProperty fProp: obj.getPropSet()) {
			if (BASIC_PROPS_MAP.containsKey(fProp.getName())) {
				FD_PROPS prop = BASIC_PROPS_MAP.get(fProp.getName());
				setAttribute(fCO.basic, prop.propName, prop.clazz, prop.trans.transform(fProp.getVal()));
			} else {
				handleParentProperty(fCO, fProp);
			}
    }
		return fCO;
	}
	/**
	 * This function makes sure that the folder is fetched from cache.
	 * If it is not there in cache, then it refreshes the cache
	 * and then returns.
	 */
	public CPFolder getFolder(String folderMoid) throws CPVcSubsystemException, CPVcException {
		// Cache first; only a miss triggers a non-extended server refresh.
		CPFolder fCO = moidCache.get(folderMoid);
		if (fCO == null) {
			fCO = refreshObject(folderMoid, false);
		}
		return fCO;
	}

	/**
	 * This function refreshes the cache and returns the folder CachedObject.
	 */
	public CPFolder refreshAndGetFolder(String folderMoid) throws CPVcSubsystemException, CPVcException	{
		// Unlike getFolder, this always fetches, even when the folder is cached.
		CPFolder fCO = refreshObject(folderMoid, false);
		return fCO;
	}

	public void  updateDisabledMethods(String moid, String[] disabledMethods) {
		// Only the cached copy changes; nothing is sent to the server, and an uncached moid raises
		// CPInternalErrorException.
		CPFolder fCO = moidCache.get(moid);
		if(fCO == null) {
			throw new CPInternalErrorException("Failed to update cached Folder : " + moid +
					" for disabled methods since it is not in cache.");
		}
		if(fCO != null) {
			fCO.basic.setDisabledMethod(disabledMethods);
		}
	}

	public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
		// Case-insensitive match against cached folders only; returns an empty list when none
		// match, and a null name throws from equalsIgnoreCase.
		List<CPFolder> ret = new ArrayList<>();
		Collection<CPFolder> folders = moidCache.values();
		for(CPFolder folder : folders) {
			if(name.equalsIgnoreCase(folder.getName())) {
				ret.add(folder);
			}
		}
		return ret;
	}
	/**
	 * Get folder corresponding to name and Dc MoId
	 */
	public CPFolder getFolderForDCByName(
			String name,
			String dcMoid)
			throws CPVcSubsystemException, CPVcException {

		// Both name and datacenter are compared case-insensitively; the first match the iteration
		// reaches is returned, or null when none match.
		List<CPFolder> folders = new ArrayList<>(moidCache.values());
		for (CPFolder folder : folders) {
			if (name.equalsIgnoreCase(folder.getName())
					&& dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())
					) {
				return folder;
			}
		}
		return null;
	}
	/**
	 * Get the internal template, replica and parent folder MoIds of the given Dc MoId
	 */
	public Map<InternalVmType, String> getInternalFolderMoids(String dcMoid)
			throws CPVcSubsystemException, CPVcException {

		List<CPFolder> folders = new ArrayList<>(moidCache.values());
		Map<InternalVmType, String> folderTypeAndMoid = new HashMap<>();

		// Each folder is tested against the template, replica and parent names in that order and
		// counted for at most one type; if two cached folders match the same type, the later one
		// overwrites the earlier, so the map holds at most three entries.
		for (CPFolder folder : folders) {
			if (Util.getInternalTemplateFolderName().equalsIgnoreCase(folder.getName())
					&& dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
				folderTypeAndMoid.put(InternalVmType.INTERNAL_TEMPLATE, folder.getMoid());
				continue;
			} else if (Util.getReplicaVmFolderName().equalsIgnoreCase(folder.getName())
					&& dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
				folderTypeAndMoid.put(InternalVmType.REPLICA, folder.getMoid());
				continue;
			} else if (Util.getParentVmFolderName().equalsIgnoreCase(folder.getName())
					&& dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
				folderTypeAndMoid.put(InternalVmType.PARENT, folder.getMoid());
			}
		}
		return folderTypeAndMoid;
	}

	@Override
	public CPFolder refreshObject(String moid, boolean extended)
			throws CPVcSubsystemException, CPVcException {
		// Turns the moid into a folder MoRef and casts the generic refresh result to CPFolder.
		return (CPFolder)refreshObject(MoType.FOLDER.getMoRef(moid), extended);
	}

	/**
	 * Seeds or updates an entry without a server fetch; an existing entry keeps its other
	 * attributes, and only its name and parent are overwritten, with the parent typed as a folder.
	 */
	void addFolderToCache(
			String moid,
			String name,
			String parent) {
		CPFolder fCO = null;
		moidCache.putIfAbsent(moid, new CPFolder(this, moid));
		fCO = moidCache.get(moid);
		if (fCO == null) {
			log.error("CPFolder object ID is null");
			return;
		}
		fCO.core.setName(name);
		fCO.core.setParentAttr(new CachedObject.ParentAttr(parent, MoType.FOLDER.toString()));
	}

	void removeFolderFromCache(String folderMoid) {
		if (moidCache.containsKey(folderMoid)) {
			moidCache.remove(folderMoid);
		}
	}
	/**
	 * Returns a copy, so callers can change the list without touching the cache.
	 */
	public List<CPFolder> getAllFolders() throws CPVcSubsystemException, CPVcException {
		return new ArrayList<CPFolder>(moidCache.values());
	}

	public List<CPFolder> getFoldersInDatacenter(String dcMoid)
			throws CPVcSubsystemException, CPVcException {
		List<CPFolder> folderList = new ArrayList<>();
		for (CPFolder folder : moidCache.values()) {
			// StringUtils.equals is null-safe, so only folders whose parent equals dcMoid are
			// kept, and a null dcMoid matches folders with a null parent.
			if (StringUtils.equals(dcMoid, folder.getParent())) {
				folderList.add(folder);
			}
		}
		return folderList;
	}
}
