/*
 * Scales, shifts and fades each pager page by its offset from the centre, and makes a page fully
 * transparent once it lies more than one page away.
 */
package dormeTix;

import android.view.View;

/** Pages away from the centre shrink and fade (the classic zoom-out transformer). */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer
{
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position)
	{
		if(position < -1 || position > 1)
		{
			// far off-screen
			page.setAlpha(0);
			return;
		}
		int pageWidth = page.getWidth();
		int pageHeight = page.getHeight();
		// Scale falls with distance from the centre but never below 0.85: position 0.1 gives 0.9,
		// and 0.5 gives 0.85.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vertMargin = pageHeight * (1 - scale) / 2;
		float horzMargin = pageWidth * (1 - scale) / 2;
		if(position < 0)
		{
			page.setTranslationX(horzMargin - vertMargin / 2);
		}
		else
		{
			page.setTranslationX(-horzMargin + vertMargin / 2);
		}
		page.setScaleX(scale);
		page.setScaleY(scale);
		// Alpha maps scale 0.85..1 onto 0.5..1, so scale 0.9 gives 0.5 + 0.05 / 0.15 * 0.5, about
		// 0.67.
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
