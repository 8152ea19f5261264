package com.apps.hacklabgh.hacklabconnect.views.richlink

/**
 * What a link preview shows, read from a page's meta tags. Every field is a plain string, empty
 * when the page does not give it; url is the link the preview was made for.
 */
class MetaData(
    var url: String,
    var imageurl: String,
    var title: String,
    var description: String,
    var sitename: String,
    var mediatype: String,
    var favicon: String
)
