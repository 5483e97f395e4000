// Stand-in for the host platform's EntryEntity: an entry whose rows live in their own table (fentryid, fid, fseq).
package kd.bos.metadata.entity;

import kd.bos.entity.EntryType;

public class EntryEntity extends Entity<EntryType, Object> {
	private static final long serialVersionUID = 1L;

	public EntryEntity() {
		setPkFieldName("fentryid");
	}

	@Override
	protected EntryType newType() {
		return new EntryType(getKey());
	}

	@Override
	protected void addOwnProperties(EntryType type) {
		addSeq(type);
	}
}
