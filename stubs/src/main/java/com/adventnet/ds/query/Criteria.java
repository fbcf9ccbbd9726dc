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

public class Criteria {

	/** Comparators. A null value with EQUAL / NOT_EQUAL means IS NULL / IS NOT NULL. */
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	/** The value is an array or a collection. */
	public static final int IN = 8;
	public static final int NOT_IN = 9;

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
		if (comparator != EQUAL && comparator != NOT_EQUAL && comparator != IN && comparator != NOT_IN) {
			throw new IllegalArgumentException("Unknown comparator: " + comparator);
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
			sql.append(col).append(comparator == IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(values.get(i));
			}
			sql.append(')');
		} else if (value == null) {
			sql.append(col).append(comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
		} else {
			sql.append(col).append(comparator == EQUAL ? " = ?" : " <> ?");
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
		if (comparator == EQUAL || comparator == NOT_EQUAL) {
			return same(actual, value) == (comparator == EQUAL);
		}
		boolean found = false;
		for (Object candidate : values()) {
			found |= same(actual, candidate);
		}
		return found == (comparator == IN);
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

	@Override
	public String toString() {
		if (column == null) {
			return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
		}
		String operator = comparator == EQUAL ? "=" : comparator == NOT_EQUAL ? "<>" : comparator == IN ? "IN" : "NOT IN";
		return column + " " + operator + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
	}
}
