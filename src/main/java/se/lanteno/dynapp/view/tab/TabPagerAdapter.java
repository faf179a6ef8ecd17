/*
 * Supplies one page fragment, one title and one icon per MenuItem2 to a FragmentStatePagerAdapter.
 * getItem turns each item into a contained action, builds its fragment through the ActionHandler,
 * reports it to the optional PageListener and then attaches the shared ParallaxLayout. Icons are
 * read through a ResourceLoader and stretched to the requested size. The item list is held by
 * reference, so getCount, titles and pages follow its current contents.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.lanteno.dynapp.ActionHandler;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.menu.MenuItem2;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.view.BaseContentFragment;
import se.lanteno.dynapp.view.IconProvider;
import timber.log.Timber;

public class TabPagerAdapter extends FragmentStatePagerAdapter implements IconProvider {

    private Context context;
    private List<MenuItem2> items;
    private ResourceLoader imageLoader;
    private ParallaxLayout parallaxLayout;
    private PageListener pageListener;

    /**
     * Called with each newly created page and its position, before the parallax layout is set on
     * it.
     */
    public interface PageListener {
        public void onPageCreated(BaseContentFragment currentFragment, int position);
    }

    public TabPagerAdapter(Context context,
                           FragmentManager fm,
                           List<MenuItem2> items,
                           ParallaxLayout parallaxLayout,
                           PageListener pageListener) {
        super(fm);
        init(context, items, parallaxLayout, pageListener);
    }

    /**
     * Creates a ResourceLoader for the given context; every icon is read through it.
     */
    private void init(Context context,
                      List<MenuItem2> items,
                      ParallaxLayout parallaxLayout,
                      PageListener pageListener) {
        this.context = context;
        this.items = items;
        this.imageLoader = new ResourceLoader(context);
        this.parallaxLayout = parallaxLayout;
        this.pageListener = pageListener;
    }

    /**
     * Scales the decoded bitmap to exactly widthPx by heightPx, so an icon with a different ratio
     * is stretched: for 24x24 requested, a 48x24 bitmap becomes 24x24. Returns null when the item
     * has no icon, decoding fails or the stream cannot be opened.
     */
    @Override
    public Drawable getDrawable(int position, int widthPx, int heightPx) {

        MenuItem2 menuItem2 = items.get(position);

        if (!TextUtils.isEmpty(menuItem2.getIcon())) {
            try (InputStream is = imageLoader.openStream(menuItem2.getIcon())) {

                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap == null) {
                    Timber.e("Could not decode icon");
                    return null;
                }
                Drawable tabDrawable = new BitmapDrawable(
                        this.context.getResources(),
                        Bitmap.createScaledBitmap(bitmap, widthPx, heightPx, true)
                );

                return tabDrawable;
            } catch (IOException e) {
                Timber.e(e, "Could not load icon");
            }
        }

        return null;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }

    @Override
    public Fragment getItem(int position) {

        MenuItem2 currentItem = items.get(position);

        // The handler must return a BaseContentFragment for every item, because the cast below
        // requires it.
        ActionHandler actionHandler = ActionHandlerProvider.getActionHandler(context);

        // The tabs themselves will be in contained mode, and the
        // content of the tabs as well
        BaseContentFragment currentFragment = (BaseContentFragment)actionHandler.createFragment(
                currentItem.createActionWithMode(
                        context,
                        ScreenMode.CONTAINED,
                        ScreenMode.CONTAINED
                )
        );

        // The listener is optional; with null, pages are still created.
        if (pageListener != null) {
            pageListener.onPageCreated(currentFragment, position);
        }

        // Set after the listener call, so the listener sees the fragment before the parallax
        // layout is attached.
        currentFragment.setParallaxLayout(parallaxLayout);

        return currentFragment;

    }

}
