package kd.bos.servicehelper.balance;

import java.util.Map;
import java.util.Set;

import kd.bos.balance.BalanceDataService;
import kd.bos.entity.balance.BizDataType;

/**
 * 该BalanceServiceHelper 已废弃，请使用 {@link kd.bos.balance.BalanceDataService}<br>
 * 余额调整服务，提供业务数据加载
 */
@Deprecated
public class BalanceServiceHelper {

    /**
     * 根据业务类型批量加载一个单据的金额字段
     *
     * @param formId       单据Id
     * @param bizDataTypes 业务数据类型集合
     */
    public static Map<BizDataType, Set<String>> loadBizData(String formId, Set<BizDataType> bizDataTypes) {
        // This calls the service's loadFieldByBizData, not its loadBizData; the helper's two
        // method names are crossed relative to the service's.
        return BalanceDataService.getInstance().loadFieldByBizData(formId, bizDataTypes);
    }

    /**
     * 某个单据的单个业务字段对应的业务类型
     *
     * @param formId 单据Id
     * @param field  业务金额字段
     */
    public static BizDataType loadFieldByBizData(String formId, String field) {
        // This calls the service's loadBizData, so when moving callers to BalanceDataService, call
        // the method this one forwards to, not the same-named one.
        return BalanceDataService.getInstance().loadBizData(formId, field);
    }


}
