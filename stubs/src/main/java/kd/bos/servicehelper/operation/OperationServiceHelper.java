// Stand-in for the host platform's operation runner: runs an entity operation with its plug-ins, validators and bound biz rules in the host's order.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ClassPathFiles;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntitySql;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationServiceHelper {
	private static Properties bizRules;

	/** Loads the rows of the given ids and runs the operation on them. */
	public static OperationResult executeOperate(String opKey, String entityNumber, Object[] pks) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
		return executeOperate(opKey, entityNumber, BusinessDataServiceHelper.load(pks, type));
	}

	@SuppressWarnings("unchecked")
	public static OperationResult executeOperate(String opKey, String entityNumber, DynamicObject[] rows) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
		Map<String, Object> opMeta = type.getOperation(opKey);
		if (opMeta == null) {
			throw new KDBizException("操作不存在: " + entityNumber + "." + opKey);
		}
		String opType = (String) opMeta.get("type");
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		List<String> classes = new ArrayList<>((List<String>) opMeta.getOrDefault("plugins", new ArrayList<>()));
		for (String bizRule : OpBizRuleSetWriter.loadBizRules(entityNumber, opKey)) {
			classes.add(bizRuleClass(bizRule));
		}
		for (String cls : classes) {
			try {
				AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
				p.setOperateMeta(opMeta);
				plugins.add(p);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
		for (AbstractOperationServicePlugIn p : plugins) {
			p.onPreparePropertys(prepare);
			p.onAddValidators(addValidators);
		}
		OperationResult result = new OperationResult();
		ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
		for (int i = 0; i < rows.length; i++) {
			extended[i] = new ExtendedDataEntity(rows[i]);
		}
		for (AbstractValidator v : addValidators.getValidators()) {
			v.initialize(opKey, opType, extended);
			v.preparePropertys();
			v.initializeConfiguration();
			v.validate();
			result.getErrors().addAll(v.getMessages());
		}
		if (!result.getErrors().isEmpty()) {
			result.setSuccess(false);
			result.setMessage(String.join("\n", result.getErrors()));
			return result;
		}
		try (TXHandle tx = TX.required("operation-" + opKey)) {
			try {
				for (AbstractOperationServicePlugIn p : plugins) {
					p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, rows));
				}
				if ("save".equals(opType) && type.getAlias() != null) {
					SaveServiceHelper.save(rows);
				} else if ("delete".equals(opType) && type.getAlias() != null) {
					List<Object> ids = new ArrayList<>();
					for (DynamicObject row : rows) {
						ids.add(row.getPkValue());
					}
					EntitySql.delete(type, ids);
				}
				for (AbstractOperationServicePlugIn p : plugins) {
					p.endOperationTransaction(new EndOperationTransactionArgs(opKey, rows));
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				for (AbstractOperationServicePlugIn p : plugins) {
					p.rollbackOperation(new RollbackOperationArgs(opKey, rows));
				}
				result.setSuccess(false);
				result.setMessage(e.getMessage());
				result.getErrors().add(e.getMessage());
				return result;
			}
		}
		for (AbstractOperationServicePlugIn p : plugins) {
			p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, rows));
		}
		for (DynamicObject row : rows) {
			result.getSuccessPkIds().add(row.getPkValue());
		}
		return result;
	}

	/** The action class of a biz rule, from the kdmeta/bizrules/*.properties files. */
	private static synchronized String bizRuleClass(String bizRule) {
		if (bizRules == null) {
			bizRules = new Properties();
			try {
				for (String file : ClassPathFiles.list("kdmeta/bizrules")) {
					bizRules.load(new java.io.StringReader(ClassPathFiles.read(file)));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		String cls = bizRules.getProperty(bizRule);
		if (cls == null) {
			throw new KDBizException("业务规则不存在: " + bizRule);
		}
		return cls;
	}
}
