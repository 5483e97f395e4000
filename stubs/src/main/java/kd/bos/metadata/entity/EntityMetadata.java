// Stand-in for the host platform's EntityMetadata: an entity's design (root entity, entries, fields, operations).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
	private static final long serialVersionUID = 1L;
	private MainEntity rootEntity;
	private List<Map<String, Object>> operations = new ArrayList<>();

	public EntityMetadata() {
		setModelType("BillFormModel");
	}

	public MainEntity getRootEntity() {
		return rootEntity;
	}

	public void setRootEntity(MainEntity rootEntity) {
		this.rootEntity = rootEntity;
	}

	public String getKey() {
		return rootEntity == null ? null : rootEntity.getKey();
	}

	/** Every item of the design, the root entity first, then each entity's fields and entries in order. */
	public List<EntityItem<?>> getItems() {
		List<EntityItem<?>> items = new ArrayList<>();
		if (rootEntity != null) {
			collect(rootEntity, items);
		}
		return items;
	}

	private static void collect(Entity<?, ?> entity, List<EntityItem<?>> items) {
		items.add(entity);
		for (EntityItem<?> item : entity.getItems()) {
			if (item instanceof Entity) {
				collect((Entity<?, ?>) item, items);
			} else {
				items.add(item);
			}
		}
	}

	/** Operations as maps: key, type, name (locale map), plugins (class names), class, parameter. */
	public List<Map<String, Object>> getOperations() {
		return operations;
	}

	public void setOperations(List<Map<String, Object>> operations) {
		this.operations = operations;
	}

	public MainEntityType createEntityType() {
		MainEntityType type = rootEntity.createEntityType();
		type.setOperations(operations);
		return type;
	}
}
