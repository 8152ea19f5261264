package com.apps.hacklabgh.hacklabconnect.views.richlink

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.visible
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

import java.net.MalformedURLException
import java.net.URL

/**
 * A link preview: the page's image, its title and the link. setLink loads a page and reads its
 * preview; setView shows a preview that is already known, such as one cached in the database.
 * The preview layout is only inflated the first time something is shown.
 */
class RichLinkView : LinearLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        orientation = VERTICAL
    }

    private var isInflated = false

    /**
     * Fetches the page behind url and reads its preview: og:title, og:description and og:image,
     * falling back to the <title> tag, the description meta tag and the Twitter card tags. A link
     * without a scheme is fetched over http. The returned MetaData has url set to the link as
     * given.
     *
     * This may be called from any thread: the request runs on Fuel's own threads and the listener
     * is called on the main thread, with onSuccess(true, meta) or onError(e) when the page can't be
     * loaded or read. With showPreview the view also shows the preview itself before onSuccess.
     */
    fun setLink(url: String, showPreview: Boolean, listener: ViewListener) {
        val link = url.trim()
        val address = if (link.startsWith("http://", true) || link.startsWith("https://", true)) link
        else "http://$link"

        address.httpGet()
            .header("User-Agent", USER_AGENT)
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> listener.onError(result.error)
                    is Result.Success -> {
                        val meta = try {
                            readMetaData(result.value, url, address)
                        } catch (e: Exception) {
                            listener.onError(e)
                            return@responseString
                        }
                        if (showPreview)
                            setView(meta)
                        listener.onSuccess(true, meta)
                    }
                }
            }
    }

    /**
     * Shows the preview and makes the view visible. The title falls back to the description, and
     * the image and title are hidden when the preview has neither. A null preview leaves the view
     * as it is. Must be called on the main thread.
     */
    fun setView(meta: MetaData?) {
        if (meta == null)
            return

        if (!isInflated) {
            LayoutInflater.from(context).inflate(R.layout.rich_link_view, this, true)
            isInflated = true
        }

        val image = findViewById<ImageView>(R.id.link_preview_image)
        val title = findViewById<TextView>(R.id.link_preview_title)
        val link = findViewById<TextView>(R.id.link_preview_url)

        if (meta.imageurl.isBlank()) {
            image?.gone()
        } else {
            image?.visible()
            image?.displayImage(meta.imageurl, 2)
        }

        val titleText = meta.title.ifBlank { meta.description }
        if (titleText.isBlank()) {
            title?.gone()
        } else {
            title?.visible()
            title?.text = titleText
        }

        link?.text = meta.url

        visible()
    }

    /**
     * Reads the preview from the page's head only (or its first MAX_SCAN characters when the head
     * does not end early), which keeps the work on the main thread small for big pages.
     */
    private fun readMetaData(html: String, link: String, pageUrl: String): MetaData {
        val headEnd = html.indexOf("</head>", ignoreCase = true)
        val head = if (headEnd in 0..MAX_SCAN) html.substring(0, headEnd) else html.take(MAX_SCAN)

        // property (Open Graph) or name (plain and Twitter tags) -> content; the first one wins
        val tags = HashMap<String, String>()
        META_TAG.findAll(head).forEach { tag ->
            val attributes = attributesOf(tag.value)
            val key = attributes["property"] ?: attributes["name"] ?: attributes["itemprop"]
            val content = attributes["content"]
            if (key != null && !content.isNullOrBlank() && !tags.containsKey(key.lowercase()))
                tags[key.lowercase()] = decode(content)
        }

        val pageTitle = TITLE_TAG.find(head)?.groupValues?.get(1)?.let { decode(it) } ?: ""

        val favicon = LINK_TAG.findAll(head)
            .map { attributesOf(it.value) }
            .firstOrNull { it["rel"]?.contains("icon", true) == true && !it["href"].isNullOrBlank() }
            ?.get("href") ?: ""

        return MetaData(
            link,
            resolve(pageUrl, tags["og:image"] ?: tags["og:image:url"] ?: tags["twitter:image"] ?: ""),
            tags["og:title"] ?: tags["twitter:title"] ?: pageTitle,
            tags["og:description"] ?: tags["description"] ?: tags["twitter:description"] ?: "",
            tags["og:site_name"] ?: "",
            tags["og:type"] ?: "",
            resolve(pageUrl, favicon)
        )
    }

    /**
     * The attributes of one tag, names in lower case, values unquoted but not yet decoded.
     */
    private fun attributesOf(tag: String): Map<String, String> {
        val attributes = HashMap<String, String>()
        ATTRIBUTE.findAll(tag).forEach {
            val (name, doubleQuoted, singleQuoted, bare) = it.destructured
            attributes[name.lowercase()] = doubleQuoted.ifEmpty { singleQuoted.ifEmpty { bare } }
        }
        return attributes
    }

    /**
     * Turns entities such as &amp; into text and collapses runs of whitespace.
     */
    private fun decode(text: String): String =
        HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            .replace(WHITESPACE, " ")
            .trim()

    /**
     * Makes a relative address, such as "/logo.png" or "//cdn.example/logo.png", absolute against
     * the page's address. An empty address stays empty.
     */
    private fun resolve(pageUrl: String, address: String): String {
        if (address.isBlank())
            return ""
        return try {
            URL(URL(pageUrl), address).toString()
        } catch (e: MalformedURLException) {
            address
        }
    }

    companion object {
        private const val MAX_SCAN = 200_000

        // Some sites leave their meta tags out for clients they don't know.
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

        private val META_TAG = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
        private val LINK_TAG = Regex("<link\\s[^>]*>", RegexOption.IGNORE_CASE)
        private val TITLE_TAG = Regex("<title[^>]*>(.*?)</title>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val ATTRIBUTE = Regex("([a-zA-Z_:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
        private val WHITESPACE = Regex("\\s+")
    }
}
