/*
 * Holds the system type string passed to resource lookups for localized messages.
 */
package kd.bos.biz.balance.util;

public interface Const {

    String SYS_TYPE = "bos-biz-balance";

}
