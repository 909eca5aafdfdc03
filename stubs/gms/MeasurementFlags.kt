// Stand-in for Google Analytics measurement flag sources (zz*), read by the merged fragment
// app.sync.ProviderAdapter's getFlagValue. Each flag keeps its off value.
package com.google.android.gms.internal.measurement

object zzqi { fun zza() = false }
object zzpr { fun zzb() = false }
object zznp { fun zza() = false }
object zzpx { fun zzd() = false }
object zzpf {
    fun zzf() = false
    fun zzh() = false
    fun zzi() = false
    fun zzj() = false
}
object zzpl { fun zza() = false }
object zzos { fun zza() = false }
object zznv {
    fun zzaa() = 0L
    fun zzab() = 0L
    fun zzat() = 0L
    fun zzb() = 0L
    fun zzt() = 0L
}
