// A small stand-in for an outside query library that cannot be had, written from this project's
// calls: a condition on columns, combined with and/or. It becomes a parameterised WHERE clause,
// and it can also be matched against the rows held in a DataObject.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria {

	/** Comparators. A null value with EQUAL / NOT_EQUAL means IS NULL / IS NOT NULL. */
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	/** The value is an SQL LIKE pattern (% and _). */
	public static final int LIKE = 2;
	public static final int NOT_LIKE = 3;
	public static final int GREATER_EQUAL = 4;
	public static final int GREATER_THAN = 5;
	public static final int LESS_EQUAL = 6;
	public static final int LESS_THAN = 7;
	/** The value is an array or a collection. */
	public static final int IN = 8;
	public static final int NOT_IN = 9;

	private static final String[] OPERATORS = {"=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<", "IN", "NOT IN"};

	/** Turns a column into its SQL expression (checked against the table definitions). */
	public interface ColumnResolver {
		String resolve(Column column) throws QueryConstructionException;
	}

	private final Column column;
	private final Object value;
	private final int comparator;
	private final Criteria left;
	private final Criteria right;
	private final boolean isAnd;

	public Criteria(Column column, Object value, int comparator) {
		if (comparator < EQUAL || comparator > NOT_IN) {
			throw new IllegalArgumentException("Illegal value for comparator: " + comparator);
		}
		this.column = column;
		this.value = (value != null && value.equals(null)) ? null : value;
		this.comparator = comparator;
		this.left = null;
		this.right = null;
		this.isAnd = false;
	}

	private Criteria(Criteria left, Criteria right, boolean isAnd) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.left = left;
		this.right = right;
		this.isAnd = isAnd;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, other, true);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, other, false);
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	/** The columns this criteria names, leftmost first. */
	public List<Column> getColumns() {
		List<Column> columns = new ArrayList<>();
		if (column != null) {
			columns.add(column);
		} else {
			columns.addAll(left.getColumns());
			columns.addAll(right.getColumns());
		}
		return columns;
	}

	/**
	 * Appends the condition to sql, its values to params.
	 */
	public void toSQL(StringBuilder sql, List<Object> params, ColumnResolver resolver) throws QueryConstructionException {
		if (column == null) {
			sql.append('(');
			left.toSQL(sql, params, resolver);
			sql.append(isAnd ? " AND " : " OR ");
			right.toSQL(sql, params, resolver);
			sql.append(')');
			return;
		}
		String col = resolver.resolve(column);
		if (comparator == IN || comparator == NOT_IN) {
			List<Object> values = values();
			if (values.isEmpty()) {
				sql.append(comparator == IN ? "1=0" : "1=1");
				return;
			}
			sql.append(col).append(' ').append(OPERATORS[comparator]).append(" (");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(values.get(i));
			}
			sql.append(')');
		} else if (value == null) {
			if (comparator == EQUAL) {
				sql.append(col).append(" IS NULL");
			} else if (comparator == NOT_EQUAL) {
				sql.append(col).append(" IS NOT NULL");
			} else {
				throw new QueryConstructionException("Improper value null for comparator " + OPERATORS[comparator] + " on " + column);
			}
		} else {
			sql.append(col).append(' ').append(OPERATORS[comparator]).append(" ?");
			params.add(value);
		}
	}

	private List<Object> values() {
		if (value == null) {
			return new ArrayList<>();
		}
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		return Arrays.asList(value);
	}

	/**
	 * Whether a row held in memory meets the condition. Conditions on columns of another table
	 * than the row's are taken as met.
	 */
	public boolean matches(Row row) {
		if (column == null) {
			return isAnd ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		if (column.getTableAlias() != null && !column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
			return true;
		}
		Object actual = row.get(column.getColumnName());
		switch (comparator) {
		case EQUAL:
			return same(actual, value);
		case NOT_EQUAL:
			return !same(actual, value);
		case IN:
		case NOT_IN:
			boolean found = false;
			for (Object candidate : values()) {
				found |= same(actual, candidate);
			}
			return found == (comparator == IN);
		case LIKE:
		case NOT_LIKE:
			boolean like = actual != null && likePattern(String.valueOf(value)).matcher(String.valueOf(actual)).matches();
			return like == (comparator == LIKE);
		default:
			if (actual == null || value == null) {
				return false;
			}
			int cmp = compare(actual, value);
			return comparator == GREATER_EQUAL ? cmp >= 0 : comparator == GREATER_THAN ? cmp > 0 : comparator == LESS_EQUAL ? cmp <= 0 : cmp < 0;
		}
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == null && b == null;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return a.equals(b) || String.valueOf(a).equals(String.valueOf(b));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Pattern likePattern(String like) {
		StringBuilder regex = new StringBuilder();
		for (char c : like.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	@Override
	public String toString() {
		if (column == null) {
			return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
		}
		return column + " " + OPERATORS[comparator] + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
	}
}
