/*
 * Checks the BalanceTB model that getBalanceTB builds from saved balance metadata. It covers key
 * columns and their types, the enabled plugins, the split-table map, and the period columns and
 * update statements. The first test shows that a direct database update does not reach the cached
 * model. Running the enable operation rebuilds the model with a new version and with the status
 * stored in the table.
 */
package kd.bos.biz.balance.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.balance.BalFixtures;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BalanceTBTest {

	@Test
	void enableOperationRebuildsTheBalanceTableWithItsStoredStatus() {
		BalFixtures.saveBalance(BalFixtures.realtime("bal_en_rt"));
		BalanceTB tb = BalanceTB.getBalanceTB("bal_en_rt");
		assertTrue(tb.isEnable());
		// A second lookup returns the same instance, so the model is cached per table number.
		assertSame(tb, BalanceTB.getBalanceTB("bal_en_rt"));
		// Key columns come back as lot then material, not in the fixture's field order. lot maps
		// to StringType from its text field, and material maps to LongType from its basedata
		// field.
		assertEquals(List.of("lot", "material"), tb.getKeyCols());
		assertTrue(tb.getKeyColType().get("lot") instanceof StringType);
		assertTrue(tb.getKeyColType().get("material") instanceof LongType);
		// Only the plugin registered as enabled is listed; the one added with false is left out.
		assertEquals(List.of("kd.bos.biz.balance.engine.RecordingPlugin"), tb.getPlugins());

		// Changing the status row directly leaves the cached model untouched, so it still reports
		// enabled.
		DB.execute(DBRoute.meta, "UPDATE T_Bal_BalanceInfo SET FCustStatus = '1' WHERE FNumber = ?", new Object[] { "bal_en_rt" });
		assertTrue(BalanceTB.getBalanceTB("bal_en_rt").isEnable());
		// The enable operation rebuilds the model, so its version changes and isEnable now follows
		// the stored status.
		OperationResult result = OperationServiceHelper.executeOperate("enable", "bal_balanceinfo", new Object[] { "bal_en_rt" });
		assertTrue(result.isSuccess());
		BalanceTB rebuilt = BalanceTB.getBalanceTB("bal_en_rt");
		assertNotEquals(tb.getVersion(), rebuilt.getVersion());
		assertFalse(rebuilt.isEnable());
	}

	@Test
	void splitTableCoverFieldKeepsItsTableAfterTheSnapshotTableIsBuilt() {
		EntityMetadata meta = BalFixtures.realtime("bal_split_rt");
		((Field<?>) meta.getRootEntity().getItems().get(4)).setSuffix("c");
		BalFixtures.saveBalance(meta);
		assertEquals("_c", BalanceTB.getBalanceTB("bal_split_rt").getColTbMap().get("price"));
	}

	@Test
	void periodTableKnowsItsPeriodColumnsAndUpdateSql() {
		BalFixtures.saveBalance(BalFixtures.period("bal_en_pd"));
		BalanceTB tb = BalanceTB.getBalanceTB("bal_en_pd");
		assertEquals("period", tb.getType());
		assertEquals("period", tb.getPeriodCol());
		assertEquals("endperiod", tb.getEndPeriodCol());
		assertEquals(2, tb.getUpdateSql(false).size());
	}
}
