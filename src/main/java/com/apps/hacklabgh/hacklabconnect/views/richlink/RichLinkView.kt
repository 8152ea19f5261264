package com.apps.hacklabgh.hacklabconnect.views.richlink

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

/**
 * A link preview: the page's image, its title and the link. setLink loads a page and reads its
 * preview; setView shows a preview that is already known, such as one cached in the database.
 */
class RichLinkView : LinearLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Loads the page behind url (over http when it has no scheme) and reads og:image, og:title
     * (else the <title> tag) and og:description (else the description tag). It may be called from
     * any thread: Fuel calls back on the main thread, with onSuccess(true, meta) or onError(e).
     * With showPreview the view shows the preview itself before onSuccess.
     */
    fun setLink(url: String, showPreview: Boolean, listener: ViewListener) {
        val address = if (url.contains("://")) url else "http://$url"
        address.httpGet().responseString { _, _, result ->
            when (result) {
                is Result.Failure -> listener.onError(result.error)
                is Result.Success -> {
                    val html = result.value
                    val title = TITLE.find(html)?.groupValues?.get(1)?.trim().orEmpty()
                    val meta = MetaData(url, tag(html, "og:image"), tag(html, "og:title").ifEmpty { title },
                        tag(html, "og:description").ifEmpty { tag(html, "description") },
                        tag(html, "og:site_name"), tag(html, "og:type"), "")
                    if (showPreview) setView(meta)
                    listener.onSuccess(true, meta)
                }
            }
        }
    }

    /**
     * Shows the preview and makes the view visible; the title falls back to the description. A
     * null preview leaves the view as it is.
     */
    fun setView(meta: MetaData?) {
        if (meta == null) return
        if (childCount == 0) LayoutInflater.from(context).inflate(R.layout.rich_link_view, this, true)
        findViewById<ImageView>(R.id.link_preview_image)?.displayImage(meta.imageurl, 2)
        findViewById<TextView>(R.id.link_preview_title)?.text = meta.title.ifEmpty { meta.description }
        findViewById<TextView>(R.id.link_preview_url)?.text = meta.url
        visible()
    }

    private fun tag(html: String, name: String): String =
        Regex("<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.trim().orEmpty()

    companion object {
        private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }
}
