// 代替 xUtils 的 com.lidroid.xutils.HttpUtils（按本应用的调用写成）：
// 用 java.net.HttpURLConnection 在后台线程发请求，结果在主线程回调。
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpUtils {

	private static final int DEFAULT_TIMEOUT = 15 * 1000;
	private static final int MAX_REDIRECTS = 10;

	private final int timeout;
	private final String userAgent;

	public HttpUtils() {
		this(DEFAULT_TIMEOUT, null);
	}

	public HttpUtils(int connTimeout, String userAgent) {
		this.timeout = connTimeout;
		this.userAgent = userAgent;
	}

	/** 不做缓存，所以没有什么要设置的 */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		return this;
	}

	public void send(final HttpRequest.HttpMethod method, final String url, final RequestCallBack<String> callBack) {
		startThread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = open(method.name(), url, timeout, timeout, userAgent);
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					copy(in, bytes);
					in.close();
					String body = new String(bytes.toByteArray(), charsetOf(conn.getContentType()));
					deliverSuccess(callBack, body);
				} catch (Exception e) {
					deliverFailure(callBack, e);
				} finally {
					if (conn != null) conn.disconnect();
				}
			}
		});
	}

	/** 下载到 target（autoResume、autoRename 不做处理：每次整份写入 target） */
	public void download(final String url, final String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		startThread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = open("GET", url, timeout, timeout, userAgent);
					File file = new File(target);
					File parent = file.getParentFile();
					if (parent != null) parent.mkdirs();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(in, out);
					} finally {
						out.close();
						in.close();
					}
					deliverSuccess(callBack, file);
				} catch (Exception e) {
					deliverFailure(callBack, e);
				} finally {
					if (conn != null) conn.disconnect();
				}
			}
		});
	}

	/** 打开连接并跟随重定向；非 2xx 时抛出 IOException。BitmapUtils 也用它取图片。 */
	static HttpURLConnection open(String method, String url, int connectTimeout, int readTimeout, String userAgent)
			throws IOException {
		URL u = new URL(url);
		for (int i = 0; ; i++) {
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setInstanceFollowRedirects(false);
			if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300) return conn;
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
				u = new URL(u, location);
				continue;
			}
			throw new IOException("HTTP " + code + " " + u);
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	static void startThread(Runnable r) {
		Thread t = new Thread(r, "xutils-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					String name = part.substring(8).trim().replace("\"", "");
					try {
						return Charset.forName(name);
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}

	private static <T> void deliverSuccess(final RequestCallBack<T> callBack, final T result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private static void deliverFailure(final RequestCallBack<?> callBack, Exception e) {
		final String msg = e.getMessage() != null ? e.getMessage() : e.toString();
		final HttpException error = new HttpException(msg, e);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}
}
