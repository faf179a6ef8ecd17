/*
 * Adds show and hide control of both flip buttons to the card and supplies its layout.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.view.View;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ViewIds;

/**
*  A card whose flip buttons can be shown or hidden.
*/
public class FlippableCard extends FlipCard {

    public FlippableCard(Context context) {
        super(context);
        // The card is sized only from children that are not GONE.
        setMeasureAllChildren(false);
    }

    @Override
    protected int getLayout() {
        return LayoutIds.flippableCard;
    }

    public void setFlippable(boolean flippable) {
        findViewById(ViewIds.flipButton).setVisibility(flippable ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.unflipButton).setVisibility(flippable ? View.VISIBLE : View.GONE);
    }
}
