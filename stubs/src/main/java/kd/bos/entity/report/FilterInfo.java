// Stand-in for the host platform's FilterInfo: the filter values of a report query, by name.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
	private final List<FilterItemInfo> filterItems = new ArrayList<>();

	public void addFilterItem(String propName, Object value) {
		filterItems.removeIf(i -> i.getPropName().equals(propName));
		filterItems.add(new FilterItemInfo(propName, value));
	}

	public FilterItemInfo getFilterItem(String propName) {
		for (FilterItemInfo item : filterItems) {
			if (item.getPropName().equals(propName)) {
				return item;
			}
		}
		return null;
	}

	public List<FilterItemInfo> getFilterItems() {
		return filterItems;
	}
}
