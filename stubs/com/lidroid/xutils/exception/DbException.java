// 代替 xUtils 的 com.lidroid.xutils.exception.DbException（按本应用的调用写成）
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
