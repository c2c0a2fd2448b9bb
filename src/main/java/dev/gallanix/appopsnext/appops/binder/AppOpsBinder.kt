/*
 * Gets the platform "appops" binder by calling ServiceManager.getService through reflection. It
 * checks that the binder answers a ping and reports the expected interface descriptor, then wraps
 * it in a ShizukuBinderWrapper. call runs one raw transaction on such a binder, with a
 * caller-supplied argument writer and result reader.
 */
package dev.gallanix.appopsnext.appops.binder

import android.os.IBinder
import android.os.Parcel
import rikka.shizuku.ShizukuBinderWrapper

internal object AppOpsBinder {
    private const val APP_OPS_SERVICE = "appops"

    fun service(): IBinder {
        HiddenApiAccess.ensureExempted()

        val getService = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
        val binder = getService.invoke(null, APP_OPS_SERVICE) as? IBinder
            ?: error("The AppOps system service is unavailable")
        check(binder.pingBinder()) { "The AppOps system service is dead" }

        val descriptor = binder.interfaceDescriptor
        check(descriptor == AppOpsTransactions.INTERFACE) {
            "Unexpected AppOps interface descriptor: $descriptor"
        }
        return ShizukuBinderWrapper(binder)
    }

    fun <T> call(
        service: IBinder,
        transaction: Int,
        writeArguments: Parcel.() -> Unit,
        readResult: Parcel.() -> T,
    ): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(AppOpsTransactions.INTERFACE)
            data.writeArguments()
            service.transact(transaction, data, reply, 0)
            // The reply must hold at least the int status that readException consumes, so an empty
            // reply fails before any parsing.
            check(reply.dataAvail() >= Int.SIZE_BYTES) { "Missing AppOps transaction reply" }
            reply.readException()
            return reply.readResult()
        } finally {
            // Both parcels are recycled even when transact or a reader throws, so readResult must
            // not keep the parcel.
            reply.recycle()
            data.recycle()
        }
    }
}
