/*
 * Checks a balance-table entity's design and records each problem as an ErrorInfo on that entity
 * rather than throwing. Only the constructor throws, when the entity is null or its root is not a
 * BalanceEntity. checkMetadata skips templates and dispatches on balance type. Realtime tables get
 * the keycol and occupied-quantity checks. Period tables also get the blank business-type,
 * period-column and opening-balance companion checks. All checks read one map of fields keyed by
 * field key.
 */
package kd.bos.metadata.balance.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.BalanceEntity;
import kd.bos.metadata.balance.IBalanceField;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.exception.ErrorInfo;

/**
 * 余额表数据校验
 */
public class BalanceTbChecker {

	/**
	 * Set only once the root entity is known to be a BalanceEntity, so checkMetadata can cast
	 * without checking.
	 */
	private EntityMetadata entityMeta;

	public BalanceTbChecker(EntityMetadata entityMeta) {
		if (null == entityMeta) {
			throw new KDBizException(ResManager.loadKDString("传入实体对象不能为空", "BalanceTbChecker_0",
					"bos-bal-metadata"));
		} else {
			MainEntity rootEntity = entityMeta.getRootEntity();
			if (rootEntity instanceof BalanceEntity) {
				this.entityMeta = entityMeta;
			} else {
				throw new KDBizException(ResManager.loadResFormat("实体对象%1不是余额表类型元数据", "BalanceTbChecker_1",
						"bos-bal-metadata", entityMeta.getId()));
			}
		}
	}

	public void checkMetadata() {

		BalanceEntity entity = (BalanceEntity) entityMeta.getRootEntity();
		if (entity.isTemplate()) {
			return;
		}

		// 余额表类型
		String type = entity.getBalanceType();

		if ("period".equals(type)) {

			this.checkPeriodBalEntity();

		} else if ("realtime".equals(type)) {

			this.checkRealBalEntity();

		} else {
			// Any type other than period or realtime, including null, yields one error with no
			// property name and no further checks.
			String error = ResManager.loadResFormat("余额表类型【%1】非法", "BalanceTbChecker_2", "bos-bal-metadata", type);
			addBuildError(null, error);
		}

	}

	/**
	 * Every error is tied to the entity id, with type entity and level 2. propertyName may be null
	 * for errors that concern the whole table.
	 */
	private void addBuildError(String propertyName, String error) {
		ErrorInfo info = new ErrorInfo();
		info.setItemId(this.entityMeta.getId());
		info.setPropertyName(propertyName);
		info.setType("entity");
		info.setLevel(2);
		info.setError(error);
		this.entityMeta.addError(info);
	}

	/**
	 * Only fields implementing IBalanceField are checked, and each one with a blank business type
	 * gets its own error. Realtime tables do not run this check.
	 */
	private void checkBizDataType(Map<String, Field<?>> fields) {

		for (EntityItem<?> field : fields.values()) {

			if (!(field instanceof IBalanceField)) {
				continue;
			}

			String bizDataType = ((IBalanceField) field).getBizDataType();

			if (StringUtils.isBlank(bizDataType)) {

				String fieldName = field.getName().toString();

				addBuildError(fieldName, ResManager.loadResFormat("%1字段的业务类型不能为空。",
						"BalanceTbChecker_3", "bos-bal-metadata", fieldName));
			}

		}

	}

	private void checkRealBalEntity() {

		Map<String, Field<?>> fields = getFieldMap();

		this.checkKeyCol(fields);

		for (Field<?> qtyCol : fields.values()) {

			// Every field whose business type is OCC must be a DecimalField; all other fields are
			// ignored here.
			if (!BizDataType.OCC.getNumber().equals(qtyCol.getBizDataType())) {
				continue;
			}

			if (!(qtyCol instanceof DecimalField)) {

				addBuildError(qtyCol.getName().toString(),
						ResManager.loadResFormat("%1字段必须为数值类型字段。", "BalanceTbChecker_4",
								"bos-bal-metadata", BizDataType.OCC.getName()));
			}

		}

	}

