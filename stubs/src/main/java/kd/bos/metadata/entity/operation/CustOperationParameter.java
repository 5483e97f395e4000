// Stand-in for the host platform's CustOperationParameter: the parameter text of a custom operation.
package kd.bos.metadata.entity.operation;

public class CustOperationParameter {
	private String parameter;

	public CustOperationParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
