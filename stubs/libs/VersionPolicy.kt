// Stand-in for Play services Dynamite's VersionPolicy types (the policy, its version source and selection result),
// named app.checker.* by the merged fragment app.sync.ProviderAdapter.
package app.checker

import android.content.Context

interface Provider {
    fun getLocalVersion(context: Context, moduleId: String): Int
    fun getRemoteVersion(context: Context, moduleId: String, forceStaging: Boolean): Int
}

class CheckResult {
    var localVersion = 0
    var remoteVersion = 0
    var selection = 0
}

interface Checker {
    fun checkAvailability(context: Context, moduleId: String, provider: Provider): CheckResult
}
