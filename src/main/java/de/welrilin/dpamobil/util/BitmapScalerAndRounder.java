package de.welrilin.dpamobil.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scales and rounds {@link Bitmap}s to a specified size and corner radius.
 */
public class BitmapScalerAndRounder implements BitmapScaler
{
	private static Logger log = LoggerFactory.getLogger(BitmapScalerAndRounder.class);

	protected final int width;

	protected final int height;

	protected final float cornerRadiusX;

	protected final float cornerRadiusY;

	/** Array of radiuses for the corners starting in the top-left in a clockwise manner */
	protected final float[] radii;

	// ======================================================================

	public BitmapScalerAndRounder(int width, int height, float cornerRadiusX, float cornerRadiusY)
	{
		super();
		this.width = width;
		this.height = height;
		this.cornerRadiusX = cornerRadiusX;
		this.cornerRadiusY = cornerRadiusY;
		// The same x/y radius pair for all four corners, in the eight-value layout that
		// Path.addRoundRect expects.
		this.radii = new float[] {cornerRadiusX, cornerRadiusY, cornerRadiusX, cornerRadiusY, cornerRadiusX, cornerRadiusY, cornerRadiusX, cornerRadiusY};
		log.debug("#instance #created: w={} h={} rX={} rY={}", width, height, cornerRadiusX, cornerRadiusY);
	}

	// ----------------------------------------------------------------------

	@Override
	public Bitmap scale(Bitmap sourceBitmap)
	{
		final float sourceHeight = sourceBitmap.getHeight();
		final float sourceWidth = sourceBitmap.getWidth();

		// The larger ratio wins, so the result fits inside width by height and keeps its aspect.
		// For example, 800x600 into 200x200 gives ratio max(3, 4) = 4, which yields 200x150. A
		// ratio below 1 enlarges.
		final float ratio = Math.max(sourceHeight/height, sourceWidth/width);
		// The cast truncates, so sizes may be one pixel short.
		final int thumbnailWidth = (int)(sourceWidth/ratio);
		final int thumbnailHeight = (int)(sourceHeight/ratio);

		// Nothing to scale or round: return the source as it is.
		if (thumbnailWidth == sourceWidth
				&& thumbnailHeight == sourceHeight
				&& 0 >= cornerRadiusX
				&& 0 >= cornerRadiusY)
		{
			return sourceBitmap;
		}

		// ARGB_8888 keeps alpha, so the clipped corners stay transparent.
		final Bitmap roundedBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(roundedBitmap);

		final RectF rect = new RectF(0, 0, thumbnailWidth, thumbnailHeight);

		if ((0 < cornerRadiusX) || (0 < cornerRadiusY))
		{
			// Clip the canvas to a rounded rectangle path before painting on it
			final Path path = new Path();
			path.addRoundRect(rect, radii, Path.Direction.CCW);

			c.clipPath(path);
		}
		// A null source rect draws the whole source, stretched into rect.
		c.drawBitmap(sourceBitmap, null, rect, null);

		return roundedBitmap;
	}
}
