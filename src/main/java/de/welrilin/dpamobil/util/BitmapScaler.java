/*
 * The contract for turning a source bitmap into a scaled bitmap.
 */
package de.welrilin.dpamobil.util;

import android.graphics.Bitmap;

/** Scales {@link Bitmap}s. */
public interface BitmapScaler
{
	Bitmap scale(Bitmap sourceBitmap);
}
