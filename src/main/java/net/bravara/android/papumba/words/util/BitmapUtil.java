/*
 * Decodes bitmaps from a resource, a file path or an open stream and scales them to a target
 * height while keeping the aspect ratio. BitmapStream holds one of the three sources and decodes
 * it, closing any stream it read. createFromStream does the scaling, and the two entry points take
 * the target height from a dimension resource.
 */
package net.bravara.android.papumba.words.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DimenRes;

import java.io.FileInputStream;
import java.io.InputStream;

import net.bravara.android.papumba.words.R;

public class BitmapUtil {

	public static class BitmapStream {
		private String path;
		private InputStream stream;
		private Resources resources;
		private int resourceId;
		
		public BitmapStream(String path) {
			this.path = path;
			this.resources = null;
		}
		
		public BitmapStream(Resources res, int resId) {
			this.path = null;
			this.resources = res;
			this.resourceId = resId;
		}
		
		public BitmapStream(InputStream stream) {
			this.stream = stream;
		}
		
		/**
		 * Resources are checked first, then the stream, then the path; the stream constructor
		 * leaves resources null, so it falls through to the stream branch.
		 */
		public Bitmap decodeStream(BitmapFactory.Options opts) throws Exception {
			Bitmap toReturn;
			
			if(resources != null)
				toReturn = BitmapFactory.decodeResource(resources, resourceId, opts);
			else if(stream != null) {
				toReturn = BitmapFactory.decodeStream(stream, null, opts);
				stream.close();
			}
			else {
				FileInputStream fileStream = new FileInputStream(path);
				toReturn = BitmapFactory.decodeStream(fileStream, null, opts);
				fileStream.close();
			}
			
			return toReturn;
		}
	}
	
	public static Bitmap createFromResource(Resources res, int resId, @DimenRes int baseHeightRes) {
		return createFromStream(new BitmapStream(res, resId), res.getDimension(baseHeightRes));
	}
	
	public static Bitmap createFromPath(Resources res, String path, @DimenRes int baseHeightRes) {
		float baseHeight = res.getDimension(baseHeightRes);
		// Images loaded from disk for these two heights are shrunk by a percentage read from
		// downloaded_animal_ratio; a ratio of 80 with a base height of 200 gives 160.
		if (baseHeightRes == R.dimen.animal_height || baseHeightRes == R.dimen.base_height) {
			int downloadedFactor = res.getDimensionPixelOffset(R.dimen.downloaded_animal_ratio);
			baseHeight = downloadedFactor * baseHeight / 100f;
		}
		return createFromStream(new BitmapStream(path), baseHeight);
	}
	
	public static Bitmap createFromStream(BitmapStream stream, float baseHeight) {
		Bitmap toReturn;
		try {
			// Default options decode the full image and also fill outWidth and outHeight, which
			// give the ratio below.
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap original = stream.decodeStream(options);
			
			int height = (int) baseHeight;
			// Example: a 400 by 200 image with a base height of 100 becomes 200 by 100.
			int width = (int) ((options.outWidth * baseHeight) / options.outHeight);
			
			toReturn = Bitmap.createScaledBitmap(original, width, height, false);
			// The source is recycled only when scaling produced a new bitmap; the same object
			// comes back when the sizes already match.
			if(!toReturn.equals(original))
				original.recycle();
		}
		catch(Exception e) {
			// Any failure in decoding or scaling returns null to the caller.
			toReturn = null;
		}
		
		return toReturn;
	}
}
