/*
 * Runs the sing-box libbox engine inside an Android VpnService and answers the engine's platform
 * callbacks. onStartCommand first puts the service in the foreground and stores the caller's
 * ResultReceiver. It then either starts a stop task or hands the config to a startup thread, and
 * status codes go back to the caller through updateState. While running, the engine calls openTun
 * to build a tunnel limited to the selected apps, getInterfaces and the default-interface monitor
 * to learn about the underlying networks, and autoDetectInterfaceControl to keep its own sockets
 * out of the tunnel. The command server, tun descriptor and stopRequested are shared across
 * threads, and teardown of the first two goes through the synchronized stopEngine.
 */
package ir.velmetec.velmetec.tunnel.engine.singbox

import app.tunnel.DispatchTask
import app.tunnel.TaskRunnable
import compat.MiscCompat
import compat.SystemCompat
import app.tunnel.DefaultNetworkMonitor
import platform.EngineHolder
import app.tunnel.ListNetworkInterfaceIterator
import app.tunnel.NetworkDetails
import app.tunnel.StringListIterator

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface as LibboxNetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import ir.velmetec.velmetec.MainActivity

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

class SingBoxService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * Created lazily because getSystemService needs the attached Context, which is not ready
     * during construction. It carries the ConnectivityManager and the registered network monitor,
     * and its stop() is called by stopEngine and by both monitor hooks.
     */
    private val engine by lazy { EngineHolder(getSystemService(ConnectivityManager::class.java)) }
    /**
     * Written on the main thread and read by the worker tasks, so an AtomicBoolean keeps the write
     * visible across threads.
     */
    @JvmField val stopRequested = AtomicBoolean(false)
    /**
     * Exposed as a field for the worker tasks; within this class it is cleared only by
     * closeServer.
     */
    @JvmField var commandServer: CommandServer? = null
    /**
     * Replaced on each openTun and closed by stopEngine.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Keeps the last non-null reply from any start intent, so an intent without a reply still
     * reports to the earlier caller.
     */
    private var resultReceiver: ResultReceiver? = null

    override fun onCreate() {
        super.onCreate()
        // A setup failure is only logged, so the service keeps running and a later start still
        // reaches the startup thread.
        runCatching { prepareLibbox() }.exceptionOrNull()?.let { error ->
            Log.e(TAG, "sing-box could not be prepared: ${error.message}", error)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from Android O on, and creating a channel that already
        // exists does nothing, so this is repeated on every command.
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MiscCompat.noop()
            val routeChannel = MiscCompat.createRouteChannel()
            channel.createNotificationChannel(routeChannel)
        }
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; tapping the
        // notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("مسیر بازی فعال است")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Promotion to the foreground happens before the intent is read, so a stop command or a
        // start with an invalid config also enters the foreground, as a service started with
        // startForegroundService must.
        if (Build.VERSION.SDK_INT >= 34) SystemCompat.startForegroundService(this, notification)
        else startForeground(STATUS_NOTIFICATION_ID, notification)
        @Suppress("DEPRECATION")
        val reply = intent?.getParcelableExtra<ResultReceiver>(EXTRA_REPLY)
        if (reply != null) resultReceiver = reply
        if (intent?.action == ACTION_STOP) {
            // The flag is set before teardown so that a start still running closes its server
            // instead of reporting code 1. The stop task ends in stopSelf, and onDestroy replies 3.
            stopRequested.set(true)
            Thread(TaskRunnable(1, this)).start()
            return START_NOT_STICKY
        }

        val config = intent?.getStringExtra(EXTRA_CONFIG)
        // A null or empty config sends code 2 with the message, and stopSelf then leads to
        // onDestroy, so the caller receives 2 and then 3.
        if (config.isNullOrEmpty()) {
            updateState(CODE_ERROR, "پیکربندی این مسیر آماده نبود.")
            stopSelf()
            return START_NOT_STICKY
        }

        // Startup runs off the main thread: code 1 once the server runs, or code 2 and stopSelf
        // when it fails.
        Thread(DispatchTask(4, this, config)).start()
        // Not sticky, because a service recreated by the system would receive a null intent and
        // have no config to start from.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Set here as well, so a start still running sees the stop even when destruction came
        // without the stop action or a revoke.
        stopRequested.set(true)
        stopEngine()
        // Code 3 is sent only after teardown, so the caller hears stopped once the tunnel and
        // server are closed.
        updateState(CODE_STOPPED, null)
        super.onDestroy()
    }

    override fun onRevoke() {
        // The flag is set before stopSelf so that a start still in progress does not report
        // started; teardown itself happens in onDestroy.
        stopRequested.set(true)
        stopSelf()
    }

    /**
     * This is called from the stop task and onDestroy, so teardown is serialised. The nulled
     * fields make a repeated call skip the closes.
     */
    @Synchronized
    fun stopEngine() {
        // Each close is wrapped in runCatching, so a failing close does not keep the later ones
        // from running.
        engine.stop()
        closeServer()
        runCatching { tunDescriptor?.close() }
        tunDescriptor = null
    }

    @Synchronized
    fun closeServer() {
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect exempts the socket from the VPN so the engine's outbound traffic does not loop
        // back into the tunnel; on failure an exception is thrown so the engine sees it.
        if (!protect(fd)) {
            Log.e(TAG, "a socket could not be kept out of the tunnel")
            error("could not keep a socket out of the tunnel")
        }
    }

    override fun openTun(options: TunOptions): Int {
        // prepare returns null only when this app already holds VPN consent; otherwise it returns
        // an Intent that a service cannot show.
        check(prepare(this) == null) { "VPN permission was not granted" }

        val builder = Builder()
            .setSession("Velmetec")
            .setMtu(options.mtu)

        val inet4Address = options.inet4Address
        while (inet4Address.hasNext()) {
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.autoRoute) {
            // The two families are added through separate vals so both iterators are always
            // drained; written as one || expression, IPv6 would be skipped whenever IPv4 added a
            // route.
            val hasV4 = addRoutes(builder, options.inet4RouteAddress)
            val hasV6 = addRoutes(builder, options.inet6RouteAddress)
            var hasRoutes = hasV4 || hasV6
            if (!hasRoutes) {
                val hasV4Range = addRoutes(builder, options.inet4RouteRange)
                // IPv4 is computed first into its own val for the same reason, so the
                // short-circuit cannot skip either iterator.
                hasRoutes = addRoutes(builder, options.inet6RouteRange) || hasV4Range
            }
            // Without any route from the options, send all IPv4 traffic through the tunnel.
            if (!hasRoutes) {
                builder.addRoute("0.0.0.0", 0)
            }
            // If reading the DNS address throws, the tunnel simply gets no DNS server; DNS is
            // added only in auto-route mode.
            runCatching { options.dnsServerAddress.value }
                .onSuccess { builder.addDnsServer(it) }
        }

        // A null iterator becomes an empty list, which the check below refuses.
        val includePackage = options.includePackage
        val packages = if (includePackage == null) {
            emptyList()
        } else {
            buildList<String> {
                while (includePackage.hasNext()) add(includePackage.next())
            }
        }
        // With no allowed application, Android routes every app through the tunnel, so an empty
        // selection, or one with no installed app, is refused.
        packages.ifEmpty {
            error("a sing-box route needs at least one selected game")
        }.filter { packageName ->
            runCatching { builder.addAllowedApplication(packageName) }
                .onFailure {
                    Log.w(TAG, "$packageName is not installed, so it was left out")
                }.isSuccess
        }.ifEmpty {
            error("none of the selected games is installed")
        }

        if (Build.VERSION.SDK_INT >= 29) {
            SystemCompat.disableMetered(builder)
        }

        // establish returns null when the app is not prepared or its consent was revoked in the
        // meantime.
        val descriptor = builder.establish() ?: error("the system refused to open a tunnel interface")
        val includePackageForLog = options.includePackage
        val appCount = if (includePackageForLog == null) {
            0
        } else {
            buildList<String> {
                while (includePackageForLog.hasNext()) add(includePackageForLog.next())
            }.size
        }
        Log.i(
            TAG,
            "tunnel interface open: mtu=${options.mtu}; apps=$appCount",
        )
        // A descriptor left from an earlier start is closed, and this one is kept so that
        // stopEngine can close it.
        runCatching { tunDescriptor?.close() }
        tunDescriptor = descriptor
        // The engine is given the raw fd number, while the descriptor object stays owned by this
        // service for closing.
        return descriptor.fd
    }

    override fun useProcFS(): Boolean = false

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // getConnectionOwnerUid exists only from API 29 on, so older versions report the lookup as
        // unsupported.
        if (Build.VERSION.SDK_INT < 29) {
            throw UnsupportedOperationException("this Android version cannot name a connection's owner")
        }

        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val uid = connectivity.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        // -1 is Process.INVALID_UID, which the system returns when it finds no owner for the
        // connection.
        if (uid == -1) error("no application owns that connection")
        return ConnectionOwner().apply {
            setUserId(uid)
            // A shared uid can map to several packages; a null result becomes an empty list.
            setAndroidPackageNames(StringListIterator(packageManager.getPackagesForUid(uid)?.toList().orEmpty()))
        }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val network = engine
        val connectivity = network.connectivityManager
        // Any earlier monitor is stopped first, and monitor is assigned only after registration
        // succeeds, so the holder refers only to a callback that was actually registered.
        network.stop()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val monitor = DefaultNetworkMonitor(listener, network)
        runCatching {
            // From API 31 on, the best-matching callback on the main looper follows the single
            // preferred network. Older versions get callbacks for every matching network.
            if (Build.VERSION.SDK_INT >= 31) {
                connectivity.registerBestMatchingNetworkCallback(
                    request,
                    monitor,
                    Handler(Looper.getMainLooper()),
                )
            } else {
                connectivity.registerNetworkCallback(request, monitor)
            }
        }.onSuccess { network.monitor = monitor }.onFailure { error: Throwable ->
            Log.w(TAG, "could not watch the underlying network: ${error.message}")
        }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener is ignored; whatever monitor the holder tracks is stopped.
        engine.stop()
    }

    @Throws(SocketException::class)
    override fun getInterfaces(): NetworkInterfaceIterator {
        val network = engine
        val connectivity = network.connectivityManager
        // Maps interface names to Android-side details. Networks without LinkProperties or an
        // interface name are skipped, and a repeated interface name keeps the last network seen.
        val underlying = buildMap<String, NetworkDetails> {
            val networks: Array<Network> = connectivity.allNetworks
            networks.forEach { current: Network ->
                val properties: LinkProperties = connectivity.getLinkProperties(current) ?: return@forEach
                val interfaceName = properties.interfaceName ?: return@forEach
                val capabilities = connectivity.getNetworkCapabilities(current)
                // Interface types: 0 Wi-Fi, 1 cellular, 2 Ethernet, 3 other.
                val type = when {
                    capabilities == null -> 3
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                // Unknown capabilities count as unmetered with type 3; a network is metered only
                // when its capabilities lack NOT_METERED.
                val metered = capabilities != null &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val dnsServers = ArrayList<String>().apply {
                    properties.dnsServers.forEach { server -> server.hostAddress?.let { add(it) } }
                }
                put(interfaceName, NetworkDetails(type, metered, dnsServers))
            }
        }

        val interfaces = arrayListOf<LibboxNetworkInterface>()
        // Returns an empty iterator when the JVM reports no interfaces at all.
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            ?: return ListNetworkInterfaceIterator(interfaces)
        Collections.list(networkInterfaces).forEach { networkInterface ->
            val androidInterface = underlying[networkInterface.name]
            interfaces += LibboxNetworkInterface().apply {
                name = networkInterface.name
                index = networkInterface.index
                // Reading the MTU can throw SocketException, in which case 0 is reported.
                mtu = runCatching { networkInterface.mtu }.getOrDefault(0)
                var interfaceFlags = 0
                // If a query throws, the bits set so far are kept. An up, non-loopback interface
                // that supports multicast gets 65 | 0x1000 = 4161.
                runCatching {
                    // IFF_UP | IFF_RUNNING
                    interfaceFlags = if (networkInterface.isUp) 65 else 0
                    // IFF_LOOPBACK
                    if (networkInterface.isLoopback) interfaceFlags = interfaceFlags or 8
                    // IFF_POINTOPOINT
                    if (networkInterface.isPointToPoint) interfaceFlags = interfaceFlags or 0x10
                    // IFF_MULTICAST
                    if (networkInterface.supportsMulticast()) interfaceFlags = interfaceFlags or 0x1000
                }
                flags = interfaceFlags
                // The IPv6 scope suffix is stripped, so fe80::1%wlan0 with prefix 64 becomes
                // fe80::1/64. Empty hosts and prefixes outside 0..32 or 0..128 are dropped.
                addresses = StringListIterator(networkInterface.interfaceAddresses.mapNotNull { address ->
                    val inetAddress = address.address ?: return@mapNotNull null
                    val host = inetAddress.hostAddress?.substringBefore('%') ?: return@mapNotNull null
                    val maximumPrefix = if (inetAddress is Inet4Address) 32 else 128
                    val prefixLength = address.networkPrefixLength.toInt()
                    if (host.isEmpty() || prefixLength !in 0..maximumPrefix) null else "$host/$prefixLength"
                })
                // An interface with no matching Android network is reported as type 3, unmetered,
                // with no DNS servers.
                type = androidInterface?.type ?: 3
                metered = androidInterface?.metered ?: false
                setDNSServer(StringListIterator(androidInterface?.dnsServers ?: emptyList()))
            }
        }
        return ListNetworkInterfaceIterator(interfaces)
    }

    /**
     * This hook and the remaining ones through setSystemProxyEnabled report no Wi-Fi state,
     * certificates, local DNS transport or system proxy, and they ignore cache, notification and
     * proxy requests.
     */
    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun clearDNSCache() = Unit

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) = Unit

    override fun systemCertificates(): StringIterator = StringListIterator(emptyList())

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
        available = false
    }

    override fun setSystemProxyEnabled(enabled: Boolean) = Unit

    override fun writeDebugMessage(message: String) {
        Log.d(TAG, message)
    }

    override fun serviceStop() {
        // stopSelf leads to onDestroy, which tears down and sends code 3.
        stopSelf()
    }

    override fun serviceReload() = Unit

    /**
     * A bundle is built only for a non-null message. With no stored receiver nothing is sent, and
     * errors from send are swallowed.
     */
    fun updateState(code: Int, message: String?) {
        val bundle = message?.let {
            Bundle().apply { putString(EXTRA_MESSAGE, it) }
        }
        runCatching { resultReceiver?.send(code, bundle) }
    }

    private fun prepareLibbox() {
        val options = SetupOptions().apply {
            basePath = filesDir.absolutePath
            val working = filesDir.resolve("singbox")
            // The working directory is created before setup; mkdirs returning false because it
            // already exists is harmless.
            working.mkdirs()
            workingPath = working.absolutePath
            tempPath = cacheDir.absolutePath
            fixAndroidStack = true
        }
        Libbox.setup(options)
    }

    companion object {
        private const val TAG = "VelmetecTunnel"
        private const val CHANNEL_ID = "velmetec-route"
        /**
         * startForeground rejects id 0, so a non-zero id is required.
         */
        private const val STATUS_NOTIFICATION_ID = 4211
        private const val EXTRA_REPLY = "ir.velmetec.tunnel.REPLY"
        private const val EXTRA_CONFIG = "ir.velmetec.tunnel.CONFIG"
        private const val EXTRA_MESSAGE = "ir.velmetec.tunnel.MESSAGE"
        private const val ACTION_STOP = "ir.velmetec.tunnel.STOP_SINGBOX"
        /**
         * Together with code 1 sent on a successful start, these are the status codes the caller
         * receives.
         */
        private const val CODE_ERROR = 2
        private const val CODE_STOPPED = 3

        // Read by the merged start and stop steps; nothing sets them.
        @JvmField var runState = 0
        @JvmField var serviceState = 0

        /**
         * Drains the iterator and returns whether at least one route was added; once consumed, the
         * iterator cannot be read again.
         */
        private fun addRoutes(builder: VpnService.Builder, prefixes: RoutePrefixIterator): Boolean {
            var added = false
            while (prefixes.hasNext()) {
                val prefix = prefixes.next()
                builder.addRoute(prefix.address(), prefix.prefix())
                added = true
            }
            return added
        }
    }
}
