// Stand-in for the host platform's MainEntityType: a root entity type; finds fields in its entries too.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType extends EntityType {
	private List<Map<String, Object>> operations = new java.util.ArrayList<>();

	public MainEntityType(String name) {
		super(name);
	}

	@Override
	public IDataEntityProperty findProperty(String name) {
		return find(this, name);
	}

	private static IDataEntityProperty find(IDataEntityType type, String name) {
		IDataEntityProperty p = type.getProperties().get(name.toLowerCase());
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty child : type.getProperties().values()) {
			if (child instanceof ICollectionProperty) {
				p = find(((ICollectionProperty) child).getItemType(), name);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** Every field of the entity and its entries, by name; entries and primary keys left out. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		collect(this, fields);
		return fields;
	}

	private static void collect(IDataEntityType type, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (p instanceof ICollectionProperty) {
				collect(((ICollectionProperty) p).getItemType(), fields);
			} else if (p != type.getPrimaryKey()) {
				fields.put(p.getName(), p);
			}
		}
	}

	public List<Map<String, Object>> getOperations() {
		return operations;
	}

	public void setOperations(List<Map<String, Object>> operations) {
		this.operations = operations;
	}

	public Map<String, Object> getOperation(String key) {
		for (Map<String, Object> op : operations) {
			if (key.equals(op.get("key"))) {
				return op;
			}
		}
		return null;
	}
}
