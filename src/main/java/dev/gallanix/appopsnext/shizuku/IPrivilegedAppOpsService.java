/*
 * Defines the Binder contract through which one process calls a privileged service process, as a
 * shared Stub, Proxy and method list. A caller turns the service's IBinder into this interface
 * with Stub.asInterface. The Proxy writes the descriptor token and the arguments into a Parcel,
 * sends them under a numeric transaction code and blocks for the reply. On the service side,
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the concrete
 * implementation and writes a no-exception marker followed by the result. DESCRIPTOR, the
 * transaction codes and the order of arguments on each side must match, or the parcel is misread.
 * Non-int results travel as ShellCommandResult parcelables behind a presence flag written by
 * _Parcel, so a null result survives the round trip.
 */
package dev.gallanix.appopsnext.shizuku;

import dev.gallanix.appopsnext.appops.model.ShellCommandResult;

public interface IPrivilegedAppOpsService extends android.os.IInterface {
  /**
   * Interface token shared by both ends. attachInterface registers it, every Proxy call writes it
   * first, and onTransact checks it. A process built with a different string here fails that check
   * on every call.
   */
  public static final String DESCRIPTOR = "dev.gallanix.appopsnext.shizuku.IPrivilegedAppOpsService";

  /**
   * Service-side base class: a concrete subclass supplies the interface methods, and the Stub
   * object itself is the binder handed to clients.
   */
  public static abstract class Stub extends android.os.Binder implements IPrivilegedAppOpsService {
    public Stub() {
      // Registers this object under DESCRIPTOR so that queryLocalInterface in the same process
      // returns it, which is what lets asInterface skip parceling for local callers.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Picks the cheapest way to reach the service. If the binder lives in this process, it returns
     * the Stub directly and calls are plain method calls. Otherwise it returns a Proxy that
     * parcels every call.
     */
    public static IPrivilegedAppOpsService asInterface(android.os.IBinder binder) {
      // A null binder yields null instead of a Proxy, so callers must null-check before use.
      if (binder == null) return null;

      // queryLocalInterface finds an object only when the binder was attached in this process
      // under the same descriptor. For a binder from another process it finds none, and the code
      // falls through to the Proxy.
      android.os.IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface instanceof IPrivilegedAppOpsService) {
        return (IPrivilegedAppOpsService) iInterface;
      }
      return new Proxy(binder);
    }

