// Stand-in for the host platform's LangItemBuilder: collects the locale strings of a metadata object by property-path key.
package kd.bos.metadata.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataMapper;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class LangItemBuilder {
	private final DomainModelBinder binder;
	private final List<Map<String, ILocaleValue<?>>> items = new ArrayList<>();

	public LangItemBuilder(DomainModelBinder binder) {
		this.binder = binder;
	}

	public DomainModelBinder getBinder() {
		return binder;
	}

	/** Every non-null locale string of meta (with a base: only those that differ from the base's). */
	public void builderResouces(Object meta, Object base) {
		Map<String, MetadataMapper.LocaleSlot> baseSlots = MetadataMapper.localeSlots(base);
		MetadataMapper.localeSlots(meta).forEach((key, slot) -> {
			LocaleString value = slot.get();
			MetadataMapper.LocaleSlot b = baseSlots.get(key);
			if (value != null && (base == null || b == null || !Objects.equals(value, b.get()))) {
				Map<String, ILocaleValue<?>> item = new HashMap<>();
				item.put(key, value);
				items.add(item);
			}
		});
	}

	/** One single-key map per locale string: key (e.g. "RuleElement.Name") -> the LocaleString itself. */
	public List<Map<String, ILocaleValue<?>>> getLocaleItemValues() {
		return items;
	}
}
