package com.apps.hacklabgh.hacklabconnect.views.richlink;

/**
 * Told how a RichLinkView.setLink request ended, on the main thread.
 *
 * This is a Java interface on purpose: Kotlin callers may then override onSuccess with either
 * MetaData or MetaData? as the parameter type. The MetaData passed is never null.
 */
public interface ViewListener {
    /**
     * status is passed through as given, and metaData is never null here.
     */
    void onSuccess(boolean status, MetaData metaData);

    /**
     * Called instead of onSuccess when the request fails, also on the main thread.
     */
    void onError(Exception e);
}
