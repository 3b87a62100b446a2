// 代替 xUtils 的 com.lidroid.xutils.db.sqlite.WhereBuilder（按本应用的调用写成）
package com.lidroid.xutils.db.sqlite;

/** 一个条件：列 运算符 ?，值作为绑定参数 */
public class WhereBuilder {

	private final String column;
	private final String op;
	private final Object value;

	private WhereBuilder(String column, String op, Object value) {
		this.column = column;
		this.op = op;
		this.value = value;
	}

	/** 如 b("ord", "=", 0)、b("keyword", "LIKE", "%k%") */
	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder(columnName, op, value);
	}

	/** 形如 `ord` = ? 的 SQL 片段 */
	@Override
	public String toString() {
		return "`" + column + "` " + op + " ?";
	}

	public String[] getBindArgs() {
		Object v = value;
		if (v instanceof Boolean) v = ((Boolean) v) ? 1 : 0;
		return new String[] { String.valueOf(v) };
	}
}
