/*
 * Resolves a server configuration for a region and reports server failures. The public load sets
 * the shared VnnClient.loading flag and first looks the region up in the Room cache off the main
 * thread. On a miss, the private load asks FirebaseTransportService for a server. If that request
 * fails, it tries readTransient, then a built-in default or free server. Each successful path
 * passes the configuration to the caller's lambda and then tells the listener. sendConnectionIssue
 * deletes the cached entry for the stored region and reports a failure.
 */
package io.velvitor.vnn

import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.persistence.room.dao.CachedServerDao
import io.velvitor.persistence.room.entity.CachedServer
import io.velvitor.transport.FirebaseHelper
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.ConnectionResult
import io.velvitor.transport.entity.Server
import io.velvitor.vnn.client.ClientConfigurationLoader
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClientConfiguration
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import java.util.logging.Logger

class ConfigurationManager(
        val context: Context,
        val callback: IConfigurationListener
) : ClientConfigurationLoader {

    val log: Logger = Logger.getLogger(ConfigurationManager::class.java.name)

    init {
        log.info("Device: [" +
                Build.MANUFACTURER + "/" +
                Build.BRAND + "/" +
                Build.MODEL + "/" +
                Build.DEVICE + "/" +
                Build.VERSION.RELEASE +
                "]"
        )
    }

    override fun load(regionId: String, configuration: (conf: VnnClientConfiguration?) -> Unit ) {
        // Set before the lookup, because the remote callbacks in the private load act only while
        // this flag is still true.
        VnnClient.loading.value = true
        val vnnServerDao: CachedServerDao = VnnSettingsDatabaseHolder.getCacheDatabase(context).cachedServerDao()

        doAsync {
            val server: CachedServer? = vnnServerDao.read(regionId)
            // This block runs once the cache read returns, so the caller's lambda always receives
            // a configuration built from the cached row or from the remote path.
            onComplete {
                if (server != null) {
                    configuration(VnnClientConfiguration(server.host, server.port, server.region))
                    callback.onCurrentServerChanged(regionId)
                } else {
                    // Cache miss: the three-argument overload performs the remote request and its
                    // fallbacks.
                    load(regionId, vnnServerDao, configuration)
                }
            }
        }
    }

    private fun load(
            regionId: String,
            vnnServerDao: CachedServerDao,
            configuration: (configuration: VnnClientConfiguration) -> Unit) {

        val countryCode = getCurrentCountryCode(context)
        val clientId = FirebaseHelper.appUidObservable.value
        // A missing Firebase app uid is sent as the literal client id "anonymouse".
        FirebaseTransportService.requestServer(context, countryCode, regionId, clientId
                        ?: "anonymouse", object : TransportService.DataCallbackAsync<Server> {

            override fun onError(message: String) {
                if (VnnClient.loading.value == true) {
                    doAsync {
                        // The request failed, so the cache is consulted again through
                        // readTransient before any built-in server is used.
                        val server: CachedServer? = vnnServerDao.readTransient(regionId)
                        onComplete {
                            // Use the last cached server, otherwise fall back to a built-in one
                            if (server != null) {
                                applyConf(VnnClientConfiguration(server.host, server.port, server.region))
                            } else if (regionId != "FREE") {
                                applyConf(defServer)
                            } else {
                                applyConf(freeServer)
                            }
                        }
                    }
                }
            }

            override fun onDataReceived(result: Server) {
                if (VnnClient.loading.value == true) {
                    // The host and port fall back to the free server's values, but the region
                    // stays the requested regionId.
                    val conf = makeConfiguration(result?.address ?: freeServer.host, result?.port
                            ?: freeServer.port, regionId)
                    println("l>>>>>>>>>>>>> $conf")
                    // The insert runs in the background while the configuration is applied at
                    // once, so later loads for this region hit the cache.
                    doAsync { vnnServerDao.insert(CachedServer(conf.region, conf.host, conf.port)) }
                    applyConf(conf)
                }
            }

            private fun applyConf(conf: VnnClientConfiguration) {
                configuration(conf)
                // The listener receives conf.region, which differs from the requested region when
                // defServer is applied for another region.
                callback.onCurrentServerChanged(conf.region)
            }
        })
    }

    override fun sendConnectionIssue(message: String, code: Int) {
        val vnnServerDao: CachedServerDao = VnnSettingsDatabaseHolder.getCacheDatabase(context).cachedServerDao()
        // If the preference is absent, no cache entry is removed, but the failure report below is
        // still sent.
        val region = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("VNN_REGION_FOR_LOAD", null)
        if (region != null) {
            doAsync {
                val server: CachedServer? = vnnServerDao.read(region)
                // Deleting the row makes the next load for this region go to the remote request
                // instead of the cache.
                if (server != null) { vnnServerDao.delete(server) }
            }
        }
        FirebaseTransportService.sendConnectionResult(
                context,
                ConnectionResult().apply {
                    this.message = message
                    this.code = code
                    this.address = "host"
                    // This field carries the device's country code, not the server region.
                    this.region = getCurrentCountryCode(context)
                    this.result = ConnectionResult.Result.FAIL
                    this.clientId = FirebaseHelper.appUidObservable.value
                },
                object : TransportService.DataCallbackAsync<String> {
                    override fun onDataReceived(result: String) {
                        println("result = $result")
                    }

                    override fun onError(message: String) {
                        println("error = $message")
                    }
                })
    }

    companion object {

        const val DEF_REGION = "DEU"
        const val FREE_REGION = "FREE"

        val defServer by lazy { makeConfiguration("203.0.113.44", 443, DEF_REGION) }
        val freeServer by lazy { makeConfiguration("203.0.113.144", 443, FREE_REGION) }

        fun makeConfiguration(address: String, port: Int, region: String): VnnClientConfiguration {
            return VnnClientConfiguration(address, port, region)
        }

        /**
         * Returns the three-letter ISO country code of the primary locale, for example "DEU" for a
         * German locale. From API N it uses the first entry of the locale list; on older versions
         * it uses the deprecated single locale.
         */
        fun getCurrentCountryCode(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.resources.configuration.locales[0].isO3Country

            } else {
                @Suppress("DEPRECATION")
                return context.resources.configuration.locale.isO3Country
            }
        }
    }

    /**
     * Implemented by the owner to learn which region's server was applied after each successful
     * load.
     */
    interface IConfigurationListener {
        fun onCurrentServerChanged(regionId: String)
    }
}
