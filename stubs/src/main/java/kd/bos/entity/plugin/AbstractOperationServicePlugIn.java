// Stand-in for the host platform's AbstractOperationServicePlugIn: the events an operation plug-in gets from the operation runner.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {
	/** The operation's definition: key, type, name, plugins, parameter. */
	protected Map<String, Object> operateMeta;

	public void setOperateMeta(Map<String, Object> operateMeta) {
		this.operateMeta = operateMeta;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	public void rollbackOperation(RollbackOperationArgs e) {
	}
}
