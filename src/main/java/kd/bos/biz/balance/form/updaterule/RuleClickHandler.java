/*
 * Declares an empty package-private class with no fields or methods.
 */
package kd.bos.biz.balance.form.updaterule;

class RuleClickHandler {
}
