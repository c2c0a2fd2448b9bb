package dev.gallanix.appopsnext.monitor

import android.app.AppOpsManager
import android.os.Binder
import android.os.Build
import android.os.Parcel

/**
 * App-side binder for one of the platform's access callbacks (active, started, noted). The
 * platform calls its only method as a oneway transaction; the arguments are op, uid, package and
 * attribution tag, then (from Android 15) a virtual device id, then the kind's own fields: the
 * active flag, or the op flags and the mode. An active callback reports an access only when the op
 * becomes active.
 */
abstract class AppOpsWatchCallback(
    private val stubName: String,
    private val kind: AppOpAccessKind,
    private val onAccess: (AppOpAccessEvent) -> Unit,
    private val onMalformed: (String) -> Unit,
) : Binder() {
    init {
        attachInterface(null, stubName)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        val event = runCatching { read(data) }.getOrElse { failure ->
            onMalformed("${kind.name}: ${failure.message}")
            return true
        }
        event?.let(onAccess)
        return true
    }

    private fun read(data: Parcel): AppOpAccessEvent? {
        data.enforceInterface(stubName)
        val op = data.readInt()
        val uid = data.readInt()
        val packageName = checkNotNull(data.readString()) { "no package name" }
        data.readString()
        if (Build.VERSION.SDK_INT >= VIRTUAL_DEVICE_SDK) data.readInt()
        val allowed = when (kind) {
            AppOpAccessKind.ACTIVE -> if (data.readInt() != 0) true else return null
            AppOpAccessKind.NOTED, AppOpAccessKind.STARTED -> {
                data.readInt()
                data.readInt() == AppOpsManager.MODE_ALLOWED
            }
        }
        return AppOpAccessEvent(op, uid, packageName, kind, allowed)
    }

    private companion object {
        const val VIRTUAL_DEVICE_SDK = Build.VERSION_CODES.VANILLA_ICE_CREAM
    }
}
