/*
 * Mutable holder that pairs a balance table name with a balance id, a bill name and lists of bill
 * and entry ids. The lists are stored by reference, and all fields but the table name stay null
 * until set.
 */
package kd.bos.biz.balance.model;

import java.util.List;

public class BalanceSnapShow {
  private Object balanceId;
  private List<Object> billIds;
  private List<Object> entryIds;
  private String billName;
  private String balanceTb;

  /**
   * Only the table name is required here; it can still be replaced later through its setter.
   */
  public BalanceSnapShow(String balanceTb) {
    this.balanceTb = balanceTb;
  }

  public List<Object> getBillIds() {
    return this.billIds;
  }

  public void setBillIds(List<Object> billIds) {
    this.billIds = billIds;
  }

  public List<Object> getEntryIds() {
    return this.entryIds;
  }

  public void setEntryIds(List<Object> entryIds) {
    this.entryIds = entryIds;
  }

  public String getBillName() {
    return this.billName;
  }

  public void setBillName(String billName) {
    this.billName = billName;
  }

  public String getBalanceTb() {
    return this.balanceTb;
  }

  public void setBalanceTb(String balanceTb) {
    this.balanceTb = balanceTb;
  }

  public Object getBalanceId() {
    return this.balanceId;
  }

  public void setBalanceId(Object balanceId) {
    this.balanceId = balanceId;
  }
}
