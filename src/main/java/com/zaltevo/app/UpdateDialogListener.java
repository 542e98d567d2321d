package com.zaltevo.app;

import android.content.DialogInterface;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final UpdateManager manager;
    public final VersionInfo info;

    public UpdateDialogListener(UpdateManager updateManager, VersionInfo versionInfo, int i) {
        this.classId = i;
        this.manager = updateManager;
        this.info = versionInfo;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // 0 handles the download dialog and any other value the update dialog. The button constant
        // i is passed through unchanged.
        switch (this.classId) {
            case 0:
                UpdateManager.onDownloadDialogClick(this.manager, this.info, dialogInterface, i);
                return;
            default:
                UpdateManager.onUpdateDialogClick(this.manager, this.info, dialogInterface, i);
                return;
        }
    }
}
