// Stand-in for the host platform's BillEntityType: a bill type that knows its bill number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	private String billNo;

	public BillEntityType(String name) {
		super(name);
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
