package dev.gallanix.appopsnext.newapps;

/**
 * Binder interface of the install watcher that runs as a Shizuku user service. destroy uses the
 * code Shizuku sends when it stops a user service.
 */
public interface INewAppWatcher extends android.os.IInterface {
  public static final String DESCRIPTOR = "dev.gallanix.appopsnext.newapps.INewAppWatcher";

  public static abstract class Stub extends android.os.Binder implements INewAppWatcher {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** Returns the local object for an in-process binder, else a Proxy; null for null. */
    public static INewAppWatcher asInterface(android.os.IBinder binder) {
      if (binder == null) return null;

      android.os.IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface instanceof INewAppWatcher) {
        return (INewAppWatcher) iInterface;
      }
      return new Proxy(binder);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(
        int code, android.os.Parcel data, android.os.Parcel reply, int flags
    ) throws android.os.RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_watch: {
          int result = watch(data.readInt());
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_destroy: {
          destroy();
          reply.writeNoException();
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements INewAppWatcher {
      private final android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      @Override
      public int watch(int userId) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(userId);
          mRemote.transact(TRANSACTION_watch, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void destroy() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_destroy, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    static final int TRANSACTION_watch = FIRST_CALL_TRANSACTION;
    /** 16777115: the code Shizuku uses to ask a user service to destroy itself. */
    static final int TRANSACTION_destroy = 16777115;
  }

  /** Starts watching install sessions for {@code userId}; returns the watcher's pid. */
  public int watch(int userId) throws android.os.RemoteException;

  public void destroy() throws android.os.RemoteException;
}
