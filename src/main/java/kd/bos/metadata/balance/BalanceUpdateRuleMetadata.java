/*
 * Design-time model of a balance update rule; it wraps a BalanceUpdateRuleElement, which holds the
 * number, name, status and the source and balance-table entity numbers. Id, number and name are
 * written through to the element. convertFromDesignMeta copies a design row's fields into the
 * element, and setDesignMeta and setDesignMetaL copy them back, also stamping the current user and
 * time. buildRuntimeMetadata clears earlier build errors, then serializes the element's runtime
 * rule to JSON as one runtime entry keyed by the rule number.
 */
package kd.bos.metadata.balance;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.RuntimeMetaCollection;
import kd.bos.metadata.balance.model.BalanceUpdateRule;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.lang.LangItemBuilder;

/**
 * 余额更新规则元数据
 *
 */
public class BalanceUpdateRuleMetadata extends AbstractMetadata {
	private static final long serialVersionUID = -7905495716215420299L;
	
	/**
	 * Set by beginInit and cleared by endInit; isInitialized returns true only between those two
	 * calls.
	 */
	private boolean _isInitialize;
	private BalanceUpdateRuleElement ruleElement;
	private int extLevel;
	/**
	 * Defaults to the time the object is constructed.
	 */
	private Date createDate = new Date();
	
	/**
	 * 构造函数
	 **/
	public BalanceUpdateRuleMetadata() {
		// Matches the default value declared on getModelType, so a freshly constructed object and
		// deserialized defaults agree.
		setModelType("BalanceUpdateModel");
		ruleElement = new BalanceUpdateRuleElement();
	}
	
	@Override
	public void setId(String id) {
		// Keeps the element's id in step with the metadata id; an element passed later to
		// setRuleElement does not get its id set here.
		super.setId(id);
		ruleElement.setId(id);
	}
	
	/**
	 * 扩展等级
	 */
	@SimplePropertyAttribute
	public int getExtLevel() {
		return this.extLevel;
	}
	public void setExtLevel(int extLevel) {
		this.extLevel = extLevel;
	}

	/** 编码 */
	public String getNumber() {
		// Number and name live on the element, so they are serialized with it rather than as
		// separate fields on this object.
		return ruleElement.getNumber();
	}
	public void setNumber(String number) {
		ruleElement.setNumber(number);
	}
	
	/** 名称 */
	public LocaleString getName() {
		return ruleElement.getName();
	}
	public void setName(LocaleString name) {
		ruleElement.setName(name);
	}
	
	/** 模型类型 */
	@Override
	@SimplePropertyAttribute
	@DefaultValueAttribute(value="BalanceUpdateModel")
	public String getModelType() {
		return super.getModelType();
	}
	
	/** 属性 */
	@ComplexPropertyAttribute
	public BalanceUpdateRuleElement getRuleElement() {
		return ruleElement;
	}
	public void setRuleElement(BalanceUpdateRuleElement ruleElement) {
		this.ruleElement = ruleElement;
	}
	
	public void beginInit() {
		_isInitialize = true;
	}
	
	public void endInit() {
		_isInitialize = false;
	}
	
	public boolean isInitialized() {
		return _isInitialize;
	}
	
	public IDataEntityType getDesingerMetaType() {
		// Resolved through OrmUtils on every call, unlike the cached types in the DAO plugin.
		return OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
	}

	public IDataEntityType getDesingerMetaLType() {
		return OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);
	}
	
	@Override
	public void convertFromDesignMeta(DesignMeta designMeta) {
		super.convertFromDesignMeta(designMeta);
		BalanceUpdateRuleElement rule = getRuleElement();
		DesignBalanceRuleMeta designRuleMeta = (DesignBalanceRuleMeta)designMeta;
		// The number comes from the base DesignMeta; the remaining fields need the cast, which
		// throws if the row is not a DesignBalanceRuleMeta.
		rule.setNumber(designMeta.getNumber());
		rule.setSourceEntityNumber(designRuleMeta.getSourceEntityNumber());
		rule.setBalanceTableNumber(designRuleMeta.getBalanceTableNumber());
		rule.setSysStatus(designRuleMeta.getSysStatus());
	}
	
	@Override
	protected void setDesignMeta(DesignMeta designMeta) {
		super.setDesignMeta(designMeta);
		BalanceUpdateRuleElement rule = getRuleElement();
		DesignBalanceRuleMeta designRuleMeta = (DesignBalanceRuleMeta)designMeta;
		designRuleMeta.setNumber(getNumber());
		// The modifier is the current request's user and the modify date is the moment of this
		// call.
		designRuleMeta.setModifierId(RequestContext.get().getCurrUserId());
		designRuleMeta.setModifyDate(new Date());
		designRuleMeta.setSourceEntityNumber(rule.getSourceEntityNumber());
		designRuleMeta.setBalanceTableNumber(rule.getBalanceTableNumber());
		designRuleMeta.setSysStatus(rule.getSysStatus());
	}
	
	@Override
	protected void setDesignMetaL(String localeId, DesignMetaL designMetaL) {
		super.setDesignMetaL(localeId, designMetaL);
		// Stores only the name text for the given locale into that locale's row.
		designMetaL.setName(getName().getItem(localeId));
	}
	
	public List<RuntimeBalanceUpdateRuleMeta> buildRuntimeMetadata() {
		List<RuntimeBalanceUpdateRuleMeta> metas = new RuntimeMetaCollection();
		// Clearing first makes the errors reflect only this build; the DAO plugin reads them right
		// after this returns.
		getBuildErrors().clear();
		buildBalanceUpdateRule(metas);
		return metas;
	}
	
	public RuntimeBalanceUpdateRuleMeta createRuntimeEntityMeta() {
		RuntimeBalanceUpdateRuleMeta meta = new RuntimeBalanceUpdateRuleMeta();
		meta.setId(this.getId());
		meta.setNumber(this.getNumber());
		return meta;
	}
	
	/**
	 * 创建余额更新规则运行期实例
	 */
	private void buildBalanceUpdateRule(List<RuntimeBalanceUpdateRuleMeta> metas) {
		// The runtime rule is built by the element, given this metadata, and stored as a JSON
		// string in the runtime entry's data.
		BalanceUpdateRule rule = this.getRuleElement().buildRuntimeRule(this);
		String json = SerializationUtils.toJsonString(rule);
		RuntimeBalanceUpdateRuleMeta meta = this.createRuntimeEntityMeta();
		// Key and number are both the rule number; every entry built here has type 1.
		meta.setKey(this.getNumber());
		meta.setType(1);
		meta.setData(json);
		metas.add(meta);
	}
	
	@SimplePropertyAttribute
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	public List<Map<String, ILocaleValue<?>>> getLocaleItems() {
		// Locale values are collected by a LangItemBuilder bound to the domain model named by the
		// model type.
		DomainModelType domainModel = DomainModelType.getDomainModelType(this.getModelType(), false);
		LangItemBuilder builder = new LangItemBuilder(new DomainModelBinder(domainModel));
		builder.builderResouces(this, null);
		return builder.getLocaleItemValues();
	}

}
