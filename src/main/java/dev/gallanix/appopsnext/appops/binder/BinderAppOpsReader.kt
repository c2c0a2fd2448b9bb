/*
 * Reads app-op state by sending raw getOpsForPackage, getUidOps or getPackagesForOps transactions
 * to the appops binder. It decodes each reply with the platform's own PackageOps creator. session
 * fetches one service binder and runs a block against a Session, whose reads all share that
 * binder. Each read resolves its transaction code, goes through AppOpsBinder.call, and maps every
 * platform PackageOps object into RawPackageOps and RawOpEntry values through reflected getters.
 * Reflection setup is deferred until the first read.
 */
package dev.gallanix.appopsnext.appops.binder

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import java.lang.reflect.Method

/**
 * Reads app ops through the raw `IAppOpsService` binder.
 *
 * A [Session] binds one service lookup to every call made through it.
 */
class BinderAppOpsReader(
    private val serviceProvider: () -> IBinder = AppOpsBinder::service,
) {
    /** Resolved on first use; its errors surface only when a read runs. */
    private val platform by lazy { PlatformPackageOps() }

    /**
     * A new binder is fetched on every session call, so service lookup errors surface here, before
     * the block runs.
     */
    fun <T> session(block: Session.() -> T): T = Session(serviceProvider()).block()

    /**
     * Resolves the platform's own `AppOpsManager.PackageOps`/`OpEntry` CREATOR and accessors
     * through reflection.
     */
    @Suppress("UNCHECKED_CAST")
    private class PlatformPackageOps {
        private val packageOps = Class.forName("android.app.AppOpsManager\$PackageOps")
        private val opEntry = Class.forName("android.app.AppOpsManager\$OpEntry")
        // The creator is read from the static CREATOR field and is the only member exposed to
        // Session.call.
        val creator = packageOps.getField("CREATOR")[null] as Parcelable.Creator<Parcelable>
        private val getPackageName = packageOps.getMethod("getPackageName")
        private val getUid = packageOps.getMethod("getUid")
        private val getOps = packageOps.getMethod("getOps")
        private val getOp = opEntry.getMethod("getOp")
        private val getMode = opEntry.getMethod("getMode")
        private val getLastAccessTime = opEntry.getMethod("getLastAccessTime", Int::class.javaPrimitiveType)
        private val getLastRejectTime = opEntry.getMethod("getLastRejectTime", Int::class.javaPrimitiveType)
        private val getLastDuration = opEntry.getMethod("getLastDuration", Int::class.javaPrimitiveType)

        fun toRaw(value: Parcelable): RawPackageOps {
            val packageName = getPackageName(value) as String?
            val uid = getUid(value) as Int
            // The code and mode casts are not guarded, unlike the three times, so a failure there
            // aborts the whole read.
            val ops = (getOps(value) as List<*>).map { entry ->
                RawOpEntry(
                    code = getOp(entry) as Int,
                    mode = getMode(entry) as Int,
                    lastAccessTime = timeOf(getLastAccessTime, entry),
                    lastRejectTime = timeOf(getLastRejectTime, entry),
                    lastDuration = timeOf(getLastDuration, entry),
                )
            }
            return RawPackageOps(packageName, uid, ops)
        }

        /** -1 when the getter cannot be called or fails. */
        private fun timeOf(getter: Method, entry: Any?) =
            runCatching { getter(entry, OP_FLAGS_ALL) as Long }.getOrDefault(-1L)
    }

    /** Batched reads over one AppOps binder. */
    inner class Session internal constructor(private val service: IBinder) {
        /**
         * ops goes through writeIntArray, so a null is sent as a null-array marker rather than as
         * an empty array.
         */
        fun opsForPackage(uid: Int, packageName: String, ops: IntArray? = null): List<RawPackageOps> =
            call(AppOpsTransactions.getOpsForPackage()) { writeInt(uid); writeString(packageName); writeIntArray(ops) }

        fun uidOps(uid: Int, ops: IntArray? = null): List<RawPackageOps> =
            call(AppOpsTransactions.getUidOps()) { writeInt(uid); writeIntArray(ops) }

        fun packagesForOps(ops: IntArray): List<RawPackageOps> =
            call(AppOpsTransactions.getPackagesForOps()) { writeIntArray(ops) }

        private fun call(
            code: AppOpsTransactions.Code,
            write: Parcel.() -> Unit,
        ): List<RawPackageOps> = AppOpsBinder.call(service, code.value, write) {
            (createTypedArrayList(platform.creator) ?: emptyList()).map(platform::toRaw)
        }
    }

    private companion object {
        /** Flag mask passed to the `OpEntry` time getters. */
        const val OP_FLAGS_ALL = 0x1f
    }
}
