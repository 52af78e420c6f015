package dormeTix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The support ViewPager with a page transformer, which support-v4 r7 lacks:
 * each page's view is handed to the transformer with its position relative to
 * the centre (0 = current page, -1 = one page to the left, 1 = one to the right)
 * whenever the pager scrolls or lays out its pages.
 */
public class ViewPager extends android.support.v4.view.ViewPager
{
	public interface PageTransformer
	{
		void transformPage(View page, float position);
	}

	private PageTransformer mPageTransformer;

	public ViewPager(Context context)
	{
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** reverseDrawingOrder is accepted for the newer ViewPager's signature; pages keep their drawing order. */
	public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer)
	{
		// Before the first layout the width is 0, so the transform applies at the next onLayout.
		mPageTransformer = transformer;
		transformPages();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		transformPages();
	}

	// r7 calls onPageScrolled only while dragging or flinging, not for setCurrentItem(i, false),
	// so the pages are transformed on every scroll change
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		transformPages();
	}

	private void transformPages()
	{
		// r7 places page i at paddingLeft + i * (width + pageMargin)
		int pageStep = getWidth() + getPageMargin();
		// Before layout pageStep is 0, and dividing by it would be meaningless.
		if(mPageTransformer == null || pageStep <= 0)
		{
			return;
		}
		int scrollX = getScrollX();
		for(int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Decor views don't scroll as pages and get no transform.
			if(((ViewPager.LayoutParams) child.getLayoutParams()).isDecor)
			{
				continue;
			}
			// With width 1080, no padding or margin, and scrollX 1080, page 1 (left 1080) gets 0,
			// page 0 gets -1 and page 2 gets 1.
			float position = (child.getLeft() - getPaddingLeft() - scrollX) / (float) pageStep;
			mPageTransformer.transformPage(child, position);
		}
	}
}
