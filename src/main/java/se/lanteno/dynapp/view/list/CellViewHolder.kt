/*
 * RecyclerView holder for a list row whose itemView is a FrameLayout. setContentView puts the
 * row's content at index 0, and addIconView can add a 48dp icon at index 1 in the top-right
 * corner. bind applies an alternating background unless locked, sets the row height, sets up the
 * expand toggle only when the icon exists, and binds fields into the content view. setContentView
 * must come before bind and setBadgeVisible, since both content and badge come from it. Click
 * listeners read adapterPosition when the click happens.
 */
package se.lanteno.dynapp.view.list

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import se.lanteno.dynapp.BadgeHelper
import se.lanteno.dynapp.BadgeType
import se.lanteno.dynapp.BindingRegistry
import se.lanteno.dynapp.ThemeManager
import se.lanteno.dynapp.UiHelper
import se.lanteno.dynapp.ViewIds
import se.lanteno.dynapp.binder.BindingResolver
import se.lanteno.dynapp.content.ContentNode
import se.lanteno.dynapp.view.RowHeightHelper

internal class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var content: View? = null
    private var badge: View? = null
    private var imageView: ImageView? = null
    /**
     * While true, bind leaves the background as it is.
     */
    private var backgroundLocked = false

    fun addIconView(context: Context) {
        // The icon is a 48dp square pinned to the top-right corner.
        val size = UiHelper.dpToPxRounded(context, 48)
        val params = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.RIGHT)
        imageView = ImageView(itemView.context).apply {
            layoutParams = params

            val dpPadding = UiHelper.dpToPxRounded(context, 8)
            // With 8dp as the base, the padding is 8dp left, 0 top, 4dp right and 12dp bottom.
            setPadding(dpPadding, 0, dpPadding / 2, dpPadding * 3 / 2)

            id = ViewIds.icon
        }

        val cell = itemView as FrameLayout
        // Index 1 needs at least one child already present, such as the content view at index 0,
        // or addView throws.
        cell.addView(imageView, 1)
    }

    /**
     * Configure this list item with a content node, applying background,
     * row height, expand toggle and content fields.
     */
    fun bind(
        content: ContentNode,
        listController: ListController,
        position: Int,
        theme: ThemeManager,
        listItemHandler: RowHeightHelper,
        contentBinder: BindingRegistry
    ) {
        if (!backgroundLocked) {
            // Position 0 gets tableBackground, 1 gets tableBackgroundAlt, 2 gets tableBackground
            // again, and so on.
            val styleId = if (position % 2 == 0) "tableBackground" else "tableBackgroundAlt"
            theme.setStateBackground(listController.contextForListView, itemView, styleId)
        }
        listItemHandler.applyRowHeight(itemView as FrameLayout, content)
        if (imageView != null) {
            listItemHandler.setupExpandToggle(itemView, content, position)
        }
        // this.content is the row's view; content is the node whose data fills it.
        contentBinder.bindAll(listController.contextForListView, this.content, content)
    }

    fun setContentView(view: View) {
        val listItem = itemView as FrameLayout
        listItem.addView(view, 0)
        content = view
        // Searched over the whole item after the content is added, and null when no view has that
        // id.
        badge = listItem.findViewById(ViewIds.badge)
    }

    fun setBadgeVisible(visible: Boolean) {
        if (badge != null) {
            // GONE rather than INVISIBLE, so a hidden badge takes no space.
            badge!!.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    fun setBackgroundLocked(locked: Boolean) {
        backgroundLocked = locked
    }

    fun setHasClickAction(hasClickAction: Boolean) {
        itemView.isClickable = hasClickAction
    }

    /**
     * The position is read from the holder when the row is clicked, so it matches the row even
     * after items above it move.
     */
    fun setItemClickListener(enable: Boolean, position: Int, itemClickListener: OnItemClickListener) {
        if (enable) {
            itemView.setOnClickListener { v ->
                val current = adapterPosition
                // NO_POSITION occurs while the holder is removed or waiting for layout, and the
                // click is then ignored.
                if (current != RecyclerView.NO_POSITION) {
                    ItemClickWrapper(itemClickListener, current).onClick(v)
                }
            }
        } else {
            itemView.setOnClickListener(null)
        }
    }

    fun setItemLongClickListener(enable: Boolean, position: Int, itemLongClickListener: OnItemLongClickListener) {
        if (enable) {
            itemView.setOnLongClickListener { v ->
                val current = adapterPosition
                // Returns false in that case, so the long click is not consumed.
                current != RecyclerView.NO_POSITION &&
                    ItemLongClickWrapper(itemLongClickListener, current).onLongClick(v)
            }
        } else {
            itemView.setOnLongClickListener(null)
        }
    }

    fun bindBadge(listController: ListController, badge: JSONObject, content: ContentNode) {
        val context: Context = listController.contextForListView
        // Type, value and override are each resolved against the content node. optString gives an
        // empty string for a missing key.
        val type: BadgeType = BadgeType.fromString(
            BindingResolver.resolveTextFromString(
                context,
                badge.optString("type"),
                content
            )
        )
        val value: String =
            BindingResolver.resolveTextFromString(context, badge.optString("value"), content)
        val override: String =
            BindingResolver.resolveTextFromString(context, badge.optString("override"), content)
        BadgeHelper.populateBadge(itemView, type, value, override)
    }

    internal interface OnItemClickListener {
        /**
         * @param position The position that has been clicked
         */
        fun onItemClick(position: Int)
    }

    internal interface OnItemLongClickListener {
        /**
         * @param position The position that has been long clicked
         * @return true if the callback consumed the long click, false otherwise
         */
        fun onItemLongClick(position: Int): Boolean
    }
}
