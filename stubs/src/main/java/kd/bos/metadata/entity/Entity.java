// Stand-in for the host platform's design Entity: an entity or entry with its table and child items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;

public abstract class Entity<T extends EntityType, F> extends EntityItem<T> {
	private static final long serialVersionUID = 1L;
	private final List<EntityItem<?>> items = new ArrayList<>();
	private String tableName;
	private String dbRoute;
	private String pkFieldName = "fid";
	private boolean textPrimaryKey;

	/** The fields and entries directly under this entity. */
	public List<EntityItem<?>> getItems() {
		return items;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getdbRoute() {
		return dbRoute;
	}

	public void setdbRoute(String dbRoute) {
		this.dbRoute = dbRoute;
	}

	public String getPkFieldName() {
		return pkFieldName;
	}

	public void setPkFieldName(String pkFieldName) {
		this.pkFieldName = pkFieldName;
	}

	/** A primary key of text (such as an entity number) instead of a long id. */
	public void setTextPrimaryKey(boolean textPrimaryKey) {
		this.textPrimaryKey = textPrimaryKey;
	}

	protected abstract T newType();

	/** Builds the runtime type of this entity from its items. */
	public T createEntityType() {
		T type = newType();
		type.setAlias(getTableName());
		type.setDisplayName(getName());
		type.setDBRouteKey(getdbRoute());
		FieldProp pk = textPrimaryKey ? new TextProp("id", pkFieldName) : new LongProp("id", pkFieldName);
		type.setPrimaryKey(pk);
		addOwnProperties(type);
		for (EntityItem<?> item : items) {
			if (item instanceof Field) {
				type.addProperty(((Field<?>) item).createDynamicProperty());
			} else if (item instanceof Entity) {
				EntityType child = ((Entity<?, ?>) item).createEntityType();
				child.setParent(type);
				type.addProperty(new EntryProp(item.getKey(), child));
			}
		}
		return type;
	}

	protected void addOwnProperties(T type) {
	}

	/** Adds the entry row's sequence column. */
	protected static void addSeq(EntityType type) {
		type.addProperty(new IntegerProp("seq", "fseq"));
	}
}
