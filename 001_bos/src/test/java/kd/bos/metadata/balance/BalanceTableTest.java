package kd.bos.metadata.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.exception.ErrorInfo;

class BalanceTableTest {

	private static List<String> errors(EntityMetadata meta) {
		new BalanceTbChecker(meta).checkMetadata();
		return meta.getBuildErrors().stream().map(ErrorInfo::getError).collect(Collectors.toList());
	}

	@Test
	void checkerAcceptsGoodTablesAndReportsBrokenRules() {
		assertEquals(List.of(), errors(BalFixtures.realtime("bal_chk_rt")));
		assertEquals(List.of(), errors(BalFixtures.period("bal_chk_pd")));

		EntityMetadata rt = BalFixtures.realtime("bal_chk_rt2");
		for (Object item : rt.getRootEntity().getItems()) {
			if ("qty".equals(((Field<?>) item).getKey())) {
				rt.getRootEntity().getItems().remove(item);
				rt.getRootEntity().getItems().add(BalFixtures.field(new TextField(), "qty", "occ"));
				break;
			}
		}
		((TextField) rt.getRootEntity().getItems().get(0)).setFieldName("fkey");
		assertEquals(List.of("keycol物理表字段必须为fkeycol。", "发生数据字段必须为数值类型字段。"), errors(rt));

		EntityMetadata pd = BalFixtures.period("bal_chk_pd2");
		pd.getRootEntity().getItems().removeIf(i -> "qty_bal".equals(i.getKey()) || "endperiod".equals(i.getKey()));
		pd.getRootEntity().getItems().add(BalFixtures.field(new DecimalField(), "period2", "per"));
		List<String> found = errors(pd);
		assertTrue(found.contains("需补充字段qty对应的结余数据字段qty_bal。"), found.toString());
		assertTrue(found.contains("期间余额表必须且只能设计一个业务类型为期间的字段。"), found.toString());
		assertTrue(found.contains("期间余额表必须且只能设计一个业务类型为结束期间的字段。"), found.toString());
	}

	@Test
	void checkerRefusesNullAndNonBalanceMetadata() {
		assertThrows(KDBizException.class, () -> new BalanceTbChecker(null));
		assertThrows(KDBizException.class, () -> new BalanceTbChecker(BalFixtures.meta(new MainEntity(), "x_plain", "t_x")));
	}
}
