/*
 * Draws line data sets from a ChartData onto a canvas, mapping x indexes and y values into a
 * content rectangle that is recomputed on each onDraw. onDraw lays out that rectangle, paints the
 * grid background and x axis, then draws each visible set clipped to the padding box, followed by
 * the highlight line and the description. Each set's y scale comes from getYMin and getYMax for
 * its axis side, and xToPixel spreads the x indexes across the rectangle's width. Touches reuse
 * the rectangle from the last draw to pick the highlighted index, so they have no effect before
 * the first draw.
 */
package soltalio.organizer.components.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import app.format.ValueFormatter;
import chart.components.ComponentBase;
import chart.components.XAxis;
import chart.components.YAxis;
import chart.data.ChartData;
import chart.data.Entry;
import chart.data.LineDataSet;

/**
 * A line chart: each data set's entries are joined by a straight or smoothed line, optionally
 * filled below, marked with circles and labelled with their formatted values. The x axis labels
 * every n-th index of the data's x labels. Values are scaled from 0 (or the lowest negative
 * value) to the axis maximum when one is set, else to a little above the highest value. A touch
 * highlights the nearest x index when the first data set allows highlighting.
 */
public class LineChart extends View
{
	/**
	 * Height used when the parent does not fix one; at density 2 that is 440 px.
	 */
	static final float DEFAULT_HEIGHT_DP = 220f;

	/**
	 * Null until setData; hasData guards every draw and touch path that reads it.
	 */
	ChartData<?> data;
	final XAxis xAxis = new XAxis();
	final YAxis axisLeft = new YAxis();
	final YAxis axisRight = new YAxis();
	final ComponentBase legend = new ComponentBase();

	String description = "";
	String noDataText = "No chart data available.";
	String noDataTextDescription = "";
	int gridBackgroundColor = Color.rgb(240, 240, 240);
	boolean drawBorders = false;
	/**
	 * -1 means no highlight. setData resets it because the old index may not exist in the new
	 * data.
	 */
	int highlightedIndex = -1;

	/**
	 * Display density, which turns the dp sizes used for text, margins and strokes into pixels.
	 */
	final float density;
	final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint gridPaint = new Paint();
	final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The plotting rectangle. It is recomputed in every onDraw and read by the mapping methods,
	 * and by onTouchEvent between draws.
	 */
	final RectF content = new RectF();
	/**
	 * One path reused by buildPath for every data set and reset at the start of each build.
	 */
	final Path path = new Path();

	public LineChart(Context context)
	{
		this(context, null);
	}

