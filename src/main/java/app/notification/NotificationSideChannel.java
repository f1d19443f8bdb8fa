package app.notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {

	static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel"
			.replace('$', '.');

	class ParcelHelper {
		private static <T extends Parcelable> void writeParcelable(
				Parcel parcel, T parcelable, int flags) {
			if (parcelable != null) {
				parcel.writeInt(1);
				parcelable.writeToParcel(parcel, flags);
			} else {
				parcel.writeInt(0);
			}
		}
	}

	abstract class Stub extends Binder implements NotificationSideChannel {

		private static class Proxy implements NotificationSideChannel {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void postNotification(String packageName, int id,
					String tag, Notification notification)
					throws RemoteException {
				Parcel parcel = Parcel.obtain();
				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(packageName);
					parcel.writeInt(id);
					parcel.writeString(tag);
					ParcelHelper.writeParcelable(parcel, notification, 0);
					remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
				} finally {
					parcel.recycle();
				}
			}
		}

		public static NotificationSideChannel asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
			if ((localInterface != null)
					&& (localInterface instanceof NotificationSideChannel)) {
				return (NotificationSideChannel) localInterface;
			}
			return new Proxy(binder);
		}

	}

	void postNotification(String packageName, int id, String tag,
			Notification notification) throws RemoteException;
}
