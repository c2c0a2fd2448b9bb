// Stand-in for the Shizuku server (test class path only): a binder implementing the server
// interface the Shizuku api calls. It answers version, uid and permission (granted), runs a
// requested user service in this process by creating the named class and handing its binder to
// the connection, and forwards ShizukuBinderWrapper transactions to their target binder.
package dev.gallanix.appopsnext.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServerStandIn(
    private val context: Context,
    private val serverUid: Int = SHELL_UID,
) : IShizukuService.Stub() {
    private var application: IShizukuApplication? = null
    /** Running user services by component class name. */
    private val services = LinkedHashMap<String, IBinder>()

    /** Hands this server to the Shizuku api of the app, as the real server does on start. */
    fun install() {
        Shizuku.onBinderReceived(this, context.packageName)
    }

    override fun getVersion(): Int = ShizukuApiConstants.SERVER_VERSION

    override fun getUid(): Int = serverUid

    override fun checkPermission(permission: String?): Int = PackageManager.PERMISSION_GRANTED

    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess =
        throw UnsupportedOperationException("newProcess is not part of this stand-in")

    override fun getSELinuxContext(): String = "u:r:shell:s0"

    override fun getSystemProperty(name: String?, defaultValue: String?): String? = System.getProperty(name, defaultValue)

    override fun setSystemProperty(name: String?, value: String?) {
        System.setProperty(name!!, value!!)
    }

    @Synchronized
    override fun addUserService(connection: IShizukuServiceConnection, options: Bundle): Int {
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)
            ?: return -1
        val binder = services.getOrPut(component.className) { create(component.className) }
        connection.connected(binder)
        return 0
    }

    @Synchronized
    override fun removeUserService(connection: IShizukuServiceConnection, options: Bundle): Int {
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)
        // The service lives in the test process, so it is dropped instead of being destroyed.
        if (component != null && services.remove(component.className) != null) connection.died()
        return 0
    }

    override fun requestPermission(requestCode: Int) {
        application?.dispatchRequestPermissionResult(
            requestCode,
            Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true) },
        )
    }

    override fun checkSelfPermission(): Boolean = true

    override fun shouldShowRequestPermissionRationale(): Boolean = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(
            Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, serverUid)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext())
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, true)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
            },
        )
    }

    override fun exit() = Unit

    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit

    override fun dispatchPackageChanged(intent: Intent?) = Unit

    override fun isHidden(uid: Int): Boolean = false

    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit

    override fun getFlagsForUid(uid: Int, mask: Int): Int = 0

    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit

    /** ShizukuBinderWrapper sends (target binder, code, flags, original data) under code 1. */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != ShizukuApiConstants.BINDER_TRANSACTION_transact) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(ShizukuApiConstants.BINDER_DESCRIPTOR)
        val target = data.readStrongBinder()
        val targetCode = data.readInt()
        val targetFlags = data.readInt()
        val forwarded = Parcel.obtain()
        try {
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail())
            forwarded.setDataPosition(0)
            target.transact(targetCode, forwarded, reply, targetFlags)
        } finally {
            forwarded.recycle()
        }
        return true
    }

    /** A user service class has a (Context) or a no-argument constructor. */
    private fun create(className: String): IBinder {
        val type = Class.forName(className)
        val instance = runCatching { type.getConstructor(Context::class.java).newInstance(context) }
            .getOrElse { type.getConstructor().newInstance() }
        return instance as IBinder
    }

    companion object {
        const val SHELL_UID = 2000
    }
}
