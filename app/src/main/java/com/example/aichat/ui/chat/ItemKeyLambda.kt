/*
 * Maps a list index to the key computed for the item there.
 */
package com.example.aichat.ui.chat

internal class ItemKeyLambda(private val key: Function1<Any, Any>, private val items: List<Any>) : Function1<Int, Any> {
public override operator fun invoke(index: Int): Any {
    return key(items.get(index))
}
}