	/**
	 * Collects only items that are Field instances, keyed by getKey. If two fields share a key,
	 * the later one in getItems replaces the earlier.
	 */
	private Map<String, Field<?>> getFieldMap() {

		Map<String, Field<?>> result = new HashMap<>(16);

		List<EntityItem<?>> items = this.entityMeta.getItems();

		for (EntityItem<?> item : items) {
			if (item instanceof Field) {
				result.put(item.getKey(), (Field<?>) item);
			}
		}

		return result;
	}

	/**
	 * For an opening field with key qty, the fields qty_in, qty_out and qty_bal must exist.
	 * qty_yearin and qty_yearout are checked only if present.
	 */
	private void checkInitQtyCol(Field<?> item, Map<String, Field<?>> fields) {

		this.checkPeriodQty(item, fields, "_in", BizDataType.IN, true);
		this.checkPeriodQty(item, fields, "_out", BizDataType.OUT, true);
		this.checkPeriodQty(item, fields, "_bal", BizDataType.BAL, true);

		this.checkPeriodQty(item, fields, "_yearin", BizDataType.YEAR_IN, false);
		this.checkPeriodQty(item, fields, "_yearout", BizDataType.YEAR_OUT, false);
	}

	/**
	 * If the companion field exists, it must carry the given business type, use the same
	 * split-table suffix as the opening field, and be a DecimalField. Each failure adds a separate
	 * error under the opening field's name.
	 */
	private void checkPeriodQty(Field<?> item, Map<String, Field<?>> fields, String suffix,
			BizDataType type, boolean checkExist) {

		String key = item.getKey();
		String tbExt = item.getSuffix();

		String tempKey = key + suffix;
		Field<?> field = fields.get(tempKey);

		String colName = item.getName().toString();

		if (field == null) {
			if (checkExist) {
				addBuildError(colName,
						ResManager.loadResFormat("需补充字段%1对应的%2字段%3。", "BalanceTbChecker_5",
								"bos-bal-metadata", key, type.getName(), tempKey));
			}
			// Nothing more can be checked without the companion field, whether or not its absence
			// was reported.
			return;
		}

		if (!type.getNumber().equals(field.getBizDataType())) {
			addBuildError(colName,
					ResManager.loadResFormat("%1字段类型应该为%2。", "BalanceTbChecker_6",
							"bos-bal-metadata", tempKey, type.getName()));
		}

		if (!StringUtils.equals(tbExt, field.getSuffix())) {
			addBuildError(colName,
					ResManager.loadResFormat("字段%1,%2必须在同一拆分表。", "BalanceTbChecker_7",
							"bos-bal-metadata", key, tempKey));
		}

		if (!(field instanceof DecimalField)) {
			addBuildError(colName,
					ResManager.loadResFormat("%1字段必须为数值类型字段。", "BalanceTbChecker_4",
							"bos-bal-metadata", type.getName()));
		}

	}

	private void checkKeyCol(Map<String, Field<?>> fields) {
		
		// The key must be exactly keycol. A text field there must also use physical column
		// fkeycol, no split table, and the AUX business type.
		Field<?> field = fields.get("keycol");

		if (field != null) {

			if (!(field instanceof TextField)) {

				addBuildError("keycol", ResManager.loadKDString("keycol必须设计为文本类型字段。",
						"BalanceTbChecker_11", "bos-bal-metadata"));

			} else {

				// 文本型字段
				TextField keycol = (TextField) field;

				// 校验物理表字段
				if (!"fkeycol".equals(keycol.getFieldName())) {
					addBuildError("keycol", ResManager.loadKDString("keycol物理表字段必须为fkeycol。",
							"BalanceTbChecker_8", "bos-bal-metadata"));
				}

				// 校验拆分表
				if (StringUtils.isNotBlank(keycol.getSuffix())) {
					addBuildError("keycol", ResManager.loadKDString("keycol字段不能选择拆分表。",
							"BalanceTbChecker_9", "bos-bal-metadata"));
				}

				// 校验keycol业务类型
				if (!BizDataType.AUX.getNumber().equals(keycol.getBizDataType())) {

					addBuildError("keycol",
							ResManager.loadResFormat("keycol字段业务类型必须为%1。", "BalanceTbChecker_10",
									"bos-bal-metadata", BizDataType.AUX.getName()));
				}

			}

		} else {
			// A missing keycol is reported once against the whole table, with no property name.
			addBuildError(null, ResManager.loadKDString("余额表需要添加一个文本类型的keycol字段",
					"BalanceTbChecker_12", "bos-bal-metadata"));
		}

	}

