package com.zaltevo.app;

public final class LifecycleTask implements Runnable {
    public final int classId;
    public final Object target;

    /**
     * classId comes before the target here.
     */
    public LifecycleTask(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 dismisses an UpdateManager's download progress; any other value signals player
        // readiness to a NativePlayerActivity.
        switch (this.classId) {
            case 0:
                UpdateManager.dismissProgressDialog((UpdateManager) this.target);
                return;
            default:
                NativePlayerActivity.onPlayerReady((NativePlayerActivity) this.target);
                return;
        }
    }
}
