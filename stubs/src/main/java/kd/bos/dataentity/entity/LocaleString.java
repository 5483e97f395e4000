// Stand-in for the host platform's LocaleString: locale id -> text, read in the current request language.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
	private static final long serialVersionUID = 1L;
	public static final String ZH_CN = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		setItem(RequestContext.getOrCreate().getLang(), value);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString s = new LocaleString();
		if (map != null) {
			s.putAll(map);
		}
		return s;
	}

	@Override
	public String getItem(String localeId) {
		return get(localeId);
	}

	@Override
	public void setItem(String localeId, String value) {
		put(localeId, value);
	}

	/** The current language's text, else the zh_CN text, else any text. */
	@Override
	public String getLocaleValue() {
		String v = get(RequestContext.getOrCreate().getLang());
		if (v == null) {
			v = get(ZH_CN);
		}
		if (v == null && !isEmpty()) {
			v = values().iterator().next();
		}
		return v;
	}

	public String getLocaleValue_zh_CN() {
		return get(ZH_CN);
	}

	public void setLocaleValue_zh_CN(String value) {
		put(ZH_CN, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
