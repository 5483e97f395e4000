// Stand-in for the host platform's FormulaEngine: finds the variables (field names) a formula expression uses.
package kd.bos.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FormulaEngine {
	private static final List<String> KEYWORDS = Arrays.asList("AND", "OR", "NOT", "IF", "TRUE", "FALSE", "NULL");

	/**
	 * The distinct identifiers (letters, digits, '_' and '.', not starting with a digit) in order
	 * of appearance, leaving out quoted strings, function names (followed by '(') and the keywords
	 * AND, OR, NOT, IF, TRUE, FALSE, NULL in any case. "a.qty * 2 + max(b, 'c')" gives [a.qty, b].
	 */
	public static String[] extractVariables(String expression) {
		Set<String> vars = new LinkedHashSet<>();
		String s = expression == null ? "" : expression;
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				i++;
				while (i < n && s.charAt(i) != c) {
					i += s.charAt(i) == '\\' ? 2 : 1;
				}
				i++;
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
					i++;
				}
				String id = s.substring(start, i);
				int j = i;
				while (j < n && Character.isWhitespace(s.charAt(j))) {
					j++;
				}
				if ((j >= n || s.charAt(j) != '(') && !KEYWORDS.contains(id.toUpperCase())) {
					vars.add(id);
				}
			} else if (Character.isDigit(c)) {
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '_')) {
					i++;
				}
			} else {
				i++;
			}
		}
		return vars.toArray(new String[0]);
	}
}
