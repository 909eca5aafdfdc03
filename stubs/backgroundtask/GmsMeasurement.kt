// Stand-in for the play-services-measurement EES types (zzad event, zzb engine, zzc error,
// zzdq result listener, zzfz.zzd config) used only by kinds 4 and 9 of the merged runnable app.tasks.BackgroundTask.
package com.google.android.gms.internal.measurement

class zzad(val name: String, val timestamp: Long, val params: Map<String, Any?>) {
    fun zzb(): String = name
}

class zzc(message: String?) : Exception(message)

fun interface zzdq {
    fun zza(value: String?)
}

class zzfz {
    class zzd(private val version: Int) {
        fun zza() = version
    }
}

class zzb {
    class Result(val edited: Any?, val created: List<zzad>) {
        fun zzb(): Any? = edited
        fun zzc(): List<zzad> = created
    }

    private var current: zzad? = null
    private var result = Result(null, emptyList())

    fun zza(event: zzad): Boolean {
        current = event
        result = Result(null, emptyList())
        return true
    }

    fun zza() = result
    fun zzb() = result.created.isNotEmpty()
    fun zzc() = result.edited != null
}
