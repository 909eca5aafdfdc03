/*
 * Gathers several unrelated callback roles into one class: it chooses MediaCodec adapters,
 * compares module versions, builds response results, maps task outcomes and returns a flag value
 * picked by kind. Only getFlagValue depends on kind; the other methods behave the same for every
 * instance. The companion adds a shared instance slot and a helper that turns a collection into
 * marshalled Parcel bytes.
 */
package app.sync

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.util.Base64
import app.bundle.BundleMapper
import app.checker.CheckResult
import app.checker.Checker
import app.checker.Provider
import app.collect.BundleCollection
import app.error.ServiceException
import app.listener.Listener
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.SynchronousMediaCodecAdapter
import app.module.Module
import app.module.Provider as ModuleProvider
import app.response.ResponseBody
import app.response.ResponseCode
import app.response.ResponseResult
import app.response.ResultCallback
import app.result.Result
import com.google.android.gms.internal.firebase_auth_api.zzae
import com.google.android.gms.internal.measurement.zznp
import com.google.android.gms.internal.measurement.zznv
import com.google.android.gms.internal.measurement.zzos
import com.google.android.gms.internal.measurement.zzpf
import com.google.android.gms.internal.measurement.zzpl
import com.google.android.gms.internal.measurement.zzpr
import com.google.android.gms.internal.measurement.zzpx
import com.google.android.gms.internal.measurement.zzqi
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable

class ProviderAdapter(
    @JvmField val kind: Int
) : MediaCodecAdapter.Factory, Checker,
    ResultCallback, Continuation<Any?, Any?>, Listener,
    ModuleProvider, Module {

    /**
     * Always answers null, whatever key and value are given.
     */
    override fun lookupValue(key: String, value: String): String? {
        return null
    }

    @Throws(IOException::class)
    fun serializeList(list: List<*>): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
        objectOutputStream.writeObject(list)
        objectOutputStream.flush()
        // Java serialization needs the list and every element to be serializable, otherwise
        // writeObject throws an IOException subclass; the bytes are then Base64 encoded with flag
        // 0, the default mode.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0)
    }

    override fun createDefaultResult(): Result {
        return ResponseResult(
            ResponseCode.DEFAULT,
            null
        )
    }

    override fun createResult(
        status: ResponseCode,
        body: ResponseBody?
    ): Result {
        return ResponseResult(status, body)
    }

    override fun onMessage(code: Int, serializable: Serializable) {

    }

    override fun onReset() {

    }

    override fun checkAvailability(
        context: Context,
        moduleId: String,
        provider: Provider
    ): CheckResult {
        val result = CheckResult()
        val localVersion = provider.getLocalVersion(context, moduleId)
        result.localVersion = localVersion
        val remoteVersion = provider.getRemoteVersion(context, moduleId, true)
        result.remoteVersion = remoteVersion
        // Selection is 0 only when both versions are 0, -1 when the local version is at least the
        // remote one, and 1 otherwise; for example, local 3 and remote 5 give 1, while 5 and 5
        // give -1.
        result.selection = if (localVersion == 0 && remoteVersion == 0) 0 else if (localVersion >= remoteVersion) -1 else 1
        return result
    }

    @Throws(IOException::class)
    override fun createAdapter(config: MediaCodecAdapter.Configuration): MediaCodecAdapter {
        // The second test implies the first, so an asynchronous adapter is created only on API
        // level 31 or higher, and older devices get a synchronous one.
        return if (Util.SDK_INT >= 23 && Util.SDK_INT >= 31) {
            val trackType = MimeTypes.getTrackType(config.format.sampleMimeType)
            Log.i("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + Util.getTrackTypeString(trackType))
            AsynchronousMediaCodecAdapter.Factory(trackType).createAdapter(config)
        } else {
            SynchronousMediaCodecAdapter.Factory().createAdapter(config)
        }
    }

    override fun then(task: Task<Any?>): Any? {
        return if (task.isSuccessful) {
            // Success maps to a completed task whose result is null, so the original task's value
            // is dropped.
            Tasks.forResult(null)
        } else {
            val exception = task.exception
            // A failed task without an exception yields an empty message, so a ServiceException is
            // still produced.
            val string = if (exception == null) "" else exception.message
            Tasks.forException(ServiceException("INTERNAL_ERROR", zzae.zzb(string)))
        }
    }


    /**
     * Returns the flag value selected by [kind].
     */
    override fun getFlagValue(): Any? {
        // Kinds 15 to 28 each pick one call, any other kind falls to the else call, and kinds 24
        // and 28 are converted to Int before being returned.
        return when (kind) {
            15 -> zzqi.zza()
            16 -> zzpr.zzb()
            17 -> zznp.zza()
            18 -> zzpx.zzd()
            19 -> zzpf.zzi()
            20 -> zzpf.zzj()
            21 -> zzpf.zzf()
            22 -> zzpl.zza()
            23 -> zzos.zza()
            24 -> zznv.zzat().toInt()
            25 -> zzpf.zzh()
            26 -> zznv.zzb()
            27 -> zznv.zzaa()
            28 -> zznv.zzab().toInt()
            else -> zznv.zzt()
        }
    }

    companion object {
        @JvmField
        var instance: ProviderAdapter? = null

        @JvmStatic
        fun marshallBundle(value: Long, items: BundleCollection): ByteArray {
            val mapper = BundleMapper(1)
            val list = ArrayList<Bundle>(items.size)
            for (item in items) {
                // Every item is converted by the mapper and cast to Bundle, so the mapper must
                // produce a Bundle for each item.
                val itemBundle = mapper.apply(item) as Bundle
                list.add(itemBundle)
            }
            val bundle = Bundle()
            // The items go under key "c" and the value under "d", so whatever reads these bytes
            // must use the same keys.
            bundle.putParcelableArrayList("c", list)
            bundle.putLong("d", value)

            val parcel = Parcel.obtain()
            parcel.writeBundle(bundle)
            val bytes = parcel.marshall()
            // marshall has already copied the data into the byte array, so the parcel can be
            // recycled before returning.
            parcel.recycle()
            return bytes
        }
    }
}
