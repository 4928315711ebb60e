/*
 * Builds a tinted copy of a drawable resource by decoding it and drawing it onto a blank ARGB
 * bitmap of the same size through a colour filter.
 */
package graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class BitmapTools {

	/**
	 * The drawable as a bitmap painted in one colour, its alpha kept.
	 */
	public static Bitmap coloredBitmap(Context context, int drawableId, int argb) {
		Bitmap source = BitmapFactory.decodeResource(context.getResources(), drawableId);
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		// SRC_IN keeps each source pixel's alpha and takes its colour from argb, so transparent
		// areas stay transparent and everything else becomes that one colour.
		paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));

		new Canvas(bitmap).drawBitmap(source, 0, 0, paint);

		return bitmap;
	}
}
