/*
 * Decides whether a rule applies; by default only enabled rules pass.
 */
package kd.bos.biz.balance.model;

public interface IRuleFilter {
    default boolean filter(UpdateRule rule) {
        return rule.isEnable();
    }
}
