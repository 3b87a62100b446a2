// 代替 xUtils 的 com.lidroid.xutils.exception.HttpException（按本应用的调用写成）
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
