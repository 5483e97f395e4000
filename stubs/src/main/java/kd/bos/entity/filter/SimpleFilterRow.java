// Stand-in for the host platform's SimpleFilterRow: one filter row (brackets, field, comparison, value, and/or to the next row).
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fieldName;
	private String compareType;
	private String value;
	private String logic = "and";
	private String leftBracket = "";
	private String rightBracket = "";

	/** A property name, or a path through entries and base data such as "material.number". */
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** One of =, !=, <>, >, >=, <, <=, in, like, is null, is not null. */
	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	/** The value as text; for "in" a comma-separated list. */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** "and" or "or": how this row joins the next one. */
	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	/** "(" (or several) opening before this row, else "". */
	public String getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(String leftBracket) {
		this.leftBracket = leftBracket;
	}

	/** ")" (or several) closing after this row, else "". */
	public String getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(String rightBracket) {
		this.rightBracket = rightBracket;
	}
}
