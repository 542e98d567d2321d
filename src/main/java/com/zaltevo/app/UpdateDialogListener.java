package com.zaltevo.app;

import android.content.DialogInterface;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final UpdateManager manager;
    public final VersionInfo info;

    public UpdateDialogListener(UpdateManager updateManager, VersionInfo versionInfo, int classId) {
        this.classId = classId;
        this.manager = updateManager;
        this.info = versionInfo;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // 0 handles the install-permission dialog and any other value the update dialog. The
        // button constant which is passed through unchanged.
        switch (this.classId) {
            case 0:
                UpdateManager.onInstallPermissionDialogClick(this.manager, this.info, dialog, which);
                return;
            default:
                UpdateManager.onUpdateDialogClick(this.manager, this.info, dialog, which);
                return;
        }
    }
}
