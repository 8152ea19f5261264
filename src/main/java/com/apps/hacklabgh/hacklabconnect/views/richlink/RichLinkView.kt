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

import org.jsoup.Jsoup

/**
 * A link preview: a card (rich_link_card) with the page's image, title and link, inflated when the
 * view is created and shown once a preview is set. setLink loads a page and reads its preview;
 * setView shows a preview that is already known, such as one cached in the database.
 */
class RichLinkView : LinearLayout {

    /**
     * Used when the view is created in code.
     */
    constructor(context: Context) : super(context)

    /**
     * Used when the view is inflated from a layout.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // Runs after either constructor, so both get the card; attachToRoot true makes it a child
        // of this view.
        LayoutInflater.from(context).inflate(R.layout.rich_link_view, this, true)
    }

    /**
     * Loads the page behind url (over http when it has no scheme) and reads its og:image (made
     * absolute against the page's address), og:title (else its title) and og:description (else its
     * description). It may be called from any thread: Fuel calls back on the main thread, with
     * onSuccess(true, meta) or onError(e). With show the view shows the preview itself first.
     */
    fun setLink(url: String, show: Boolean, listener: ViewListener) {
        val address = if (url.contains("://")) url else "http://$url"
        address.httpGet().responseString { _, _, result ->
            when (result) {
                is Result.Failure -> listener.onError(result.error)
                is Result.Success -> {
                    // The page's address is passed as base URI so "abs:content" can turn a
                    // relative og:image path into a full one.
                    val page = Jsoup.parse(result.value, address)
                    fun meta(key: String, attribute: String = "content") =
                        page.select("meta[property=$key], meta[name=$key]").attr(attribute)
                    // The preview keeps url as the caller gave it, not the address with http
                    // added; favicon is always empty here.
                    val metaData = MetaData(url, meta("og:image", "abs:content"), meta("og:title").ifEmpty { page.title() },
                        meta("og:description").ifEmpty { meta("description") }, meta("og:site_name"),
                        meta("og:type"), "")
                    if (show) setView(metaData)
                    // The first argument is always true on this path.
                    listener.onSuccess(true, metaData)
                }
            }
        }
    }

    /**
     * Shows the preview card and makes the view visible; the title falls back to the description.
     * A null preview leaves the view as it is.
     */
    fun setView(meta: MetaData?) {
        if (meta == null) return
        findViewById<ImageView>(R.id.rich_link_image)?.displayImage(meta.imageurl, 2)
        findViewById<TextView>(R.id.rich_link_title)?.text = meta.title.ifEmpty { meta.description }
        findViewById<TextView>(R.id.rich_link_url)?.text = meta.url
        // Both the card and the view are made visible, since either may start hidden.
        findViewById<LinearLayout>(R.id.rich_link_card)?.visible()
        visible()
    }
}
