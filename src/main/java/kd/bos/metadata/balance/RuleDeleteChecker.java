/*
 * Validates deletion of balance update rules when the operation key is delete. Each selected rule
 * gets a fatal error if any row in bal_balanceupdaterule names it as parent, or if its isv differs
 * from the current developer id. initializeConfiguration must run before validate, because it sets
 * the flag that validate reads. Both checks then run over the same dataEntities, so one entity can
 * get two messages.
 */
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.isv.ISVService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 余额表规则删除时，校验
 */
class RuleDeleteChecker extends AbstractValidator {

	/**
	 * Set only for the delete operation key; while false, validate adds no messages.
	 */
	boolean check = false;

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		// Ensures the isv property is loaded on each data entity, since validateISV reads it.
		fields.add("isv");
		return fields;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		if (StringUtils.equalsIgnoreCase("delete", getOperateKey())) {
			this.check = true;
		}
	}

	@Override
	public void validate() {
		if (!this.check) {
			return;
		}

		validateExistChildren();
		validateISV();

	}

	/**
	 * 不允许删除有子规则的父规则
	 */
	private void validateExistChildren() {

		List<String> ruleIds = new ArrayList<>(10);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			String ruleId = (String) dataEntity.getDataEntity().getPkValue();
			ruleIds.add(ruleId);
		}

		Set<String> parentIds = new HashSet<>();

		ORM orm = ORM.create();
		// Selects rows whose parent is any rule being deleted. Each such row's parentid marks a
		// rule that still has children.
		QFilter qFilter = new QFilter("parentid", "in", ruleIds.toArray(new String[0]));
		try (DataSet ds = orm.queryDataSet(getClass().getName(), "bal_balanceupdaterule", "id, parentid",
				new QFilter[] { qFilter })) {

			while (ds.hasNext()) {
				Row row = ds.next();
				String parentId = row.getString("parentid");
				parentIds.add(parentId);
			}

		}

		String errMsg_existChildren = ResManager.loadKDString("存在扩展或继承的子规则，不允许删除",
				"RuleDeleteChecker_0", "bos-metadata");

		for (ExtendedDataEntity dataEntity : dataEntities) {

			String ruleId = (String) dataEntity.getDataEntity().getPkValue();

			if (parentIds.contains(ruleId)) {
				addMessage(dataEntity, "", errMsg_existChildren, ErrorLevel.FatalError);
			}
		}

	}

	/**
	 * 判断是否是当前开发商开发的规则，如果不是，不允许删除
	 */
	private void validateISV() {

		String errMsg_isv = ResManager.loadKDString("非本开发商开发，不允许删除", "RuleDeleteChecker_1",
				"bos-metadata");
		String currentIsv = ISVService.getISVInfo().getId();
		boolean isKingdee = StringUtils.equals(currentIsv, "kingdee");

		for (ExtendedDataEntity dataEntity : dataEntities) {

			String isv = dataEntity.getDataEntity().getString("isv");

			// 当前开发商为kingdee时，isv为空的规则视为当前开发商的规则
			if (isKingdee && StringUtils.isBlank(isv)) {
				isv = currentIsv;
			}

			// The comparison ignores case, so an isv that differs from the current id only in
			// letter case still passes.
			if (!StringUtils.equalsIgnoreCase(isv, currentIsv)) {
				addMessage(dataEntity, "", errMsg_isv, ErrorLevel.FatalError);
			}
		}

	}

}
