// Stand-in for the host platform's BeforeFilterF7SelectEvent: a list filter's basedata picker about to open, with its custom parameters and filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
	private final String refEntityId;
	private final Map<String, Object> customParams = new HashMap<>();
	private final List<QFilter> customQFilters = new ArrayList<>();

	public BeforeFilterF7SelectEvent(String refEntityId) {
		this.refEntityId = refEntityId;
	}

	public String getRefEntityId() {
		return refEntityId;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}
}
