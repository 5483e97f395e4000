// Stand-in for the host platform's CRCondition: a condition's expression, display text and simple filter rows (as JSON).
package kd.bos.entity.botp;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private String expression;
	private String exprDesc;
	private String filter;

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

	/** The simple filter rows, as the JSON of a FilterCondition. */
	@SimplePropertyAttribute
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/** The parsed filter, or null when none is stored. */
	@JsonIgnore
	public FilterCondition getFilterCondition() {
		if (filter == null || filter.trim().isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(filter, FilterCondition.class);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Invalid filter JSON: " + e.getOriginalMessage(), e);
		}
	}

	@JsonIgnore
	public void setFilterCondition(FilterCondition filterCondition) {
		try {
			filter = filterCondition == null ? null : MAPPER.writeValueAsString(filterCondition);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Nothing is checked here. */
	public void check(MainEntityType mainType, CheckPoint parentPoint, CheckResult checkResult) {
	}
}