	public LineChart(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.rgb(200, 200, 200));
		gridPaint.setStrokeWidth(density);
		textPaint.setTextSize(10 * density);
		textPaint.setColor(Color.DKGRAY);
		descriptionPaint.setTextSize(9 * density);
		descriptionPaint.setColor(Color.DKGRAY);
		descriptionPaint.setTextAlign(Paint.Align.RIGHT);
	}

	// ************************************************************************** Settings

	public void setDescription(String description)
	{
		this.description = description != null ? description : "";
	}

	/** The size in dp of the description text drawn in the bottom right corner. */
	public void setDescriptionTextSize(float size)
	{
		descriptionPaint.setTextSize(size * density);
	}

	/** The text drawn in the middle while there is no data. */
	public void setNoDataText(String text)
	{
		noDataText = text != null ? text : "";
	}

	/** A second line drawn below the no-data text. */
	public void setNoDataTextDescription(String text)
	{
		noDataTextDescription = text != null ? text : "";
	}

	/** The colour of the plotting area, inside the axes. */
	public void setGridBackgroundColor(int color)
	{
		gridBackgroundColor = color;
	}

	/** Whether a frame is drawn around the plotting area. */
	public void setDrawBorders(boolean enabled)
	{
		drawBorders = enabled;
	}

	public ComponentBase getLegend()
	{
		return legend;
	}

	public XAxis getXAxis()
	{
		return xAxis;
	}

	public YAxis getAxisLeft()
	{
		return axisLeft;
	}

	public YAxis getAxisRight()
	{
		return axisRight;
	}

	public void setData(ChartData<?> data)
	{
		this.data = data;
		highlightedIndex = -1;
	}

	public ChartData<?> getData()
	{
		return data;
	}

	// ************************************************************************** Geometry

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int wanted = Math.round(DEFAULT_HEIGHT_DP * density);
		int height;
		// EXACTLY takes the given height, AT_MOST caps 220 dp by the limit, and an unspecified
		// height gets 220 dp. At density 2 with an AT_MOST limit of 300 px, the height is 300.
		switch (MeasureSpec.getMode(heightMeasureSpec))
		{
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.AT_MOST:
				height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
				break;
			default:
				height = wanted;
		}
		// The width is the given size, raised to the suggested minimum, then resolved against the
		// width spec.
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), height);
	}

	/** The number of x indexes, at least 2 so that a single index still spans the width. */
	int getXRange()
	{
		// With 5 x values the range is 4, so index 0 maps to content.left and index 4 to
		// content.right. With 0 or 1 value the range is 1, which avoids a division by zero.
		return Math.max(1, data.getXValCount() - 1);
	}

	float getYMax(YAxis axis, YAxis.AxisDependency dependency)
	{
		// A set axis maximum wins. Otherwise the largest yMax among this side's sets, visible or
		// not, gets 10% headroom, so 50 becomes 55; with no positive value the maximum is 1.
		if (axis.hasAxisMaximum())
			return axis.getAxisMaximum();
		float max = 0f;
		for (Object o : data.getDataSets())
		{
			LineDataSet set = (LineDataSet) o;
			if (set.getAxisDependency() == dependency && set.getEntryCount() > 0)
				max = Math.max(max, set.getYMax());
		}
		return max > 0 ? max * 1.1f : 1f;
	}

	float getYMin(YAxis.AxisDependency dependency)
	{
		// Starts at 0 and only moves down, so the scale always includes 0 and reaches the lowest
		// negative value when there is one.
		float min = 0f;
		for (Object o : data.getDataSets())
		{
			LineDataSet set = (LineDataSet) o;
			if (set.getAxisDependency() == dependency && set.getEntryCount() > 0)
				min = Math.min(min, set.getYMin());
		}
		return min;
	}

	float xToPixel(float xIndex)
	{
		// The mapping is linear: with content.left 16, width 300 and range 4, index 1 lands at 16
		// + 300 * 1 / 4 = 91.
		return content.left + content.width() * xIndex / getXRange();
	}

	static float yToPixel(RectF content, float value, float min, float max)
	{
		float range = max - min;
		// A zero or negative span is replaced by 1 to avoid dividing by zero.
		if (range <= 0)
			range = 1f;
		// Values grow upward from content.bottom. With bottom 400, height 300, min 0 and max 55, a
		// value of 25 sits at 400 - 300 * 25 / 55, about 263.6.
		return content.bottom - content.height() * (value - min) / range;
	}

	boolean hasData()
	{
		// At least one y value is needed; data with only x labels draws the no-data text.
		return data != null && data.getYValCount() > 0;
	}

	// ************************************************************************** Drawing

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!hasData())
		{
			drawNoData(canvas);
			return;
		}
		// One font-spacing line is reserved above or below the plot for the x labels, depending on
		// the axis position; with the axis disabled, none is reserved.
		float textHeight = textPaint.getFontSpacing();
		float pad = 8 * density;
		boolean xLabels = xAxis.isEnabled();
		boolean bottomLabels = xLabels && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		boolean topLabels = xLabels && !bottomLabels;
		// The content rect is the view minus its padding, minus 8 dp on every side, minus the
		// reserved label line.
		content.set(getPaddingLeft() + pad, getPaddingTop() + pad + (topLabels ? textHeight : 0),
			getWidth() - getPaddingRight() - pad, getHeight() - getPaddingBottom() - pad - (bottomLabels ? textHeight : 0));
		// A view too small for its padding and margins draws nothing at all, not even the no-data
		// text.
		if (content.width() <= 0 || content.height() <= 0)
			return;
		fillPaint.setColor(gridBackgroundColor);
		// fillPaint is shared with the data set fills, which leave their own alpha on it.
		fillPaint.setAlpha(255);
		canvas.drawRect(content, fillPaint);
		drawXAxis(canvas, bottomLabels, topLabels, textHeight);
		if (drawBorders)
			canvas.drawRect(content, gridPaint);
		//
		canvas.save();
		// The clip is the padding box, which is wider than content, so circles and captions may
		// reach into the 8 dp margin but never cross the padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		for (Object o : data.getDataSets())
		{
			LineDataSet set = (LineDataSet) o;
			if (!set.isVisible() || set.getEntryCount() == 0)
				continue;
			boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
			// Sets on the left side scale to axisLeft's maximum; all others scale to axisRight's.
			float max = getYMax(left ? axisLeft : axisRight, set.getAxisDependency());
			float min = getYMin(set.getAxisDependency());
			drawDataSet(canvas, set, min, max);
		}
		drawHighlight(canvas);
		canvas.restore();
		//
		if (description.length() > 0)
		{
			// Right-aligned at the content's right edge, 4 dp above its bottom, and drawn after
			// restore so the clip does not apply.
			canvas.drawText(description, content.right, content.bottom - 4 * density, descriptionPaint);
		}
	}

	void drawNoData(Canvas canvas)
	{
		// The centre alignment stays on textPaint; drawXAxis and drawDataSet set their own
		// alignment before drawing.
		textPaint.setTextAlign(Paint.Align.CENTER);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		if (noDataText.length() > 0)
			canvas.drawText(noDataText, x, y, textPaint);
		if (noDataTextDescription.length() > 0)
			canvas.drawText(noDataTextDescription, x, y + textPaint.getFontSpacing(), textPaint);
	}

	void drawXAxis(Canvas canvas, boolean bottomLabels, boolean topLabels, float textHeight)
	{
		int count = data.getXValCount();
		// Labels are thinned to about getLabelCount of them: 30 x values with a label count of 6
		// give a step of 5, so indexes 0, 5, ..., 25 get a grid line and a label.
		int step = Math.max(1, (int) Math.ceil(count / (double) xAxis.getLabelCount()));
		List<String> labels = data.getXVals();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.DKGRAY);
		for (int i = 0; i < count; i += step)
		{
			float x = xToPixel(i);
			// Grid lines follow the same step as the labels, and need both the axis and its grid
			// lines enabled.
			if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled())
				canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
			// The index must also exist in the label list, which may be shorter than the x value
			// count.
			if (i < labels.size() && (bottomLabels || topLabels))
			{
				// Bottom labels have their baseline one line below the content. Top labels sit 2
				// dp above it, clear of their descent.
				float y = bottomLabels ? content.bottom + textHeight : content.top - textPaint.descent() - 2 * density;
				canvas.drawText(labels.get(i), x, y, textPaint);
			}
		}
	}

	void drawDataSet(Canvas canvas, LineDataSet set, float min, float max)
	{
		List<Entry> entries = set.getValues();
		int n = entries.size();
		// Pixel positions are computed once per set and shared by the line, the fill, the circles
		// and the captions.
		float[] xs = new float[n];
		float[] ys = new float[n];
		for (int i = 0; i < n; i++)
		{
			xs[i] = xToPixel(entries.get(i).getXIndex());
			ys[i] = yToPixel(content, entries.get(i).getValue(), min, max);
		}
		// A single entry gets no line or fill, but still gets its circle and caption.
		if (n > 1)
		{
			buildPath(set, xs, ys);
			if (set.isDrawFilled())
			{
				// The fill works on a copy, so the closing segments never reach the stroked path.
				Path fill = new Path(path);
				// getYMin never returns more than 0, so the base is the zero line and the area is
				// closed down to it.
				float base = yToPixel(content, Math.max(0f, min), min, max);
				fill.lineTo(xs[n - 1], base);
				fill.lineTo(xs[0], base);
				fill.close();
				fillPaint.setColor(set.getFillColor());
				// The set's fill alpha replaces whatever alpha the fill colour carried.
				fillPaint.setAlpha(set.getFillAlpha());
				canvas.drawPath(fill, fillPaint);
			}
			linePaint.setColor(set.getColor());
			linePaint.setStrokeWidth(set.getLineWidth());
			canvas.drawPath(path, linePaint);
		}
		float radius = set.getCircleRadius();
		if (set.isDrawCircles())
		{
			for (int i = 0; i < n; i++)
			{
				// The circle colour is chosen per entry, and the alpha is reset because a fill may
				// have lowered it.
				fillPaint.setColor(set.getCircleColorAt(i));
				fillPaint.setAlpha(255);
				canvas.drawCircle(xs[i], ys[i], radius, fillPaint);
				if (set.isDrawCircleHole())
				{
					fillPaint.setColor(set.getCircleHoleColor());
					// The hole is half the radius, drawn over the circle in the hole colour.
					canvas.drawCircle(xs[i], ys[i], radius / 2f, fillPaint);
				}
			}
		}
		if (set.isDrawValues())
		{
			ValueFormatter formatter = set.getValueFormatter();
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(set.getValueTextColor());
			// textPaint's size is saved and put back after the captions, because the axis labels
			// use the same paint.
			float size = textPaint.getTextSize();
			textPaint.setTextSize(set.getTextSize());
			// Captions clear the circle by its radius plus 4 dp; without circles they sit 4 dp
			// from the point.
			float gap = (set.isDrawCircles() ? radius : 0) + 4 * density;
			for (int i = 0; i < n; i++)
			{
				String text = formatter.format(entries.get(i).getValue());
				// An entry that the formatter turns into null or an empty string gets no caption.
				if (text == null || text.length() == 0)
					continue;
				// Kept inside the view: a caption near the top is drawn below its point.
				float y = ys[i] - gap;
				// Example: a point at y 30 with gap 8 and text size 20 puts the baseline at 22 and
				// the text top at 2. If the top padding is 8, that top is above it, so the caption
				// moves to 30 + 8 + 20 = 58, below the point.
				if (y - textPaint.getTextSize() < getPaddingTop())
					y = ys[i] + gap + textPaint.getTextSize();
				float half = textPaint.measureText(text) / 2f;
				// The caption's centre is clamped so the whole text stays inside the horizontal
				// padding: a caption 40 px wide at x 5, in a view with no padding, is centred at
				// 20.
				float x = Math.max(getPaddingLeft() + half, Math.min(getWidth() - getPaddingRight() - half, xs[i]));
				canvas.drawText(text, x, y, textPaint);
			}
			textPaint.setTextSize(size);
		}
	}

	/**
	 * Straight segments, or with cubic smoothing a Bezier curve whose control points lie along
	 * the neighbours' slope, scaled by the set's intensity.
	 */
	void buildPath(LineDataSet set, float[] xs, float[] ys)
	{
		int n = xs.length;
		path.reset();
		path.moveTo(xs[0], ys[0]);
		if (!set.isCubicEnabled())
		{
			for (int i = 1; i < n; i++)
				path.lineTo(xs[i], ys[i]);
			return;
		}
		// Intensity scales each control point's offset. At 0 the controls sit on the points
		// themselves, which gives straight segments.
		float intensity = set.getCubicIntensity2();
		for (int i = 1; i < n; i++)
		{
			// prev and next are clamped to the ends, so the first segment uses the slope from
			// point 0 and the last one uses the slope into the last point.
			int prev = Math.max(0, i - 2);
			int next = Math.min(n - 1, i + 1);
			float dx1 = (xs[i] - xs[prev]) * intensity;
			float dy1 = (ys[i] - ys[prev]) * intensity;
			float dx2 = (xs[next] - xs[i - 1]) * intensity;
			float dy2 = (ys[next] - ys[i - 1]) * intensity;
			// For points at x 0, 100 and 200 with intensity 0.2, the segment from 0 to 1 has its
			// first control at 0 + 100 * 0.2 = 20 and its second at 100 - 200 * 0.2 = 60 along x.
			path.cubicTo(xs[i - 1] + dx1, ys[i - 1] + dy1, xs[i] - dx2, ys[i] - dy2, xs[i], ys[i]);
		}
	}

	void drawHighlight(Canvas canvas)
	{
		// The line uses the first data set's highlight colour, is one dp wide and spans the full
		// content height.
		if (highlightedIndex < 0 || data.getDataSetCount() == 0)
			return;
		LineDataSet set = (LineDataSet) data.getDataSetByIndex(0);
		float x = xToPixel(highlightedIndex);
		linePaint.setColor(set.getHighLightColor());
		linePaint.setStrokeWidth(density);
		canvas.drawLine(x, content.top, x, content.bottom, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches fall through to View unless there is data, the first set allows highlighting,
		// and a draw has already laid out content.
		if (!hasData() || data.getDataSetCount() == 0 || !data.getDataSetByIndex(0).isHighlightEnabled() || content.width() <= 0)
			return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Example: content left 16, width 300, range 4 and a touch at x 100 give (84 / 300) *
			// 4 = 1.12, which rounds to index 1. Touches past either edge clamp to 0 or to the
			// range.
			float position = (event.getX() - content.left) / content.width() * getXRange();
			int index = Math.round(Math.max(0f, Math.min(getXRange(), position)));
			// The view is redrawn only when the index changes, so moving within the same index
			// costs nothing.
			if (index != highlightedIndex)
			{
				highlightedIndex = index;
				invalidate();
			}
			return true;
		}
		// Up is consumed, so the highlight stays where the finger left it; other actions go to
		// View.
		return event.getAction() == MotionEvent.ACTION_UP || super.onTouchEvent(event);
	}
}
