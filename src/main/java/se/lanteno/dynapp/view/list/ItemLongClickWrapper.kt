/*
 * Adapts a View long click to OnItemLongClickListener, returning the listener's result as whether
 * the click was consumed.
 */
package se.lanteno.dynapp.view.list

import android.view.View

internal class ItemLongClickWrapper(
    private val listener: CellViewHolder.OnItemLongClickListener,
    private val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        return listener.onItemLongClick(position)
    }
}
