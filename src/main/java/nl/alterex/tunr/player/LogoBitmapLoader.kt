package nl.alterex.tunr.player

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.media3.common.util.BitmapLoader
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceBitmapLoader

import com.google.common.base.Function
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import nl.alterex.tunr.data.LogoLook

/**
 * Wraps the real [BitmapLoader] so every logo is composed square through [LogoLook]
 * before it is handed out. The last loaded artwork URI is remembered, and its result is
 * reused while it is still pending or has succeeded.
 */
@UnstableApi
class LogoBitmapLoader(context: Context) : BitmapLoader {

    private val delegate = DataSourceBitmapLoader(context.applicationContext)
    private var lastUri: Uri? = null
    private var lastFuture: ListenableFuture<Bitmap>? = null

    override fun supportsMimeType(mimeType: String): Boolean =
        delegate.supportsMimeType(mimeType)

    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> =
        square(delegate.decodeBitmap(data), key = null)

    /**
     * Synchronized because lastUri and lastFuture are read and replaced together; without it two
     * callers could cache mismatched pairs.
     */
    @Synchronized
    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        // Reuse only for the same URI, and only while pending or after success; a failed future is
        // dropped so the next request retries the load.
        lastFuture?.let { cached ->
            if (uri == lastUri && (!cached.isDone || runCatching { cached.get() }.isSuccess)) {
                return cached
            }
        }
        // The URI string is passed as the key so LogoLook can tie the composed look to this
        // source; raw bytes from decodeBitmap have no key and are analyzed instead.
        val loaded = square(delegate.loadBitmap(uri), key = uri.toString())
        lastUri = uri
        lastFuture = loaded
        return loaded
    }

    /**
     * Runs on the direct executor, so composing happens on whichever thread completes the
     * delegate's future.
     */
    private fun square(future: ListenableFuture<Bitmap>, key: String?): ListenableFuture<Bitmap> =
        Futures.transform(
            future,
            Function { source ->
                if (source == null) return@Function null
                // Falls back to the unmodified bitmap if composing fails.
                runCatching {
                    val look = if (key != null) LogoLook.of(key, source) else LogoLook.analyze(source)
                    look.compose(source, SIDE)
                }.getOrDefault(source)
            },
            MoreExecutors.directExecutor(),
        )

    companion object {
        // Edge length in pixels of every composed square logo, 512 by 512.
        const val SIDE = 512
    }
}
