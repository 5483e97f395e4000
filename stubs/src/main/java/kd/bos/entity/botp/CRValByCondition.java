// Stand-in for the host platform's CRValByCondition: a value formula kept in rule metadata.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.entity.MainEntityType;

public class CRValByCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private CRFormula formula;

	@ComplexPropertyAttribute
	public CRFormula getFormula() {
		return formula;
	}

	public void setFormula(CRFormula formula) {
		this.formula = formula;
	}

	/** Nothing is checked here. */
	public void check(MainEntityType mainType, CheckPoint parentPoint, CheckResult checkResult) {
	}
}
