// Stand-in for the host platform's MetadataReader: ids by number, and a metadata model read back from its design row.
package kd.bos.metadata.dao;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils.PojoType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;

public class MetadataReader {

	public String loadIdByNumber(String number, MetaCategory category) {
		return MetadataDao.getIdByNumber(number, category);
	}

	/** Null when no design row has the id; otherwise the model with the design row's values and the DAO plug-in's additions. */
	public AbstractMetadata readMeta(String id, IDataEntityType designType, boolean runtime, boolean isBaseMeta) {
		DesignMeta design = BusinessDataReader.read(id, designType, false);
		if (design == null) {
			return null;
		}
		DomainModelType modelType = DomainModelType.findByDesignMeta(((PojoType) designType).getJavaType());
		DcJsonSerializer serializer = new DcJsonSerializer(new DomainModelBinder(modelType));
		AbstractMetadata meta = (AbstractMetadata) serializer.deserializeFromString(design.getData(), null);
		meta.convertFromDesignMeta(design);
		IMetadataDaoPlugIn plugin = (IMetadataDaoPlugIn) modelType.createDaoPlugin();
		if (plugin != null) {
			plugin.afterReadMeta(meta);
		}
		return meta;
	}
}
