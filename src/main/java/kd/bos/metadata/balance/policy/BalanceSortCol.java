package kd.bos.metadata.balance.policy;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Describes one sort column and turns it into an order clause fragment.
 */
public class BalanceSortCol implements Serializable {

    private static final long serialVersionUID = 1L;

    private String col;
    private String sortType;

    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    @SimplePropertyAttribute
    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getSortInfo() {
        // Only the exact string "1" sorts ascending; any other value, null included, gives DESC.
        // For example, col "qty" with sortType "1" gives "qty ASC", and with "0" gives "qty DESC".
        return this.col + " " + ("1".equals(this.sortType) ? "ASC" : "DESC");
    }
}
