/*
 * Holds one balance update rule: its number, marked as the primary key, a localized name, an
 * enable flag, two long version values, the balance table it targets and the source entity it
 * reads from. Each getter carries a SimplePropertyAttribute so the dataentity layer can treat it
 * as a property, and each setter only stores its argument, so nothing here checks or links the
 * values.
 */
package kd.bos.metadata.balance.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class BalanceUpdateRule {
    /**
     * Marked as the primary key through its getter's annotation, so two rules with the same number
     * share one key.
     */
    private String number;
    private LocaleString name;
    private boolean enable;
    /**
     * Both version fields are stored as given; no code here compares or increments them.
     */
    private long oriVersion;
    private long extVersion;
    private String balanceTableNumber;
    private String sourceEntityNumber;

    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @SimplePropertyAttribute
    public long getOriVersion() {
        return oriVersion;
    }

    public void setOriVersion(long oriVersion) {
        this.oriVersion = oriVersion;
    }

    @SimplePropertyAttribute
    public long getExtVersion() {
        return extVersion;
    }

    public void setExtVersion(long extVersion) {
        this.extVersion = extVersion;
    }

    @SimplePropertyAttribute
    public String getBalanceTableNumber() {
        return balanceTableNumber;
    }

    public void setBalanceTableNumber(String balanceTableNumber) {
        this.balanceTableNumber = balanceTableNumber;
    }

    @SimplePropertyAttribute
    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }
}
