// Stand-in for the host platform's form data model: one data object of the form's entity; a changed value is told to the view's plug-ins.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel implements IDataModel {
	private final MainEntityType type;
	private final FormView view;
	private DynamicObject data;
	private final Map<String, Integer> currentRows = new HashMap<>();

	public FormDataModel(MainEntityType type, FormView view) {
		this.type = type;
		this.view = view;
		this.data = new DynamicObject(type);
	}

	public void setDataEntity(DynamicObject data) {
		this.data = data;
	}

	/** The entry a field belongs to, or null for a header field. */
	private String entryOf(String key) {
		if (data.containsProperty(key)) {
			return null;
		}
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType().getProperties().containsKey(key.toLowerCase())) {
				return p.getName();
			}
		}
		throw new IllegalArgumentException("字段不存在: " + type.getName() + "." + key);
	}

	private DynamicObject row(String key, int row) {
		String entry = entryOf(key);
		return entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String key, int row) {
		return row(key, row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject target = row(key, row);
		Object old = target.getRaw(key);
		target.set(key, value);
		Object now = target.getRaw(key);
		if (!Objects.equals(old, now)) {
			view.firePropertyChanged(new PropertyChangedArgs(target.getDataEntityType().getProperties().get(key.toLowerCase()),
					new ChangeData[] { new ChangeData(row, old, now) }));
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * The includeEntry argument is ignored here and the one data object is always returned,
	 * whereas the platform's model uses it to decide whether entry row data is included.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return data.getDynamicObjectCollection(entryKey).size();
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
		rows.addNew();
		return rows.size() - 1;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		DynamicObjectCollection all = data.getDynamicObjectCollection(entryKey);
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			all.remove(sorted[i]);
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		data.getDynamicObjectCollection(entryKey).clear();
	}
}
