// Stand-in for the host platform's LangWriter: writes translated texts into a metadata object's locale strings in place.
package kd.bos.metadata.lang;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataMapper;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class LangWriter {
	private final DomainModelBinder binder;
	private final AbstractMetadata meta;
	private final List<Map<String, Map<String, Object>>> localeItems;

	/** localeItems: single-key maps, key as built by LangItemBuilder -> {locale id -> text}. */
	public LangWriter(DomainModelBinder binder, AbstractMetadata meta, List<Map<String, Map<String, Object>>> localeItems) {
		this.binder = binder;
		this.meta = meta;
		this.localeItems = localeItems;
	}

	public DomainModelBinder getBinder() {
		return binder;
	}

	/** For each target language, puts the given text into the locale string at each key; unknown keys are skipped. */
	public void setLoaceValue(List<String> tlangs) {
		if (localeItems == null || tlangs == null) {
			return;
		}
		Map<String, MetadataMapper.LocaleSlot> slots = MetadataMapper.localeSlots(meta);
		for (Map<String, Map<String, Object>> item : localeItems) {
			for (Map.Entry<String, Map<String, Object>> e : item.entrySet()) {
				MetadataMapper.LocaleSlot slot = slots.get(e.getKey());
				if (slot == null || e.getValue() == null) {
					continue;
				}
				for (String tlang : tlangs) {
					Object text = e.getValue().get(tlang);
					LocaleString ls = text == null ? null : slot.getOrCreate();
					if (ls != null) {
						ls.setItem(tlang, text.toString());
					}
				}
			}
		}
	}

	/** Fills every locale string whose tlang text is blank with its slang text (when that is not blank). */
	public void setNullLoaceValue(String tlang, String slang) {
		for (MetadataMapper.LocaleSlot slot : MetadataMapper.localeSlots(meta).values()) {
			LocaleString ls = slot.get();
			if (ls != null && isBlank(ls.get(tlang)) && !isBlank(ls.get(slang))) {
				ls.setItem(tlang, ls.get(slang));
			}
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}
}
