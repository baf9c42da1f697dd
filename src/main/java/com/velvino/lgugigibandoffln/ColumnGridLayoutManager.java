package com.velvino.lgugigibandoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// //////////////////////////////////////////////////////////////////////////////////////////////////////////
//
// ColumnGridLayoutManager: Picks the column count from the width of the RecyclerView so that each column
//     stays close to the width it would have across the whole screen
//
// //////////////////////////////////////////////////////////////////////////////////////////////////////////

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak so the manager does not keep a detached RecyclerView alive. An empty reference makes
     * computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager( Context context, int spanCount )
    {
        super( context, spanCount );
    }

    /**
     * One-shot: it removes itself on the first layout, then recomputes the span count once the
     * view has a width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener( RecyclerView recyclerView )
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older versions
            // have only the deprecated name.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }

            ColumnGridLayoutManager.super.setSpanCount( computeSpanCount( spanCount ) );
        }
    }

    /**
     * On large screens, returns the count at or above spanCount whose column width in the view is
     * closest to the screen width divided by spanCount. It never returns fewer than spanCount, and
     * spanCount must be positive. Example: screen 1200, spanCount 2, view 1800 gives widths 900,
     * 600, 450, so the result is 3.
     */
    protected final int computeSpanCount( int spanCount )
    {
        RecyclerView recyclerView = recyclerViewRef.get();

        if ( recyclerView == null )
        {
            return spanCount;
        }
        
        // A width of 0 means the view is not laid out yet. Each such call registers another
        // listener.
        if ( recyclerView.getWidth() == 0 )
        {
            // Re-call in next layout pass
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new LayoutListener( recyclerView ) );
            
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if ( ScreenUtils.isLargeScreen( context ) )
        {
            int viewWidth = recyclerView.getWidth();
            int screenWidthPerColumn = ScreenUtils.getScreenWidth( context ) / spanCount;

            int nextSpanCount = spanCount;
            int bestResult = Integer.MAX_VALUE;

            // Tries at most nine span counts, starting at the requested one
            final int MAX_ATTEMPTS = 9;

            for ( int i = 0; i < MAX_ATTEMPTS; i++ )
            {
                int elemWidth = viewWidth / (nextSpanCount + i);

                int result = Math.abs( elemWidth - screenWidthPerColumn );

                // An equal result neither wins nor stops the search.
                if ( result < bestResult )
                {
                    spanCount = nextSpanCount + i;
                    bestResult = result;
                }
                else if ( result > bestResult )
                {
                    // Short-circuit test on first failure to approach the best result
                    break;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow( RecyclerView recyclerView)
    {
        super.onAttachedToWindow( recyclerView );

        this.recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );

        // Recompute the span count for the attached view
        super.setSpanCount( computeSpanCount( spanCount ) );
    }

    @Override
    public void onDetachedFromWindow( RecyclerView recyclerView, RecyclerView.Recycler recycler )
    {
        super.onDetachedFromWindow( recyclerView, recycler );

        this.recyclerViewRef = new WeakReference<RecyclerView>( null );
    }

    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );

        // The span count asked for, the baseline of computeSpanCount. The counts computed from it
        // are set through super.setSpanCount and leave it unchanged.
        this.spanCount = spanCount;
    }
}
