/*
 * Adds a MediaSessionManager.RemoteUserInfo, a type available from API 28, to the base package,
 * pid and uid record. It either builds that object from those values or takes the values from a
 * given one. equals and hashCode come from the base class, so remoteUserInfo plays no part in
 * them.
 */
package app.session;

import android.media.session.MediaSessionManager;

/* package */ final class ControllerInfoImplApi28 extends ControllerInfoImplBase {
    final MediaSessionManager.RemoteUserInfo remoteUserInfo;

    /**
     * Reads only the package name from a RemoteUserInfo.
     */
    static String packageNameOf(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
        return remoteUserInfo.getPackageName();
    }

    /* package */ ControllerInfoImplApi28(String packageName, int pid, int uid) {
        super(packageName, pid, uid);
        remoteUserInfo = new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /* package */ ControllerInfoImplApi28(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
        super(remoteUserInfo.getPackageName(), remoteUserInfo.getPid(), remoteUserInfo.getUid());
        this.remoteUserInfo = remoteUserInfo;
    }

}
