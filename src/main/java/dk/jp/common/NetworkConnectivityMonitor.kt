/*
 * Tracks whether a default network is available by registering one ConnectivityCallback that sets
 * a shared flag in onAvailable and onLost. isConnected reads that flag. All state is in the
 * companion object, so every instance shares one flag and one callback. isConnected reports false
 * until registerCallback has run and a network has been reported. unregisterCallback resets the
 * registration flag so that a later registerCallback works again.
 */
package dk.jp.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics

import flags.MutableFlagFactory

class NetworkConnectivityMonitor {
    companion object {
        val instance = NetworkConnectivityMonitor()

        // Current connectivity as reported by the network callback
        private val isConnectedState = MutableFlagFactory.create(false)
        // True while no network callback is registered
        val callbackUnregisteredState = MutableFlagFactory.create(true)
        /**
         * The same callback object is passed to register and unregister, because
         * unregisterNetworkCallback must receive the object that was registered.
         */
        val callback = ConnectivityCallback()
    }

    private fun getConnectivityManager(context: Context): ConnectivityManager {
        return context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun isConnected(): Boolean {
        return isConnectedState.get()
    }

    @SuppressLint("NewApi")
    fun registerCallback(applicationContext: Context) {
        // Only the call that moves the flag from true to false registers, so repeated calls do not
        // register the callback twice.
        if (callbackUnregisteredState.compareAndSet(true, false)) {
            try {
                getConnectivityManager(applicationContext).registerDefaultNetworkCallback(callback)
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, "NetworkConnectivityMonitor", e.fillInStackTrace())
                // When registration fails, connectivity is assumed to be available. The
                // registration flag stays false, so later calls do not retry.
                isConnectedState.set(true)
            }
        }
    }

    fun unregisterCallback(applicationContext: Context) {
        try {
            getConnectivityManager(applicationContext).unregisterNetworkCallback(callback)
            // The flag is reset only after unregister succeeds. If unregister throws, the flag
            // stays false and registerCallback keeps skipping.
            callbackUnregisteredState.set(true)
        } catch (e: Exception) {
            JPLog.logCrash(Firebase.crashlytics, "NetworkConnectivityMonitor", e.fillInStackTrace())
        }
    }

    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isConnectedState.set(true)
        }

        override fun onLost(network: Network) {
            isConnectedState.set(false)
        }
    }
}
