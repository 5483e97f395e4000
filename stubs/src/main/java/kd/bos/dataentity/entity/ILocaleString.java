// Stand-in for the host platform's ILocaleString: a text kept per locale id, readable as a map.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends ILocaleValue<String>, Map<String, String> {
}
