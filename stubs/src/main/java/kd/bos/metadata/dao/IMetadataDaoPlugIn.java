// Stand-in for the host platform's IMetadataDaoPlugIn: hooks a metadata model's DAO plug-in gets from the host's metadata reader and writer.
package kd.bos.metadata.dao;

import java.util.HashSet;

import kd.bos.metadata.AbstractMetadata;

public interface IMetadataDaoPlugIn {

	HashSet<String> loadDisableExtend(HashSet<String> extObjectIds);

	void save(AbstractMetadata[] metadatas);

	void afterReadMeta(AbstractMetadata meta);

	void saveRuntimeMeta(AbstractMetadata[] metadatas);

	void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas);

	void delete(String id);
}
