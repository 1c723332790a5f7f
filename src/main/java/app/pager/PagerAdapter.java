package app.pager;

import android.database.DataSetObservable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class for adapters that populate the pages of a ViewPager.
 */
public abstract class PagerAdapter {
    /**
     * Holds the registered DataSetObserver instances. Calling notifyChanged or notifyInvalidated
     * on it informs every observer registered at that moment.
     */
    public final DataSetObservable observable = new DataSetObservable();

    /**
     * Return the number of views available.
     */
    public abstract int getCount();

    /**
     * Create the page for the given position.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Remove a page for the given position.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(ViewGroup, int)}.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Called to inform the adapter that a change in the shown pages is about to start.
     *
     * @param container The containing View which is displaying this adapter's
     *                  page views.
     */
    public abstract void startUpdate(ViewGroup container);

    /**
     * Returns the title for the page at the given position.
     */
    public abstract CharSequence getPageTitle(int position);

    /**
     * Called to inform the adapter which item is currently considered to be the "primary".
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position that is now the primary.
     * @param object    The same object that was returned by
     *                  {@link #instantiateItem(ViewGroup, int)}.
     */
    public abstract void setPrimaryItem(ViewGroup container, int position, Object object);

    /**
     * Called when a change in the shown pages has been completed.
     *
     * @param container The containing View which is displaying this adapter's
     *                  page views.
     */
    public abstract void finishUpdate(ViewGroup container);

    /**
     * Restores state that saveState() produced. The loader is the ClassLoader used to read any
     * Parcelable values nested inside state.
     */
    public abstract void restoreState(Parcelable state, ClassLoader loader);

    /**
     * Save any instance state associated with the views created by this
     * adapter's {@link #instantiateItem(ViewGroup, int)}.
     *
     * @return Saved state for the adapter.
     */
    public abstract Parcelable saveState();

    /**
     * Determines whether a page View is associated with a specific key object.
     */
    public abstract boolean isViewFromObject(View view, Object object);
}
