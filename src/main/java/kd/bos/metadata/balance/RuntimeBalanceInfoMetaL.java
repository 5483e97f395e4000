/*
 * Maps one row of table T_Bal_BalanceInfo_L, routed to sys.meta, onto a bean. The
 * SimplePropertyAttribute on each getter binds that property to its column. FId is the primary
 * key, while FPKID is an ordinary column.
 */
package kd.bos.metadata.balance;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_Bal_BalanceInfo_L",dbRouteKey="sys.meta")
public class RuntimeBalanceInfoMetaL {

    private String pkid;

    @SimplePropertyAttribute(alias = "FPKID", dbType = Types.VARCHAR)
    public String getPkid() {
        return this.pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    private String id;

    @SimplePropertyAttribute(alias = "FId", dbType = Types.VARCHAR, isPrimaryKey = true)
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String number;

    @SimplePropertyAttribute(alias = "FNUMBER", dbType = Types.VARCHAR)
    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    private String name;

    /**
     * NVARCHAR, unlike the other VARCHAR columns, so this column stores national-character text.
     */
    @SimplePropertyAttribute(alias = "FNAME", dbType = Types.NVARCHAR)
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String localeId;

    /**
     * The locale id is stored alongside number and name, but rows are not keyed by it, as only FId
     * is marked primary.
     */
    @SimplePropertyAttribute(alias = "FLOCALEID", dbType = Types.VARCHAR)
    public String getLocaleId() {
        return this.localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

}
