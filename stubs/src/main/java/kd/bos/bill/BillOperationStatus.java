// Stand-in for the host platform's BillOperationStatus: a bill form's status with its client value.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW(0), EDIT(1), VIEW(2);

	private final int value;

	BillOperationStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
