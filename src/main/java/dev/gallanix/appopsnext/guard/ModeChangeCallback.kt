package dev.gallanix.appopsnext.guard

import android.os.Binder
import android.os.Parcel

/**
 * The app's IAppOpsCallback binder. The platform calls `opChanged(op, uid, packageName)` (newer
 * releases add a device id after it) as a oneway transaction; [onChanged] gets the uid first.
 */
class ModeChangeCallback(
    private val onChanged: (uid: Int, op: Int, packageName: String?) -> Unit,
) : Binder() {
    init {
        attachInterface(null, DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        val op = data.readInt()
        val uid = data.readInt()
        val packageName = data.readString()
        onChanged(uid, op, packageName)
        return true
    }

    private companion object {
        const val DESCRIPTOR = "com.android.internal.app.IAppOpsCallback"
    }
}
