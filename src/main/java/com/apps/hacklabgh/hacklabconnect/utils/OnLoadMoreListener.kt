/*
 * Declares a no-argument, no-result callback that implementers run to load more.
 */
package com.apps.hacklabgh.hacklabconnect.utils

interface OnLoadMoreListener {
    fun onLoadMore()
}
