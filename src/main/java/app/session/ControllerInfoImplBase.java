/*
 * Stores a caller's package name, pid and uid and defines equality over them, treating a negative
 * pid as unknown.
 */
package app.session;

import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

/* package */ class ControllerInfoImplBase implements ControllerInfo {
    private String packageName;
    private int pid;
    private int uid;

    /* package */ ControllerInfoImplBase(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ControllerInfoImplBase)) {
            return false;
        }
        ControllerInfoImplBase other = (ControllerInfoImplBase) obj;
        // When both pids are non-negative, all three fields must match; otherwise package and uid
        // alone decide, so pid -1 and pid 1234 with the same package and uid are equal.
        if (pid >= 0 && other.pid >= 0) {
            return TextUtils.equals(packageName, other.packageName) && pid == other.pid
                    && uid == other.uid;
        } else {
            // If either pid is unknown, compare without it.
            return TextUtils.equals(packageName, other.packageName) && uid == other.uid;
        }
    }

    @Override
    public int hashCode() {
        // pid is left out of the hash because equality can ignore it, so any two equal instances
        // hash alike.
        return ObjectsCompat.hash(packageName, uid);
    }

}