	/**
	 * 期间余额表校验
	 */
	private void checkPeriodBalEntity() {

		Map<String, Field<?>> fields = getFieldMap();

		this.checkBizDataType(fields);

		this.checkKeyCol(fields);

		this.checkPeriodCol(fields);

		for (EntityItem<?> item : fields.values()) {
			if (!(item instanceof IBalanceField)) {
				continue;
			}

			// Only opening-balance INIT fields drive the companion checks. A non-decimal one is
			// reported and skipped, so its companions are not checked.
			if (!BizDataType.INIT.getNumber().equals(((IBalanceField) item).getBizDataType())) {
				continue;
			}
			if (!(item instanceof DecimalField)) {
				addBuildError(item.getName().toString(),
						ResManager.loadResFormat("%1字段必须为数值类型字段。", "BalanceTbChecker_4",
								"bos-bal-metadata", BizDataType.INIT.getName()));
				continue;
			}

			// 检查期初字段对应的收入、发出、结存及本年累计字段
			this.checkInitQtyCol((Field<?>) item, fields);
		}

	}

	private void checkPeriodCol(Map<String, Field<?>> fields) {

		// 期间字段
		List<Field<?>> periodCol = new ArrayList<>(1);

		// 末期期间字段
		List<Field<?>> endPeriodCol = new ArrayList<>(1);

		// Because of the continue, a field counts as a period field or an end-period field, never
		// both.
		for (Field<?> field : fields.values()) {
			if (BizDataType.PER.getNumber().equals(field.getBizDataType())) {
				periodCol.add(field);
				continue;
			}

			if (BizDataType.ENDPER.getNumber().equals(field.getBizDataType())) {
				endPeriodCol.add(field);
			}

		}

		this.checkPeriodCol(periodCol, BizDataType.PER);
		this.checkPeriodCol(endPeriodCol, BizDataType.ENDPER);
	}

	private void checkPeriodCol(List<Field<?>> periodCol, BizDataType type) {

		// Zero or several fields of the type both fail here. Returning avoids get(0) on an empty
		// list, and when there are several fields none of them is type-checked.
		if (periodCol.size() != 1) {

			String error = ResManager.loadResFormat("期间余额表必须且只能设计一个业务类型为%1的字段。",
					"BalanceTbChecker_14", "bos-bal-metadata", type.getName());

			// Filed under the localized table label instead of a field name, since no single field
			// is at fault.
			addBuildError(ResManager.loadKDString("余额表", "BalanceTbChecker_13",
					"bos-bal-metadata"), error);
			return;
		}

		Field<?> col = periodCol.get(0);
		String colName = col.getName().toString();

		if (!(col instanceof IntegerField)) {

			String error = ResManager.loadResFormat("%1字段必须设计为整数类型字段。", "BalanceTbChecker_15",
					"bos-bal-metadata", type.getName());
			addBuildError(colName, error);

		}

		if (StringUtils.isNotBlank(col.getSuffix())) {
			String error = ResManager.loadResFormat("%1字段不能设计在拆分表中。", "BalanceTbChecker_16",
					"bos-bal-metadata", type.getName());
			addBuildError(colName, error);
		}
	}

}