    /**
     * Entry point for incoming calls: decodes one transaction, dispatches it to the subclass's
     * implementation and encodes the reply. It returns true for every code this switch handles.
     */
    @Override
    public boolean onTransact(
        int code, android.os.Parcel data, android.os.Parcel reply, int flags
    ) throws android.os.RemoteException {
      // Codes 2 to 22 and the destroy code all fall inside this range, so every call to this
      // interface must carry DESCRIPTOR as its first value. enforceInterface throws if the token
      // differs, and the method is never called.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }

      // INTERFACE_TRANSACTION is a system code outside the call range, so it needs no token and is
      // answered with the descriptor alone.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Each case reads arguments in exactly the order the matching Proxy method wrote them. Each
      // writes writeNoException before any result, because the Proxy calls readException before it
      // reads the payload.
      switch (code) {
        // destroy has no arguments and no return value, so its reply holds only the no-exception
        // marker.
        case TRANSACTION_destroy: {
          destroy();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_getUid: {
          // Int results are written bare, with no presence flag, because an int cannot be null.
          int result = getUid();
          reply.writeNoException();
          reply.writeInt(result);
          break;
        }
        case TRANSACTION_getPid: {
          int result = getPid();
          reply.writeNoException();
          reply.writeInt(result);
          break;
        }
        case TRANSACTION_getApiLevel: {
          int result = getApiLevel();
          reply.writeNoException();
          reply.writeInt(result);
          break;
        }
        case TRANSACTION_getPackageOps: {
          // A null string written by the Proxy comes back as null here and is passed to the
          // implementation unchanged.
          String pkg = data.readString();
          ShellCommandResult result = getPackageOps(pkg);
          reply.writeNoException();
          // Writes a flag of 1 followed by the object, or a single 0 when the implementation
          // returned null. readTypedObject on the Proxy side undoes this.
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getPackageOp: {
          String pkg = data.readString();
          String op = data.readString();
          ShellCommandResult result = getPackageOp(pkg, op);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setPackageOpMode: {
          String pkg = data.readString();
          String op = data.readString();
          String mode = data.readString();
          ShellCommandResult result = setPackageOpMode(pkg, op, mode);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setUidOpMode: {
          // Here the uid arrives as a String, unlike getUidOps and setRevokedCompat, which read it
          // as an int. The Proxy side writes a string for this call, so both sides must change
          // together.
          String uid = data.readString();
          String op = data.readString();
          String mode = data.readString();
          ShellCommandResult result = setUidOpMode(uid, op, mode);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getUidOps: {
          // This call reads the uid as an int, matching the writeInt in the Proxy.
          int uid = data.readInt();
          ShellCommandResult result = getUidOps(uid);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getHistory: {
          // The argument string is forwarded as-is; nothing here parses or validates it.
          String arg = data.readString();
          ShellCommandResult result = getHistory(arg);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getUidStates: {
          String arg = data.readString();
          ShellCommandResult result = getUidStates(arg);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getWatchers: {
          // No arguments: the data parcel holds only the token checked above.
          ShellCommandResult result = getWatchers();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getPackagePermissions: {
          String pkg = data.readString();
          ShellCommandResult result = getPackagePermissions(pkg);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setRevokedCompat: {
          // Wire order is int uid, package string, permission string, then an int flag. Reading
          // them in any other order would shift every value.
          int uid = data.readInt();
          String pkg = data.readString();
          String perm = data.readString();
          // The boolean travels as an int. The Proxy sends 1 or 0, and any nonzero value reads as
          // true.
          boolean revoked = data.readInt() != 0;
          ShellCommandResult result = setRevokedCompat(uid, pkg, perm, revoked);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getOpStates: {
          String arg = data.readString();
          ShellCommandResult result = getOpStates(arg);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_listUsers: {
          ShellCommandResult result = listUsers();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_listPackagesForUser: {
          // The user id is an int and is the only argument.
          int userId = data.readInt();
          ShellCommandResult result = listPackagesForUser(userId);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getPackageOpsForUser: {
          // For the per-user variants, the int user id always comes first, ahead of the strings.
          int userId = data.readInt();
          String pkg = data.readString();
          ShellCommandResult result = getPackageOpsForUser(userId, pkg);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getPackageOpForUser: {
          int userId = data.readInt();
          String pkg = data.readString();
          String op = data.readString();
          ShellCommandResult result = getPackageOpForUser(userId, pkg, op);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setPackageOpModeForUser: {
          // Four values in order: int user id, package, op, mode, matching setPackageOpModeForUser
          // in the Proxy.
          int userId = data.readInt();
          String pkg = data.readString();
          String op = data.readString();
          String mode = data.readString();
          ShellCommandResult result = setPackageOpModeForUser(userId, pkg, op, mode);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setUidOpModeForUser: {
          int userId = data.readInt();
          // After the int user id, the uid is again read as a String, as in setUidOpMode.
          String uid = data.readString();
          String op = data.readString();
          String mode = data.readString();
          ShellCommandResult result = setUidOpModeForUser(userId, uid, op, mode);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getPackageTimes: {
          // No arguments beyond the token.
          ShellCommandResult result = getPackageTimes();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        // Codes this switch does not list are handed to the Binder base class, and its return
        // value is passed back unchanged.
        default:
          return super.onTransact(code, data, reply, flags);
      }
      // Reached only after a case ran, telling Binder the transaction was handled and the reply is
      // filled.
      return true;
    }

    /**
     * The Stub is itself the Binder, so it returns itself. Proxy instead returns the remote handle
     * it wraps.
     */
    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    /**
     * Client-side implementation. Each method follows the same steps: obtain parcels, write token
     * and arguments, transact synchronously, rethrow any remote exception, read the result,
     * recycle both parcels.
     */
    private static class Proxy implements IPrivilegedAppOpsService {
      /**
       * Handle to the service's binder, set once in the constructor. Every call goes out through
       * its transact.
       */
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      /**
       * Not declared on the interface. It reports the same token that every call writes.
       */
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public int getUid() throws android.os.RemoteException {
        // Parcels come from a pool and must go back through recycle, which the finally block does
        // even when transact or readException throws.
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          // The token must be the first value written, because onTransact checks it before reading
          // any argument.
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 makes the call synchronous: the thread blocks until the service has written
          // the reply.
          mRemote.transact(TRANSACTION_getUid, data, reply, 0);
          // Consumes the header written by writeNoException and rethrows any exception recorded by
          // the service, so readInt then starts at the result.
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getPid() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_getPid, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getApiLevel() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_getApiLevel, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getPackageOps(String packageName)
          throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Written in the order onTransact reads: package name only.
          data.writeString(packageName);
          mRemote.transact(TRANSACTION_getPackageOps, data, reply, 0);
          reply.readException();
          // Reads the presence flag first. A 0 flag returns null, so callers must handle a null
          // ShellCommandResult as well as a RemoteException.
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getPackageOp(String packageName, String op)
          throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          // The package is written before the op; swapping them would swap them on the service
          // side too.
          data.writeString(op);
          mRemote.transact(TRANSACTION_getPackageOp, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult setPackageOpMode(
          String packageName, String op, String mode
      ) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeString(op);
          // Mode is the third string, after package and op.
          data.writeString(mode);
          mRemote.transact(TRANSACTION_setPackageOpMode, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult setUidOpMode(String uid, String op, String mode)
          throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The uid goes out as a String for this call, unlike getUidOps, which sends an int.
          data.writeString(uid);
          data.writeString(op);
          data.writeString(mode);
          mRemote.transact(TRANSACTION_setUidOpMode, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getUidOps(int uid) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Sent as an int, matching readInt in onTransact.
          data.writeInt(uid);
          mRemote.transact(TRANSACTION_getUidOps, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getHistory(String args) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Forwarded without parsing; the service receives the same string.
          data.writeString(args);
          mRemote.transact(TRANSACTION_getHistory, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getUidStates(String packageName)
          throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Despite the parameter name, this is the single string the service reads for
          // getUidStates.
          data.writeString(packageName);
          mRemote.transact(TRANSACTION_getUidStates, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getWatchers() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the token is sent; this call has no arguments.
          mRemote.transact(TRANSACTION_getWatchers, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getPackagePermissions(String packageName)
          throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // One string argument, then the typed result is read back.
          data.writeString(packageName);
          mRemote.transact(TRANSACTION_getPackagePermissions, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult setRevokedCompat(
        int uid, String packageName, String perm, boolean revoke
      ) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(uid);
          data.writeString(packageName);
          data.writeString(perm);
          // Encodes the boolean as 1 or 0, which onTransact turns back into a boolean with a != 0
          // test.
          data.writeInt(revoke ? 1 : 0);
          mRemote.transact(TRANSACTION_setRevokedCompat, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getOpStates(String ops) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The ops string is sent whole; any splitting happens in the implementation.
          data.writeString(ops);
          mRemote.transact(TRANSACTION_getOpStates, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult listUsers() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // No arguments; the reply carries the flagged result.
          mRemote.transact(TRANSACTION_listUsers, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult listPackagesForUser(int userId)
          throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the user id, as an int.
          data.writeInt(userId);
          mRemote.transact(TRANSACTION_listPackagesForUser, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getPackageOpsForUser(
          int userId, String packageName
      ) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // User id first, then the package, the order onTransact reads them.
          data.writeInt(userId);
          data.writeString(packageName);
          mRemote.transact(TRANSACTION_getPackageOpsForUser, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getPackageOpForUser(
          int userId, String packageName, String op
      ) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Int user id, then package, then op, as three consecutive writes.
          data.writeInt(userId);
          data.writeString(packageName);
          data.writeString(op);
          mRemote.transact(TRANSACTION_getPackageOpForUser, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult setPackageOpModeForUser(
          int userId, String packageName, String op, String mode
      ) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Four values in the order onTransact reads them: user id, package, op, mode.
          data.writeInt(userId);
          data.writeString(packageName);
          data.writeString(op);
          data.writeString(mode);
          mRemote.transact(TRANSACTION_setPackageOpModeForUser, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult setUidOpModeForUser(
          int userId, String uid, String op, String mode
      ) throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(userId);
          // The uid is a String here too, after the int user id.
          data.writeString(uid);
          data.writeString(op);
          data.writeString(mode);
          mRemote.transact(TRANSACTION_setUidOpModeForUser, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public ShellCommandResult getPackageTimes() throws android.os.RemoteException {
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Token only; the reply carries the typed result.
          mRemote.transact(TRANSACTION_getPackageTimes, data, reply, 0);
          reply.readException();
          return _Parcel.readTypedObject(reply, ShellCommandResult.CREATOR);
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
          // Uses the same constant as the other calls; the Stub prefix only qualifies the name.
          mRemote.transact(Stub.TRANSACTION_destroy, data, reply, 0);
          // No payload follows, so checking for a remote exception is the whole reply handling.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Transaction codes shared by Proxy and onTransact. A change to any value must reach both
     * processes, or calls are dispatched to the wrong method or rejected.
     */
    static final int TRANSACTION_getUid = 2;
    static final int TRANSACTION_getPid = 3;
    static final int TRANSACTION_getApiLevel = 4;
    static final int TRANSACTION_getPackageOps = 5;
    static final int TRANSACTION_getPackageOp = 6;
    static final int TRANSACTION_setPackageOpMode = 7;
    static final int TRANSACTION_setUidOpMode = 8;
    static final int TRANSACTION_getUidOps = 9;
    static final int TRANSACTION_getHistory = 10;
    static final int TRANSACTION_getUidStates = 11;
    static final int TRANSACTION_getWatchers = 12;
    static final int TRANSACTION_getPackagePermissions = 13;
    static final int TRANSACTION_setRevokedCompat = 14;
    static final int TRANSACTION_getOpStates = 15;
    static final int TRANSACTION_listUsers = 16;
    static final int TRANSACTION_listPackagesForUser = 17;
    static final int TRANSACTION_getPackageOpsForUser = 18;
    static final int TRANSACTION_getPackageOpForUser = 19;
    static final int TRANSACTION_setPackageOpModeForUser = 20;
    static final int TRANSACTION_setUidOpModeForUser = 21;
    static final int TRANSACTION_getPackageTimes = 22;
    /**
     * Far above the other codes but still at or below LAST_CALL_TRANSACTION, so onTransact still
     * checks the token for it.
     */
    static final int TRANSACTION_destroy = 16777115;
  }

  /**
   * Every method can throw RemoteException because a Proxy call crosses a process boundary; a
   * local Stub implementation may never throw it.
   */
  public int getUid() throws android.os.RemoteException;

  public int getPid() throws android.os.RemoteException;

  public int getApiLevel() throws android.os.RemoteException;

  /**
   * Each of these returns a parcelable that may be null, as _Parcel encodes a missing result with
   * a 0 flag.
   */
  public ShellCommandResult getPackageOps(String packageName) throws android.os.RemoteException;

  public ShellCommandResult getPackageOp(String packageName, String op)
      throws android.os.RemoteException;

  public ShellCommandResult setPackageOpMode(String packageName, String op, String mode)
      throws android.os.RemoteException;

  /**
   * Takes the uid as a String, while getUidOps and setRevokedCompat take an int.
   */
  public ShellCommandResult setUidOpMode(String uid, String op, String mode)
      throws android.os.RemoteException;

  public ShellCommandResult getUidOps(int uid) throws android.os.RemoteException;

  public ShellCommandResult getHistory(String args) throws android.os.RemoteException;

  public ShellCommandResult getUidStates(String packageName) throws android.os.RemoteException;

  public ShellCommandResult getWatchers() throws android.os.RemoteException;

  public ShellCommandResult getPackagePermissions(String packageName)
      throws android.os.RemoteException;

  /**
   * The boolean is carried as an int on the wire.
   */
  public ShellCommandResult setRevokedCompat(
      int uid, String packageName, String perm, boolean revoke
  ) throws android.os.RemoteException;

  public ShellCommandResult getOpStates(String ops) throws android.os.RemoteException;

  public ShellCommandResult listUsers() throws android.os.RemoteException;

  public ShellCommandResult listPackagesForUser(int userId) throws android.os.RemoteException;

  public ShellCommandResult getPackageOpsForUser(int userId, String packageName)
      throws android.os.RemoteException;

  public ShellCommandResult getPackageOpForUser(int userId, String packageName, String op)
      throws android.os.RemoteException;

  public ShellCommandResult setPackageOpModeForUser(
      int userId, String packageName, String op, String mode
  ) throws android.os.RemoteException;

  public ShellCommandResult setUidOpModeForUser(
      int userId, String uid, String op, String mode
  ) throws android.os.RemoteException;

  public ShellCommandResult getPackageTimes() throws android.os.RemoteException;

  /**
   * No result is returned; the reply only confirms the call finished or carries an exception.
   */
  public void destroy() throws android.os.RemoteException;

  /**
   * Implementation that does nothing: int methods return 0, result methods return null and destroy
   * is empty. Its calls never touch a binder.
   */
  public static class Default implements IPrivilegedAppOpsService {
    public int getUid() throws android.os.RemoteException {
      return 0;
    }

    public int getPid() throws android.os.RemoteException {
      return 0;
    }

    public int getApiLevel() throws android.os.RemoteException {
      return 0;
    }

    public ShellCommandResult getPackageOps(String packageName) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getPackageOp(String packageName, String op)
        throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult setPackageOpMode(String packageName, String op, String mode)
        throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult setUidOpMode(String uid, String op, String mode)
        throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getUidOps(int uid) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getHistory(String args) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getUidStates(String packageName) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getWatchers() throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getPackagePermissions(String packageName)
        throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult setRevokedCompat(
        int uid, String packageName, String perm, boolean revoke
    ) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getOpStates(String ops) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult listUsers() throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult listPackagesForUser(int userId) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getPackageOpsForUser(int userId, String packageName)
        throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getPackageOpForUser(int userId, String packageName, String op)
        throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult setPackageOpModeForUser(
        int userId, String packageName, String op, String mode
    ) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult setUidOpModeForUser(
        int userId, String uid, String op, String mode
    ) throws android.os.RemoteException {
      return null;
    }

    public ShellCommandResult getPackageTimes() throws android.os.RemoteException {
      return null;
    }

    public void destroy() throws android.os.RemoteException {}

    @Override
    public android.os.IBinder asBinder() {
      // Returns null because no binder backs this object, so code that needs a binder from it gets
      // nothing.
      return null;
    }
  }

  /**
   * Helpers that carry a possibly null parcelable as an int presence flag followed by the object's
   * own fields. The read and write sides must stay exact mirrors.
   */
  class _Parcel {
    private static <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> creator
    ) {
      // Reads the flag and builds the object only when it is nonzero. For example, a reply whose
      // flag is 0 returns null without touching the CREATOR.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      } else {
        return null;
      }
    }

    private static <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags
    ) {
      // Non-null values are written as 1 followed by the object's fields, and null is written as a
      // single 0, which readTypedObject on the other side maps back to null.
      if (value != null) {
        parcel.writeInt(1);
        // The flags go to the object unchanged. onTransact always passes
        // PARCELABLE_WRITE_RETURN_VALUE, marking the object as a method's return value.
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
}
