package se.braveto.identityserver.haapi.android.ui.widget.internal.adapters

import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.ui.widget.components.ViewLoadable
import se.braveto.identityserver.haapi.android.ui.widget.internal.LinkViewHolder
import se.braveto.identityserver.haapi.android.ui.widget.internal.UIWidgetFollowUpTag
import se.braveto.identityserver.haapi.android.ui.widget.internal.toBitmap
import se.braveto.identityserver.haapi.android.ui.widget.models.LinkItemModel

internal class LinksAdapter(
    val densityDpi: Int,
    private val clickHandler: (LinkItemModel, WeakReference<ViewLoadable>) -> Unit,
    private val downloader: (URL, LinkViewHolder) -> Unit,
    private val configureImageView: ((ImageView) -> Unit)? = null,
) : ListAdapter<LinkItemModel, LinkViewHolder>(LinkItemDiffCallback) {

    // Coroutine scope for data-URL image decoding; cancelled when adapter is detached.
    private val decoderScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Token regenerated whenever submitList receives a list with different contents.
    // In-flight decodes captured in an older generation are discarded on completion,
    // preventing a stale bitmap from the previous list from being applied to a
    // different item after the list is replaced.
    @Volatile
    private var renderToken = UUID.randomUUID()

    override fun submitList(list: List<LinkItemModel>?) {
        // Advance the generation only when the contents actually change, so that
        // submitting a list with identical contents doesn't unnecessarily
        // invalidate in-flight decodes.
        if (!listsHaveEqualContents(currentList, list)) {
            renderToken = UUID.randomUUID()
        }
        super.submitList(list)
    }

    // Signature constrained by the framework
    @Suppress("MaxLineLength")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder = LinkViewHolder.from(parent)

    // Signature constrained by the framework
    @Suppress("MaxLineLength")
    override fun onBindViewHolder(holder: LinkViewHolder, position: Int, payloads: MutableList<Any>) {
        // Compared by identity because the sentinel object is the only payload this adapter
        // handles.
        val hasImageOnlyUpdate = payloads.any { it === LinkItemDiffCallback.ImageOnlyUpdate }
        if (hasImageOnlyUpdate) {
            // Only the image has changed; update the image view without touching
            // the text label to avoid unnecessary layout work.
            bindImage(getItem(position), holder)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        val item = getItem(position)
        bindImage(item, holder)

        // The label is bound in every full bind, whether or not the row carries an image.
        holder.bind(item.text) { clickHandler(item, it) }
    }

    /**
     * A PNG href that URLUtil accepts is downloaded; anything else is treated as inline image data
     * and decoded.
     */
    private fun bindImage(item: LinkItemModel, holder: LinkViewHolder) {
        if (item.type == LinkItemMimeType.PNG) {
            if (URLUtil.isValidUrl(item.href)) {
                downloader(URL(item.href), holder)
            } else {
                decodeDataImageAsync(item.href, holder)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels only the children so the scope stays usable if the adapter is attached again.
        decoderScope.coroutineContext.cancelChildren()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun decodeDataImageAsync(href: String, holder: LinkViewHolder) {
        // Read on the main thread before launching, so the later comparison detects any list
        // replacement made meanwhile.
        val capturedToken = renderToken
        // Capture the holder's adapter position before the coroutine so that we
        // can verify it hasn't changed after the background work completes.
        // RecyclerView reuses ViewHolder objects across items, so holder identity
        // alone is not sufficient to detect that the holder now represents a
        // different data item.
        val capturedPosition = holder.bindingAdapterPosition
        decoderScope.launch {
            val bitmap = try {
                // Decoding runs off the main thread; the result is applied back on the main
                // dispatcher.
                withContext(Dispatchers.Default) { href.toBitmap(densityDpi) }
            } catch (e: Throwable) {
                HaapiLogger.warning(
                    LinksAdapter::class.java, UIWidgetFollowUpTag.HAAPI_UI_COMPONENT,
                    "Failed to decode QR data URL: %s", e::class.java.simpleName
                )
                null
            }
            // Discard the result if the list has been replaced since decoding began,
            // or if the holder has been recycled to represent a different item.
            if (renderToken != capturedToken) return@launch
            // A holder recycled or moved to another position since launch must not receive this
            // bitmap.
            if (holder.bindingAdapterPosition != capturedPosition) return@launch
            bitmap?.let {
                holder.setImageBitmap(it)
                configureImageView?.invoke(holder.imageView)
            }
        }
    }

    /**
     * Equal only when both lists have the same size and each pair at the same index matches in
     * identity and contents; a null list equals only an empty one.
     */
    private fun listsHaveEqualContents(old: List<LinkItemModel>, new: List<LinkItemModel>?): Boolean {
        if (new == null) return old.isEmpty()
        if (old.size != new.size) return false
        return old.indices.all { i ->
            LinkItemDiffCallback.areItemsTheSame(old[i], new[i]) &&
                    LinkItemDiffCallback.areContentsTheSame(old[i], new[i])
        }
    }
}
