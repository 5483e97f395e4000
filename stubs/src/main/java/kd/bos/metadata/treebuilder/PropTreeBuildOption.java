// Stand-in for the host platform's PropTreeBuildOption: which properties a field tree offers (by class, by matching property, key and column rules).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
	private final List<Class<?>> matchedClassTypes = new ArrayList<>();
	private boolean includePKField;
	private boolean onlyPhysicsField;
	private IDataEntityProperty matchedProperty;

	/** Offer only properties that are instances of one of these classes (added to any given before). */
	public void addMatchedClassTypes(Class<?>[] types) {
		matchedClassTypes.addAll(Arrays.asList(types));
	}

	public List<Class<?>> getMatchedClassTypes() {
		return matchedClassTypes;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	/** Leave out multi-language texts and properties without a column. */
	public boolean isOnlyPhysicsField() {
		return onlyPhysicsField;
	}

	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	/** Offer only properties of this property's class (for base data, also of its base entity). */
	public void setMatchedProperty(IDataEntityProperty matchedProperty) {
		this.matchedProperty = matchedProperty;
	}
}
