/*
 * Carries the app's calls to its service over Binder, with both ends of the wire format defined
 * here. MagicPhotoServiceStub.asInterface turns an IBinder into this interface, giving back either
 * the local stub object or a MagicPhotoServiceProxy. The proxy writes the interface token and the
 * arguments into a Parcel and sends them under a transaction code. The stub's onTransact reads
 * them in the same order, calls the subclass's method, and writes the no-exception header and any
 * result. The codes, the token and the argument order form one contract, so stub and proxy must
 * change together.
 */
package com.ralderex.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface between the app and its service. Any call may throw RemoteException when the
 * other process is gone.
 */
public interface IMagicPhotoService extends IInterface {

    /**
     * Only getTrickleIsFinish, getLastFilterNotifyDay and getIntShared return a value. Every other
     * call still waits for the reply, because the proxy sends with flags 0, not one-way.
     */
    void updateVideoThumbnail(String thumbnail) throws RemoteException;
    void setNotificationSwitcher(boolean enabled) throws RemoteException;
    void notificationRefresh() throws RemoteException;
    void updateLanguage(String language) throws RemoteException;
    void doSendRetriveEmail(String email, String content)throws RemoteException;
    void setenbaleshow(boolean show)throws RemoteException;
    void updateUnLockTime(int unLockTime)throws RemoteException;
    boolean getTrickleIsFinish() throws RemoteException;
    void setChargingSwitcher(boolean enabled)throws RemoteException;
    void updateServerConfiguration(String result)throws RemoteException;
    void setFirstLaunchTime(long firstLaunchTime)throws RemoteException;
    int getLastFilterNotifyDay()throws RemoteException;
    void updateLastFilterNotifyDay(int day)throws RemoteException;
    /**
     * The key is sent before the value here and in updateIntShared and getIntShared. onTransact
     * relies on that order.
     */
    void updateLongShared(String keyName, long value)throws RemoteException;
    int getIntShared(String keyName, int defaultValue)throws RemoteException;
    void updateIntShared(String keyName, int value)throws RemoteException;
    /**
     * Uses code 17, the highest code here, although it is declared last and its constant is listed
     * out of order.
     */
    void setFloatingViewSwitcher(boolean enabled)throws RemoteException;

    /**
     * Server side: a subclass implements the methods, and onTransact unpacks each call by its
     * transaction code. Codes and argument order must match the proxy exactly, since a Parcel
     * carries no field names.
     */
    public static abstract class MagicPhotoServiceStub extends Binder implements IMagicPhotoService {
        /**
         * Every proxy call writes this token and onTransact checks it with enforceInterface. Both
         * sides must use the same string; it need not match the Java interface name.
         */
        private static final String DESCRIPTOR = "com.ralderex.app.IMagicPhotoService";
        /**
         * Codes 1 and 2 have no constants and appear as literals in both onTransact and the proxy.
         * Changing any code means changing both sides together.
         */
        static final int TRANSACTION_setFirstLaunchTime = 11;
        static final int TRANSACTION_notificationRefresh = 3;
        static final int TRANSACTION_updateLanguage = 4;
        static final int TRANSACTION_doSendRetriveEmail = 5;
        static final int TRANSACTION_setenbaleshow = 6;
        static final int TRANSACTION_updateUnLockTime = 7;
        static final int TRANSACTION_getTrickleIsFinish = 8;
        static final int TRANSACTION_setChargingSwitcher = 9;
        static final int TRANSACTION_updateServerConfiguration = 10;
        /**
         * The switch in onTransact matches these by value, so the order of the declarations does
         * not matter.
         */
        static final int TRANSACTION_setFloatingViewSwitcher = 17;
        static final int TRANSACTION_getLastFilterNotifyDay = 12;
        static final int TRANSACTION_updateLastFilterNotifyDay = 13;
        static final int TRANSACTION_updateLongShared = 14;
        static final int TRANSACTION_getIntShared = 15;
        static final int TRANSACTION_updateIntShared = 16;

        public MagicPhotoServiceStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when caller
            // and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the object lives in this process it is returned
         * directly; otherwise a proxy marshals each call.
         */
        public static IMagicPhotoService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface gives back the object attached under DESCRIPTOR only when the
            // binder lives in this process. For a remote binder it gives null.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object that does not implement this interface is wrapped in a proxy as well.
            if (iInterface == null || !(iInterface instanceof IMagicPhotoService)) {
                return new MagicPhotoServiceProxy(iBinder);
            }
            return (IMagicPhotoService) iInterface;
        }

