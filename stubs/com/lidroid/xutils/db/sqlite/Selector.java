// 代替 xUtils 的 com.lidroid.xutils.db.sqlite.Selector（按本应用的调用写成）
package com.lidroid.xutils.db.sqlite;

public class Selector<T> {

	private final Class<T> entityType;
	private WhereBuilder whereBuilder;
	private String orderBy;

	private Selector(Class<T> entityType) {
		this.entityType = entityType;
	}

	public static <T> Selector<T> from(Class<T> entityType) {
		return new Selector<T>(entityType);
	}

	public Selector<T> where(WhereBuilder whereBuilder) {
		this.whereBuilder = whereBuilder;
		return this;
	}

	public Selector<T> orderBy(String columnName, boolean desc) {
		this.orderBy = "`" + columnName + "`" + (desc ? " DESC" : " ASC");
		return this;
	}

	public Class<T> getEntityType() {
		return entityType;
	}

	public String[] getBindArgs() {
		return whereBuilder == null ? new String[0] : whereBuilder.getBindArgs();
	}

	/** SELECT 语句，表名为实体类的简单类名 */
	@Override
	public String toString() {
		// The simple class name matches DbUtils here, but not xUtils, which names tables after the
		// full class name.
		StringBuilder sql = new StringBuilder("SELECT * FROM `").append(entityType.getSimpleName()).append("`");
		if (whereBuilder != null) sql.append(" WHERE ").append(whereBuilder.toString());
		if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
		return sql.toString();
	}
}
