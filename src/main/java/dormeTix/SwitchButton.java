/*
 * Draws a pill-shaped on/off switch. A tap calls performClick, which flips the state, redraws and
 * tells the listener, while setSwitchState changes the state silently.
 */
package dormeTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A two-state switch: a rounded track with the thumb on the right when on; a tap flips it. */
public class SwitchButton extends View
{
	public interface OnChangeListener
	{
		void onChange(SwitchButton sb, boolean state);
	}

	private boolean state = false;
	private OnChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context)
	{
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A view that isn't clickable doesn't turn taps into performClick, so without this the
		// switch wouldn't respond.
		setClickable(true);
	}

	/** Sets the state without telling the listener. */
	public void setSwitchState(boolean on)
	{
		state = on;
		invalidate();
	}

	public void setOnChangeListener(OnChangeListener l)
	{
		listener = l;
	}

	@Override
	public boolean performClick()
	{
		state = !state;
		invalidate();
		if(listener != null)
		{
			listener.onChange(this, state);
		}
		// super.performClick runs any OnClickListener after the change listener has already seen
		// the new state.
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		paint.setColor(state ? 0xff4cd964 : 0xffcccccc);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xffffffff);
		// The thumb's radius is 2 px less than half the height, leaving a rim of track around it;
		// its centre sits r in from the right end when on and from the left end when off.
		canvas.drawCircle(state ? w - r : r, r, r - 2, paint);
	}
}
