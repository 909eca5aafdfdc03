// Stand-in for a firebase-auth status helper (zzae.zzb: a message to a status), used by the merged
// fragment app.sync.ProviderAdapter.
package com.google.android.gms.internal.firebase_auth_api

object zzae {
    fun zzb(message: String?): String? = message
}
