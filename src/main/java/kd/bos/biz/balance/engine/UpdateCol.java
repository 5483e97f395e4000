/*
 * Holds, for one physical table name, two ordered lists of column names, occ and cover, filled
 * through the add methods. The getters return the live lists, so callers see later additions.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The updated columns of one physical table: occ columns and cover columns.
 */
public class UpdateCol {

    private final String tb;
    private final List<String> occCols = new ArrayList<>(8);
    private final List<String> coverCols = new ArrayList<>(8);

    public UpdateCol(String tb) {
        this.tb = tb;
    }

    public String getTb() {
        return tb;
    }

    public void addOccCol(String col) {
        occCols.add(col);
    }

    public void addCoverCol(String col) {
        coverCols.add(col);
    }

    public List<String> getOccCols() {
        return occCols;
    }

    public List<String> getCoverCols() {
        return coverCols;
    }
}