        /**
         * The stub is its own binder, so the object handed to clients is this instance.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the interface token first. It then reads arguments in the proxy's write
         * order and writes the no-exception header before any return value. booleanValue and
         * booleanAsInt start at false and 0 on every call, since only one case runs.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            boolean booleanValue = false;
            int booleanAsInt = 0;
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException when the token differs, so the
                    // service method never runs for a mismatched caller.
                    parcel.enforceInterface(DESCRIPTOR);
                    // A null string written by the proxy is read back as null and passed on
                    // unchanged.
                    updateVideoThumbnail(parcel.readString());
                    // This line is reached only if the service method returned normally.
                    reply.writeNoException();
                    // Returning true tells Binder that this code was handled and the reply is
                    // complete.
                    return true;
                case 2:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any non-zero value is true.
                    if (parcel.readInt() != 0) {
                        booleanValue = true;
                    }
                    setNotificationSwitcher(booleanValue);
                    reply.writeNoException();
                    return true;
                // Carries no arguments, only the interface token.
                case TRANSACTION_notificationRefresh:
                    parcel.enforceInterface(DESCRIPTOR);
                    notificationRefresh();

                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateLanguage /*4*/: {
                    parcel.enforceInterface(DESCRIPTOR);
                    updateLanguage(parcel.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doSendRetriveEmail /*5*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readString is email and
                    // the second is content, matching the proxy's write order.
                    doSendRetriveEmail(parcel.readString(),parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setenbaleshow /*6*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Decoded the same way as case 2: a 0 leaves booleanValue false.
                    if(parcel.readInt() != 0) {
                        booleanValue = true;
                    }
                    setenbaleshow(booleanValue);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateUnLockTime /*7*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The int arrives unchanged; no range is checked on either side.
                    updateUnLockTime(parcel.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getTrickleIsFinish /*8*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The reply is the header, then the value, matching readException followed by
                    // readInt in the proxy.
                    booleanValue = getTrickleIsFinish();
                    reply.writeNoException();
                    // Encodes the result for the wire, so true becomes 1 and false stays 0.
                    if (booleanValue) {
                        booleanAsInt = 1;
                    }
                    reply.writeInt(booleanAsInt);
                    return true;
                case TRANSACTION_setChargingSwitcher /*9*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    if(parcel.readInt() != 0) {
                        booleanValue = true;
                    }
                    setChargingSwitcher(booleanValue);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateServerConfiguration /*10*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    updateServerConfiguration(parcel.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setFirstLaunchTime /*11*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // readLong pairs with the proxy's writeLong. Reading an int here would take
                    // half the value and shift every later read.
                    setFirstLaunchTime(parcel.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getLastFilterNotifyDay /*12*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The result is kept until after writeNoException, because the proxy reads the
                    // header before the int.
                    int day=getLastFilterNotifyDay();
                    reply.writeNoException();
                    reply.writeInt(day);
                    return true;
                case TRANSACTION_updateLastFilterNotifyDay /*13*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    updateLastFilterNotifyDay(parcel.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateLongShared /*14*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The key string is read before the long. Swapping the order would misread the
                    // Parcel.
                    updateLongShared(parcel.readString(),parcel.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getIntShared /*15*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The caller's defaultValue is passed through; the implementation decides when
                    // it applies.
                    int intValue=getIntShared(parcel.readString(),parcel.readInt());
                    reply.writeNoException();
                    reply.writeInt(intValue);
                    return true;
                case TRANSACTION_updateIntShared /*16*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // Reads the key first and then the int, the order updateIntShared writes them.
                    updateIntShared(parcel.readString(),parcel.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setFloatingViewSwitcher /*17*/:
                    parcel.enforceInterface(DESCRIPTOR);
                    // setFloatingViewSwitcher gets its int decoded like the other switches.
                    if(parcel.readInt() != 0) {
                        booleanValue = true;
                    }
                    setFloatingViewSwitcher(booleanValue);
                    reply.writeNoException();
                    return true;
                // Answered with the descriptor and without an interface token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, parcel, reply, flags);
            }
        }

        /**
         * Client side, used when the service lives in another process. Each method writes the
         * token and arguments and calls transact synchronously (flags 0). Any exception the stub
         * reported is rethrown before a result is read.
         */
        private static class MagicPhotoServiceProxy implements IMagicPhotoService {
            /**
             * The binder of the remote stub. Every call goes through it, and it is set only in the
             * constructor.
             */
            private IBinder remote;

            MagicPhotoServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            /**
             * Returns the remote binder, not the proxy, so passing the interface on hands over the
             * underlying binder.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public void updateVideoThumbnail(String thumbnail) throws RemoteException {
                // Both Parcels come from a shared pool and are recycled in finally, even when
                // transact throws, so neither may be kept past the call.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    parcel.writeString(thumbnail);
                    // Code 1 is handled by the updateVideoThumbnail case in onTransact.
                    this.remote.transact(1, parcel, reply, 0);
                    // Rethrows an exception the stub side wrote into the reply. Otherwise it only
                    // consumes the header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }



            public void setNotificationSwitcher(boolean enabled) throws RemoteException {
                // true is sent as 1 and false as 0, the form onTransact expects.
                int booleanAsInt = 0;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    if (enabled) {
                        booleanAsInt = 1;
                    }
                    parcel.writeInt(booleanAsInt);
                    // Code 2 is handled by the setNotificationSwitcher case.
                    this.remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void setFloatingViewSwitcher(boolean enabled) throws RemoteException {
                int booleanAsInt = 0;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    if (enabled) {
                        booleanAsInt = 1;
                    }
                    parcel.writeInt(booleanAsInt);
                    // Code 17 is handled by the setFloatingViewSwitcher case, which decodes the
                    // int back to a boolean.
                    this.remote.transact(MagicPhotoServiceStub.TRANSACTION_setFloatingViewSwitcher, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void updateLongShared(String keyName, long value) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // The string goes first and the long second. onTransact reads them in that
                    // order, so the two writes must not be swapped.
                    parcel.writeString(keyName);
                    parcel.writeLong(value);
                    this.remote.transact(MagicPhotoServiceStub.TRANSACTION_updateLongShared, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public int getIntShared(String keyName,int defaultValue) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // defaultValue is sent along to the service unchanged; the proxy never falls
                    // back to it itself.
                    parcel.writeString(keyName);
                    parcel.writeInt(defaultValue);
                    this.remote.transact(MagicPhotoServiceStub.TRANSACTION_getIntShared, parcel, reply, 0);
                    reply.readException();
                    // readException must come first, because it consumes the header the stub wrote
                    // ahead of the int.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void updateIntShared(String keyName,int value) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // Writes the key and then the int, matching case TRANSACTION_updateIntShared.
                    parcel.writeString(keyName);
                    parcel.writeInt(value);
                    this.remote.transact(MagicPhotoServiceStub.TRANSACTION_updateIntShared, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public int getLastFilterNotifyDay() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getLastFilterNotifyDay, parcel, reply, 0);
                    reply.readException();
                    // Returns the int the stub wrote after the header. The proxy supplies no
                    // default of its own.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void updateLastFilterNotifyDay(int day) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // The day is sent as a plain int, with no conversion on either side.
                    parcel.writeInt(day);
                    this.remote.transact(TRANSACTION_updateLastFilterNotifyDay, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void notificationRefresh() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // Only the token is written, since notificationRefresh has no arguments.
                    this.remote.transact(MagicPhotoServiceStub.TRANSACTION_notificationRefresh, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void updateLanguage(String language) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // A null language is carried as null.
                    parcel.writeString(language);
                    this.remote.transact(MagicPhotoServiceStub.TRANSACTION_updateLanguage, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void doSendRetriveEmail(String email, String content) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // email is written before content, and onTransact reads the two strings in
                    // that order.
                    parcel.writeString(email);
                    parcel.writeString(content);
                    this.remote.transact(TRANSACTION_doSendRetriveEmail, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void setenbaleshow(boolean show) throws RemoteException {
                int booleanAsInt = 0;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // false leaves booleanAsInt at 0, so the stub reads false.
                    if (show) {
                        booleanAsInt=1;
                    }
                    parcel.writeInt(booleanAsInt);
                    this.remote.transact(TRANSACTION_setenbaleshow, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void updateUnLockTime(int unLockTime) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // Written as an int, read by readInt in case TRANSACTION_updateUnLockTime.
                    parcel.writeInt(unLockTime);
                    this.remote.transact(TRANSACTION_updateUnLockTime, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void updateServerConfiguration(String result) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // Sends the whole string as one value; a null is carried as null.
                    parcel.writeString(result);
                    this.remote.transact(TRANSACTION_updateServerConfiguration, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void setFirstLaunchTime(long firstLaunchTime) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    // Written as a long so that all 64 bits arrive; the stub reads it with
                    // readLong.
                    parcel.writeLong(firstLaunchTime);
                    this.remote.transact(TRANSACTION_setFirstLaunchTime, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public boolean getTrickleIsFinish() throws RemoteException {
                boolean result = false;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getTrickleIsFinish, parcel, reply, 0);
                    reply.readException();
                    // Any non-zero reply is true; the stub writes only 0 or 1.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            public void setChargingSwitcher(boolean enabled) throws RemoteException {
                int booleanAsInt = 0;
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MagicPhotoServiceStub.DESCRIPTOR);
                    if (enabled) {
                        booleanAsInt = 1;
                    }
                    // Encoded as 1 or 0, matching case TRANSACTION_setChargingSwitcher.
                    parcel.writeInt(booleanAsInt);
                    this.remote.transact(TRANSACTION_setChargingSwitcher, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
