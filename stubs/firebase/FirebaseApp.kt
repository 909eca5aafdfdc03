// Stand-in for Firebase's FirebaseOptions and FirebaseApp.initializeApp, named app.firebase.* by the merged fragment
// app.task.DispatchTask. An app is its name and options.
package app.firebase

import android.content.Context

class AppOptions(
    val applicationId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val gaTrackingId: String?,
    val gcmSenderId: String?,
    val storageBucket: String?,
    val projectId: String?
)

class AppInstance(val name: String, val options: AppOptions) {
    companion object {
        /**
         * Nothing is registered here, while FirebaseApp.initializeApp throws on a duplicate name.
         */
        @JvmStatic
        fun initialize(options: AppOptions, context: Context, name: String) = AppInstance(name, options)
    }
}
