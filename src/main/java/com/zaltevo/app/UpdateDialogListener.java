package com.zaltevo.app;

import android.content.DialogInterface;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final UpdateManager manager;
    public final VersionInfo info;

    public UpdateDialogListener(UpdateManager manager, VersionInfo info, int classId) {
        this.classId = classId;
        this.manager = manager;
        this.info = info;
    }

    @Override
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
