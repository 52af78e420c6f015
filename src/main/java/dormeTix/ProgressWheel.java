/*
 * Draws a thin progress ring: a faint full circle with a light-blue arc over it, whose sweep is
 * the current progress in degrees starting at twelve o'clock. setProgress and resetCount store the
 * angle and call invalidate, so onDraw repaints with the new sweep.
 */
package dormeTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring filled clockwise from the top by the progress (0-360 degrees). */
public class ProgressWheel extends View
{
	private int progress = 0;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context)
	{
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The stroke is 4 dp, so at density 2.0 it is 8 px wide.
		float width = 4 * context.getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(width);
		rimPaint.setColor(0x44ffffff);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(width);
		barPaint.setColor(0xff4fc3f7);
	}

	public void setProgress(int degrees)
	{
		progress = degrees;
		invalidate();
	}

	public void resetCount()
	{
		progress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The box is inset by half the stroke so the ring isn't clipped at the view's edge; with
		// an 8 px stroke, no padding and a 100 px view, the box runs from 4 to 96.
		float half = barPaint.getStrokeWidth() / 2;
		bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
				getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
		// The full rim is drawn first so the bar paints over it.
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Zero degrees points right, so starting at -90 puts the arc's start at the top, and the
		// positive sweep runs clockwise.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
