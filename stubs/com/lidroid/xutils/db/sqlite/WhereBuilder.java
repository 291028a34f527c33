/*
 * Stand-in for the xUtils library's WhereBuilder (xUtils is not on Maven Central): a WHERE clause
 * whose values stay apart from its text, to be bound as arguments.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
	final StringBuilder sql = new StringBuilder();
	final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().append(null, column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		return append(" AND ", column, op, value);
	}

	private WhereBuilder append(String join, String column, String op, Object value) {
		if (join != null) {
			sql.append(join);
		}
		sql.append('"').append(column).append("\" ").append(op).append(" ?");
		args.add(String.valueOf(value));
		return this;
	}
}
