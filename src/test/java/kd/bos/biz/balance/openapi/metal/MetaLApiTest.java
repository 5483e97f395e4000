/*
 * Exercises the rule localization APIs against saved rules. The reader plugin returns the version,
 * isv and locale strings. The writer plugin merges translations given either as a plain map or as
 * gzipped, Base64-encoded JSON. The file plugin renders one .bur file per requested language, and
 * QueryBalRuleIdPlugin maps rule ids to numbers for an app number. An unknown id gives an
 * unsuccessful ApiResult from the reader, file and writer plugins. savedRule creates the bill,
 * balance table and app row only when the bill entity is missing, but saves a new rule on every
 * call.
 */
package kd.bos.biz.balance.openapi.metal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.metadata.balance.BalFixtures;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.entity.EntityMetadata;

class MetaLApiTest {

	private static BalanceUpdateRuleMetadata savedRule() {
		// This guard keeps repeated calls in one run from inserting the app row twice.
		if (kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType("bill_api") == null) {
			EntityMetadata bill = BalFixtures.bill("bill_api", BalFixtures.billOperations());
			bill.setBizappId("app_api");
			BalFixtures.save(bill, "BillFormModel");
			BalFixtures.saveBalance(BalFixtures.realtime("bal_api"));
			// The id query later looks the app up by its number apinum, not by its id.
			DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('app_api', 'apinum', 'api', 'c1')", null);
		}
		BalanceUpdateRuleMetadata rule = BalFixtures.rule("bill_api", "bal_api", "audit", "unaudit", "qty", "qty");
		BalanceUpdateRuleWriter.save(rule);
		return rule;
	}

	/**
	 * Builds the encoded form the writer reads when isEncrypt is true: UTF-8 bytes, then gzip,
	 * then standard Base64.
	 */
	private static String gzipBase64(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the gzip stream at the end of the try writes the trailer before the bytes are
		// read out.
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	@SuppressWarnings("unchecked")
	@Test
	void localeReaderWriterFileAndIdApis() throws Exception {
		BalanceUpdateRuleMetadata rule = savedRule();
		ApiResult read = new BalMetaLReaderPlugin().doCustomService(Map.of("id", rule.getId()));
		assertTrue(read.isSuccess());
		Map<String, Object> data = (Map<String, Object>) read.getData();
		assertEquals("1", data.get("version"));
		assertEquals(rule.getIsv(), data.get("isv"));
		// Locale data is keyed by element path, here RuleElement.Name, with one LocaleString per
		// key.
		LocaleString name = (LocaleString) ((Map<String, Object>) data.get("localeData")).get("RuleElement.Name");
		assertEquals("余额更新规则", name.getItem("zh_CN"));

		Map<String, Object> plain = new HashMap<>();
		plain.put("id", rule.getId());
		plain.put("localeData", Map.of("RuleElement.Name", Map.of("en_US", "Balance rule")));
		// A successful write raises the stored original version from 1 to 2.
		assertTrue(new BalMetaLWriterPlugin().doCustomService(plain).isSuccess());
		BalanceUpdateRuleMetadata written = new BalanceUpdateRuleReader().loadMeta(rule.getId(), false);
		assertEquals("Balance rule", written.getName().getItem("en_US"));
		assertEquals(2L, written.getRuleElement().getOriVersion());

		Map<String, Object> zipped = new HashMap<>();
		zipped.put("id", rule.getId());
		zipped.put("isEncrypt", "true");
		// tlangs names zh_TW although the payload has no zh_TW text. The read-back shows zh_TW
		// holding the same name the reader gave for zh_CN.
		zipped.put("tlangs", List.of("en_US", "zh_TW"));
		zipped.put("localeData", gzipBase64("{\"RuleElement.Name\":{\"en_US\":\"Rule EN\"}}"));
		assertTrue(new BalMetaLWriterPlugin().doCustomService(zipped).isSuccess());
		written = new BalanceUpdateRuleReader().loadMeta(rule.getId(), false);
		assertEquals("Rule EN", written.getName().getItem("en_US"));
		assertEquals("余额更新规则", written.getName().getItem("zh_TW"));

		// Files are named number.language.bur, one for the single language asked for, and the
		// content holds the text written above.
		ApiResult files = new BalMetaLFilePlugin().doCustomService(Map.of("id", rule.getId(), "tlangs", List.of("en_US")));
		Map<String, Object> fileMap = (Map<String, Object>) ((Map<String, Object>) files.getData()).get("files");
		assertEquals(List.of(rule.getNumber() + ".en_US.bur"), List.copyOf(fileMap.keySet()));
		assertTrue(((String) fileMap.get(rule.getNumber() + ".en_US.bur")).contains("Rule EN"));

		ApiResult ids = new QueryBalRuleIdPlugin().doCustomService(Map.of("appNumber", "apinum"));
		assertEquals(rule.getNumber(), ((Map<String, String>) ids.getData()).get(rule.getId()));

		// An unknown id is reported through isSuccess being false from each of the three plugins.
		assertFalse(new BalMetaLReaderPlugin().doCustomService(Map.of("id", "no_such_id")).isSuccess());
		assertFalse(new BalMetaLFilePlugin().doCustomService(Map.of("id", "no_such_id", "tlangs", List.of("en_US"))).isSuccess());
		assertFalse(new BalMetaLWriterPlugin().doCustomService(plainFor("no_such_id")).isSuccess());
	}

	/**
	 * A minimal writer payload: an id and an empty localeData map.
	 */
	private static Map<String, Object> plainFor(String id) {
		Map<String, Object> p = new HashMap<>();
		p.put("id", id);
		p.put("localeData", Map.of());
		return p;
	}
}
