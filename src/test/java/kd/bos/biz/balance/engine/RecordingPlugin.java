/*
 * A test balance plug-in that appends one string per hook to the static EVENTS list. Nothing here
 * clears the list, so a test clears it before its run.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;

/**
 * A balance plug-in that records its hooks and, after an update, the balance rows the update touched.
 */
public class RecordingPlugin implements IBalanceUpdatePlugin {
	static final List<String> EVENTS = new ArrayList<>();

	@Override
	public void beforeUpdate(BalanceUpdateArgs args) {
		EVENTS.add("beforeUpdate:" + args.getCtx().getOp());
	}

	@Override
	public void beforeJoinUpdate(BalanceUpdateArgs args) {
		EVENTS.add("beforeJoinUpdate");
	}

	@Override
	public void afterUpdate(BalanceUpdateArgs args) {
		List<String> qtys = new ArrayList<>();
		// Reads fqty of the rows this update touched, limited to status A, and sorts the texts as
		// strings so the order is stable; for example, [14, 5].
		for (Row row : args.getUpdatedBalData("fqty", null, "fstatus = 'A'")) {
			qtys.add(row.getBigDecimal("fqty").stripTrailingZeros().toPlainString());
		}
		qtys.sort(null);
		EVENTS.add("afterUpdate:" + qtys);
	}

	@Override
	public void beforeRollback(BalanceUpdateArgs args) {
		EVENTS.add("beforeRollback");
	}

	@Override
	public void afterRollback(BalanceUpdateArgs args) {
		EVENTS.add("afterRollback");
	}
}
