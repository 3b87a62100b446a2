// 代替 xUtils 的 com.lidroid.xutils.http.ResponseInfo（按本应用的调用写成）
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
