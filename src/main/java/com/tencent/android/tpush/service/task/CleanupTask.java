/*
 * Runnable that, when run, hands its TaskState's service and target to ServiceDispatcher.doDied,
 * passing null as the third argument.
 */
package com.tencent.android.tpush.service.task;

class CleanupTask implements Runnable {
    final TaskState owner;

    CleanupTask(TaskState state) {
        this.owner = state;
    }

    @Override
    public void run() {
        ServiceDispatcher.doDied(this.owner.service, this.owner.target, null);
    }
}
