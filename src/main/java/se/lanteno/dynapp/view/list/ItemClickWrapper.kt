/*
 * Adapts a View click to OnItemClickListener, passing the row position fixed when the wrapper is
 * created.
 */
package se.lanteno.dynapp.view.list

import android.view.View

internal class ItemClickWrapper(
    private val listener: CellViewHolder.OnItemClickListener,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        listener.onItemClick(position)
    }
}
