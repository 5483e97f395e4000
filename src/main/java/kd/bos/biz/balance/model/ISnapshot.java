/*
 * Adds snapshot-table names to IBalance. It defines field names with their "f"-prefixed columns
 * for bill, entry, update time, status, new flag, update type and rule, plus status codes A and B,
 * new-flag values "0" and "1", and the "_sp" suffix. The updaterule field maps to fupdateruleid.
 */
package kd.bos.biz.balance.model;

public interface ISnapshot extends IBalance {
    String F_BILL_NAME = "billname";
    String F_BILL_ID = "billid";
    String F_ENTRY_ID = "entryid";
    String F_UPDATE_TIME = "updatetime";
    String F_IS_NEW = "isnew";
    String F_STATUS = "status";
    String STATUS_UPDATED = "A";
    String STATUS_ROLLBACKED = "B";
    String IS_NEW_FLASE = "0";
    String IS_NEW_TRUE = "1";
    String TF_BILL_NAME = "fbillname";
    String TF_BILL_ID = "fbillid";
    String TF_ENTRY_ID = "fentryid";
    String TF_UPDATE_TIME = "fupdatetime";
    String TF_IS_NEW = "fisnew";
    String TF_STATUS = "fstatus";
    String SUFFIX_SP = "_sp";
    String F_UPDATE_TYPE = "updatetype";
    String TF_UPDATE_TYPE = "fupdatetype";
    String F_UPDATE_RULE = "updaterule";
    String TF_UPDATE_RULE = "fupdateruleid";
    String F_BILL_NO = "billno";
    String F_ENTRY_SEQ = "entryseq";
    String TF_BILL_NO = "fbillno";
    String TF_ENTRY_SEQ = "fentryseq";
}
