// Stand-in for the host platform's ILocaleValue: a value kept per locale id.
package kd.bos.dataentity.entity;

public interface ILocaleValue<T> {
	T getItem(String localeId);

	void setItem(String localeId, T value);

	T getLocaleValue();
}
