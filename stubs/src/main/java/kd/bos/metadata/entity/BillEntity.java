// Stand-in for the host platform's BillEntity: a bill's root entity with its bill number field.
package kd.bos.metadata.entity;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public class BillEntity extends MainEntity {
	private static final long serialVersionUID = 1L;
	private String billNo;

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	@Override
	protected MainEntityType newType() {
		BillEntityType type = new BillEntityType(getKey());
		type.setBillNo(billNo);
		return type;
	}
}
