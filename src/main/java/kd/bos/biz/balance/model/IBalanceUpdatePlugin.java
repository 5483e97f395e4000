/*
 * Hooks for before and after update, before and after rollback, and before a join update; every
 * hook defaults to doing nothing.
 */
package kd.bos.biz.balance.model;

public interface IBalanceUpdatePlugin {
  default void beforeUpdate(BalanceUpdateArgs args) {
  }

  default void afterUpdate(BalanceUpdateArgs args) {
  }

  default void beforeRollback(BalanceUpdateArgs args) {
  }

  default void afterRollback(BalanceUpdateArgs args) {
  }

  default void beforeJoinUpdate(BalanceUpdateArgs args) {
  }
}
