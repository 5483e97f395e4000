// Stand-in for the host platform's DcJsonSerializer: metadata to and from JSON of its property map (a diff when a base is given).
package kd.bos.dataentity.serialization;

import kd.bos.metadata.dao.MetadataMapper;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
	private final DomainModelBinder binder;

	public DcJsonSerializer(DomainModelBinder binder) {
		this.binder = binder;
	}

	/** Locale strings are always written with all their languages, so there is nothing to set. */
	public void setIsLocaleValueFull(boolean localeValueFull) {
	}

	public String serializeToString(Object obj, Object base) {
		return MetadataMapper.toJson(MetadataMapper.writeMap(obj, base, false));
	}

	/** A new object of the base's class (or the binder's root class); the base is not changed. */
	public Object deserializeFromString(String json, Object base) {
		return MetadataMapper.readMap(MetadataMapper.fromJson(json), base, binder);
	}
}
