// Stand-in for the host platform's CRFormula: a formula's expression and its display text, kept in rule metadata and JSON.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class CRFormula implements Serializable {
	private static final long serialVersionUID = 1L;
	private String expression;
	private String exprDesc;

	@SimplePropertyAttribute
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@SimplePropertyAttribute
	public String getExprDesc() {
		return exprDesc;
	}

	public void setExprDesc(String exprDesc) {
		this.exprDesc = exprDesc;
	}
}
