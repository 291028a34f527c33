/*
 * Stand-in for the xUtils library's Selector (xUtils is not on Maven Central): a SELECT of one
 * entity's table with its WHERE groups and order.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Parenthesises each added WhereBuilder, prefixing or() ones with OR, and quotes the order column;
 * with none, getWhere gives null.
 */
public class Selector {
	private final Class<?> entityType;
	private final StringBuilder where = new StringBuilder();
	private final List<String> args = new ArrayList<String>();
	private String orderBy;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(WhereBuilder builder) {
		return add(null, builder);
	}

	public Selector or(WhereBuilder builder) {
		return add(" OR ", builder);
	}

	private Selector add(String join, WhereBuilder builder) {
		if (join != null) {
			where.append(join);
		}
		where.append('(').append(builder.sql).append(')');
		args.addAll(builder.args);
		return this;
	}

	public Selector orderBy(String column) {
		this.orderBy = column;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public String getWhere() {
		return where.length() == 0 ? null : where.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[0]);
	}

	public String getOrderBy() {
		return orderBy == null ? null : '"' + orderBy + '"';
	}
}
