// Stand-in for the host platform's DomainModelBinder: tells the serializers the root class of a model type.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
	private final DomainModelType modelType;

	public DomainModelBinder(DomainModelType modelType) {
		this.modelType = modelType;
	}

	public DomainModelType getDomainModelType() {
		return modelType;
	}

	public Class<?> getRootClass() {
		return modelType.getRootClass();
	}
}
