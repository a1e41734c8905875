/*
 * Maps a list index to the content type computed for the item there.
 */
package com.example.aichat.ui.chat

internal class ItemContentTypeLambda(private val contentType: Function1<Any, Any?>, private val items: List<Any>) : Function1<Int, Any?> {
public override operator fun invoke(index: Int): Any? {
    return contentType(items.get(index))
}
}
