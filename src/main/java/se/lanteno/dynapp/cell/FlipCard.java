/*
 * Builds a two-sided card on a ViewFlipper: a subclass supplies the layout, which is inflated into
 * the flipper and styled from the theme during construction. Sizing waits for a one-shot pre-draw
 * listener that needs a nonzero width and the card front. It then fits the front and back to a
 * fixed height-to-width ratio, wires both flip buttons to the flip animation, and sizes the back
 * title from the back's margins. The theme stays in a field for subclasses, and an origin screen
 * mode is kept for callers.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.IOException;

import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.cell.flip.FlipAnimations;
import se.lanteno.dynapp.cell.flip.FlipAnimations.FlipDirection;

public abstract class FlipCard extends ViewFlipper
{
    protected ThemeManager theme;
    /**
     * Starts as UNKNOWN and is only stored and returned here; none of the card's layout code reads
     * it.
     */
    private ScreenMode originAffinity = ScreenMode.UNKNOWN;

    public FlipCard( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( context );
    }

    public FlipCard( Context context )
    {
        super( context );
        init( context );
    }

    /**
     * Reads the back's top margin, so it must run after setupMargins has written it.
     */
    private void adjustFlipperHeight() {
        // Size the back title relative to the inner height of the card back
        final View firstChild = findViewById(ViewIds.cardBackTitle);
        final View page = findViewById(ViewIds.cardBack);
        // Returns quietly when the layout has neither a back title nor a back page to size
        // against.
        if (firstChild == null || page == null)
            return;

        FrameLayout.LayoutParams pageLp = (FrameLayout.LayoutParams) page.getLayoutParams();
        int layoutHeight = getHeight() - (pageLp.topMargin * 2);

        ViewGroup.LayoutParams firstChildLp = firstChild.getLayoutParams();
        // Example: card height 1200 with a back top margin of 168 gives an inner height of 864 and
        // a title height of (int)(864 × 0.20833…) = 180 px.
        firstChildLp.height = (int) (layoutHeight * 0.20833333333333334);
    }

    /**
     * Runs from both constructors, so getLayout and any override of applyCardTheme run before
     * subclass fields are assigned.
     */
    protected void init( Context context )
    {
        LayoutInflater.from( context ).inflate( getLayout(), this, true );
        // Margins can only be calculated once the view has its size
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (getWidth() == 0 ) {
                    // We haven't received size yet, skip this round
                    return true;
                }
                final RelativeLayout v = (RelativeLayout) findViewById(ViewIds.cardFront);
                // Keep waiting while the front is missing; the cast also requires it to be a
                // RelativeLayout.
                if (v == null) return true;
                getViewTreeObserver().removeOnPreDrawListener(this); // Only needed once
                // Order matters here, because adjustFlipperHeight uses the top margin that
                // setupMargins sets on the back.
                setupMargins();
                setupFlipListeners();
                adjustFlipperHeight();
                return false; // Skip this frame since the layout changes
            }
        });
        theme = ThemeManager2.getTheme( context );
        applyCardTheme();
    }

    private void setupMargins()
    {
        setupMarginsForView(ViewIds.cardFront);
        setupMarginsForView(ViewIds.cardBack);
    }

    /**
     * The id must name a RelativeLayout that is a direct child of the flipper, since its params
     * are cast to FrameLayout.LayoutParams; a missing view throws.
     */
    private void setupMarginsForView(int id)
    {
        RelativeLayout button = (RelativeLayout) findViewById( id );
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        // Every side starts at 16 dp, and only one axis is widened below while the other keeps
        // this value.
        int ratio = UiHelper.dpToPxRounded( getContext(), 16 );
        int leftRightMargins = ratio;
        int topBottomMargins = ratio;
        int height = getHeight();
        int width = getWidth();

        int imageAreaw = width - 2 * leftRightMargins;
        int imageAreah = height - 2 * topBottomMargins;
        float imageAspectRatio = (float) imageAreah / (float) imageAreaw;
        double idealAspectRatio = 1.3175355450236967; // Height to width ratio of the card
        // Example with 32 px margins: a 720×1200 card gives an area of 656×1136, ratio 1.73, so
        // topBottom becomes (1200 − 864) / 2 = 168. A 1200×720 card gives ratio 0.58, so leftRight
        // becomes (1200 − 497) / 2 = 351.
        if (imageAspectRatio > idealAspectRatio) {
            // There is too much top/bottom
            int diff = height - (int) (imageAreaw * idealAspectRatio);
            topBottomMargins = diff / 2;
        } else {
            int diff = width - (int) (imageAreah / idealAspectRatio);
            leftRightMargins = diff / 2;
        }
        lp.setMargins( leftRightMargins, topBottomMargins, leftRightMargins, topBottomMargins );
        button.setLayoutParams( lp );
    }

    /**
     * Both buttons start the same LEFT_RIGHT flip. The layout must contain both ids, or
     * setOnClickListener is called on null.
     */
    protected void setupFlipListeners()
    {
        findViewById( ViewIds.unflipButton ).setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                FlipAnimations.flip( FlipCard.this, FlipDirection.LEFT_RIGHT );
            }
        } );

        findViewById( ViewIds.flipButton ).setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                FlipAnimations.flip( FlipCard.this, FlipDirection.LEFT_RIGHT );
            }
        } );
    }

    protected abstract int getLayout();
    
    public ScreenMode getOriginAffinity()
    {
        return originAffinity;
    }

    /**
     * The back title reuses the front's cardTitle key, so both titles look alike.
     */
    protected void applyCardTheme()
    {
        ViewStyler styler = new ViewStyler( getContext(), theme, this );
        styler.styleText( ViewIds.cardTitle, "cardTitle" );
        styler.styleText( ViewIds.cardSubtitle, "cardSubtitle" );
        
        styler.styleText( ViewIds.cardBackTitle, "cardTitle" );

        // A null image or an IOException leaves the button's layout image in place; neither case
        // is logged.
        try
        {
            Drawable flipImage = theme.getImage( getContext(), "buttonFlip" );
            if( flipImage != null )
            {
                ImageView flipImageView = (ImageView) findViewById( ViewIds.flipButton );
                flipImageView.setImageDrawable( flipImage );
            }
        } catch( IOException e ) {}

        try
        {
            Drawable unflipImage = theme.getImage( getContext(), "buttonUnflip" );
            if( unflipImage != null )
            {
                ImageView unflipImageView = (ImageView) findViewById( ViewIds.unflipButton );
                unflipImageView.setImageDrawable( unflipImage );
            }
        } catch( IOException e ) {}
    }

    public void setOriginAffinity(ScreenMode originAffinity)
    {
        this.originAffinity = originAffinity;
    }
}
