/*
 * Stores one business rule item as localized text: a precondition, a true branch and a false
 * branch, each paired with a plain-string description, plus an enabled flag. The id is generated
 * on first read when blank, the same lazy pattern as BalanceBizRuleElement. Apart from that, every
 * accessor only reads or writes its field, so the pairing of each LocaleString with its
 * description string is left to whoever sets them.
 */
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;

public class BalanceBizRuleItem implements Serializable{
    
	private static final long serialVersionUID = -5982905848008471825L;
	private String brId; //业务规则Id
    /**
     * Defaults to true, in line with the DefaultValueAttribute on isEnabled.
     */
    private boolean enabled = true;
    private LocaleString preCondition;
    private String preConditionDesc;
    private LocaleString brTrueItem;
    private String brTrueItemDesc;
    private LocaleString brFalseItem;
    private String brFalseItemDesc;
    
    @SimplePropertyAttribute(isPrimaryKey = true)
	public String getBrId() {
    	// A blank or null id is replaced by a new Uuid16 and stored, so the key stays stable
    	// across later reads until setBrId changes it.
    	if (StringUtils.isBlank(brId)) {
    		this.brId = Uuid16.create().toString();
    	}
		return brId;
	}
	public void setBrId(String brId) {
		this.brId = brId;
	}
	
	@SimplePropertyAttribute(name = "Enabled")
	@DefaultValueAttribute("true")
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@SimplePropertyAttribute
	public LocaleString getPreCondition() {
		return preCondition;
	}
	public void setPreCondition(LocaleString preCondition) {
		this.preCondition = preCondition;
	}
	
	@SimplePropertyAttribute
	public String getPreConditionDesc() {
		return preConditionDesc;
	}
	public void setPreConditionDesc(String preConditionDesc) {
		this.preConditionDesc = preConditionDesc;
	}
	
	@SimplePropertyAttribute
	public LocaleString getBrTrueItem() {
		return brTrueItem;
	}
	public void setBrTrueItem(LocaleString brTrueItem) {
		this.brTrueItem = brTrueItem;
	}
	
	@SimplePropertyAttribute
	public String getBrTrueItemDesc() {
		return brTrueItemDesc;
	}
	public void setBrTrueItemDesc(String brTrueItemDesc) {
		this.brTrueItemDesc = brTrueItemDesc;
	}
	
	@SimplePropertyAttribute
	public LocaleString getBrFalseItem() {
		return brFalseItem;
	}
	public void setBrFalseItem(LocaleString brFalseItem) {
		this.brFalseItem = brFalseItem;
	}
	
	@SimplePropertyAttribute
	public String getBrFalseItemDesc() {
		return brFalseItemDesc;
	}
	public void setBrFalseItemDesc(String brFalseItemDesc) {
		this.brFalseItemDesc = brFalseItemDesc;
	}
    
    

}
