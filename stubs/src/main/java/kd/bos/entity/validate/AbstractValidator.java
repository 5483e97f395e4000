// Stand-in for the host platform's AbstractValidator: an operation validator; the runner fills it, runs it and collects its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private String operateKey;
	private String operateType;
	private final List<String> messages = new ArrayList<>();

	/** Called by the operation runner before the validator runs. */
	public void initialize(String operateKey, String operateType, ExtendedDataEntity[] dataEntities) {
		this.operateKey = operateKey;
		this.operateType = operateType;
		this.dataEntities = dataEntities;
	}

	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	public void initializeConfiguration() {
	}

	public abstract void validate();

	public String getOperateKey() {
		return operateKey;
	}

	public String getOperateType() {
		return operateType;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
		messages.add(message);
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, "", message, ErrorLevel.Error);
	}

	public List<String> getMessages() {
		return messages;
	}
}
