/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.service.task.ServiceDispatcher, written from this
 * app's CleanupTask and DispatchTask (which run doDied / doConnected): it hands a service
 * connection's events to its ServiceConnection.
 */
package com.tencent.android.tpush.service.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceDispatcher {
	final ServiceConnection connection;

	ServiceDispatcher(ServiceConnection connection) {
		this.connection = connection;
	}

	/** 服务已连上 */
	static void doConnected(ServiceDispatcher dispatcher, ComponentName name, IBinder binder) {
		dispatcher.connection.onServiceConnected(name, binder);
	}

	/** 服务已断开(进程退出) */
	static void doDied(ServiceDispatcher dispatcher, ComponentName name, IBinder binder) {
		dispatcher.connection.onServiceDisconnected(name);
	}
}
