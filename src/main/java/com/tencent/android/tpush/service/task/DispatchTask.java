/*
 * Runnable that, when run, forwards the dispatcher, name and binder held by its TaskParams to
 * ServiceDispatcher.doConnected, reading them only at run time.
 */
package com.tencent.android.tpush.service.task;

class DispatchTask implements Runnable {
    final TaskParams owner;

    DispatchTask(TaskParams params) {
        this.owner = params;
    }

    @Override
    public void run() {
        ServiceDispatcher.doConnected(this.owner.dispatcher, this.owner.name, this.owner.binder);
    }
}
