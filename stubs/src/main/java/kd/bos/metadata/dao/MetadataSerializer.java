// Stand-in for the host platform's MetadataSerializer: metadata of one model type to and from full maps and diff XML.
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataSerializer {
	private final DomainModelBinder binder;

	public MetadataSerializer(String modelType) {
		binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType));
	}

	public DomainModelBinder getBinder() {
		return binder;
	}

	/** Property name -> value for every non-null annotated property (nested maps and lists below). */
	public Map<String, Object> serializeToMap(Object meta) {
		return MetadataMapper.toMap(meta);
	}

	/** A new object; with a base, the map is merged over the base's properties (the base is not changed). */
	public Object deserializeFromMap(Map<String, Object> map, Object baseObject) {
		return MetadataMapper.readMap(map, baseObject, binder);
	}

	/** XML of the full map (base null) or of what differs from the base; onlyLocaleValue keeps locale strings only. */
	public String buildDiffXml(Object meta, Object baseMeta, boolean onlyLocaleValue) {
		return MetadataMapper.toXml(MetadataMapper.writeMap(meta, baseMeta, onlyLocaleValue),
				binder.getRootClass().getSimpleName());
	}

	public Object deserializeFromXml(String xml, Object baseObject) {
		return MetadataMapper.readMap(MetadataMapper.fromXml(xml), baseObject, binder);
	}
}
