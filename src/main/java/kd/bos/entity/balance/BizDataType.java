/*
 * Lists the roles a balance-table field can play. Each role has a stored number, a resource key
 * and a default label, and getName localizes the label through ResManager under the
 * bos-bal-metadata project.
 */
package kd.bos.entity.balance;

import kd.bos.dataentity.resource.ResManager;

public enum BizDataType {
    MAIN("main", "BizDataType_0", "主字段"),
    DIM("dim", "BizDataType_1", "普通维度"),
    IN("in", "BizDataType_2", "收入数据"),
    OUT("out", "BizDataType_3", "发出数据"),
    AUX("aux", "BizDataType_4", "辅助信息"),
    PER("per", "BizDataType_5", "期间"),
    ENDPER("endper", "BizDataType_6", "结束期间"),
    INIT("init", "BizDataType_8", "期初数据"),
    OCC("occ", "BizDataType_9", "发生数据"),
    BAL("bal", "BizDataType_10", "结余数据"),
    PERID("perid", "BizDataType_11", "期间ID"),
    COVER("cover", "BizDataType_12", "覆盖数据"),
    /**
     * RDD uses resource key BizDataType_7 although it is declared after BizDataType_12, so
     * resource keys do not follow declaration order.
     */
    RDD("rdd", "BizDataType_7", "冗余数据"),
    YEAR_IN("yearin", "BizDataType_13", "年收入数据"),
    YEAR_OUT("yearout", "BizDataType_14", "年发出数据");
    private String code;
    private String desc;
    private String number;


    private BizDataType(String number, String code, String desc) {
        this.number = number;
        this.code = code;
        this.desc = desc;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName(){
        return ResManager.loadKDString(this.desc, this.code, "bos-bal-metadata");
    }

    /**
     * Scans the constants in order and compares by number. A null or unmatched number returns null
     * rather than throwing.
     */
    public static BizDataType getType(String type) {
        for (BizDataType ele : values()) {
            if (ele.getNumber().equals(type))
                return ele;
        }
        return null;
    }
}
