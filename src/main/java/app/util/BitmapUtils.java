package app.util;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brarotec.android.R;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
	public static final String TAG = "BitmapUtils";
	/**
	 * Tries three sources in order: the PHOTO blob from querying person, the contact photo stream
	 * for uri, then an asset file for id. Once a source yields bytes, its decode result is
	 * returned even if it is null. Exceptions in the first two stages fall through to the next
	 * stage.
	 */
	public static Bitmap loadContactPhoto( ContentResolver cr, String id, Uri uri, Uri person, int size)
	{
		String msg = "Loading photo ("+id+") ("+ uri+") ("+person+")";
		
		if(person != null)
		{
			Cursor cursor = null;
			byte [] iphotoBytes = null;
			try {
				cursor = cr.query(person, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
				if(cursor != null)
				{
					if( cursor.moveToFirst())
					{
						iphotoBytes = cursor.getBlob(0);
					}
					cursor.close();
				}
				if( iphotoBytes != null)
				{
					int len = iphotoBytes.length;
					return decodeSampledBytes(iphotoBytes,len,size,size);
				}
			} catch (Exception e) {
			}
		}
		

		if( uri != null){
			InputStream photoDataStream = null;
			try {
				photoDataStream  = ContactsContract.Contacts.openContactPhotoInputStream( cr, uri);
			} catch (Exception e1) {
				msg = "Exception in openContactPhotoInputStream: "+uri+" "+e1;
				photoDataStream = null;
			}
			try{
				if(photoDataStream != null)
				{
					return decodeSampledStream(photoDataStream, size, size); 
				}
			
			}
			 catch (Exception e) {
			}
		}
		
		if( id == null)
		{
			return null;
		}
		
		AssetFileDescriptor afd = null;
		try {

			Uri photoUri;
			// From Honeycomb on, id is parsed as a full URI. Before that, it is a contact id
			// appended to the Contacts content URI along with the photo directory.
			if(AppUtils.hasHoneycomb())
				photoUri = Uri.parse(id);
			else
				photoUri = Uri.withAppendedPath( Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_URI, id), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			afd = cr.openAssetFileDescriptor(photoUri, "r");
			FileDescriptor fd = afd.getFileDescriptor();
			if(fd != null)
			{
				return decodeSampledFile(fd, size, size); 
			}
		}catch(Exception e)
		{
			if(afd == null)
			{
				return null;
			}
			
		}finally {
			// Runs on every path, including the early return from the catch, so the descriptor is
			// closed once opened.
			if(afd != null)
			{
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
		
	
	}
	/**
	 * The output is a square whose side is the shorter source side. The circle touches the
	 * top-left corner. For a 200x100 source, the output is 100x100 with a circle at (50,50),
	 * radius 50, and the source is drawn unscaled, so its left 100 columns remain. An odd side
	 * such as 101 gives a radius of 50 through integer division.
	 */
	public static Bitmap toCircle(Bitmap bm)
	{
		if(bm == null)
		{
			return null;
		}
		Bitmap output;
		if(bm.getWidth() > bm.getHeight())
		{
			output = Bitmap.createBitmap(bm.getHeight(),
					bm.getHeight(),
					Bitmap.Config.ARGB_8888);
		}else
		{
			output = Bitmap.createBitmap(bm.getWidth(),
					bm.getWidth(),
					Bitmap.Config.ARGB_8888);
			
		}
		Canvas canvas= new Canvas(output);
		Paint paint = new Paint(); 
	    final Rect rect = new Rect(0,0,bm.getWidth(),bm.getHeight()); 
	    
	    float roundPx;
	    if(bm.getWidth() > bm.getHeight())
	    {
	    	 roundPx = bm.getHeight()/2;
	    }else
	    {
	    	roundPx = bm.getWidth()/2;
	    }
	    
	    
	    paint.setAntiAlias(true); 
	    paint.setDither(true);
	    canvas.drawARGB(0, 0, 0, 0); 
	    paint.setColor(0xff424242); 
	    canvas.drawCircle( roundPx, roundPx, roundPx, paint); 
	    // SRC_IN keeps source pixels only where the circle was already drawn, so the circle must
	    // be drawn first.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
	    canvas.drawBitmap(bm, rect, rect, paint);
	    return output;
	}

	/**
	 * Order is the full display photo (only when supportsNotifications), then the photo directory,
	 * then loadContactPhoto. That last call passes uri as its person query, with id and uri null,
	 * so it returns null if the query finds no blob.
	 */
	public static Bitmap loadDisplayPhoto(ContentResolver cr, Uri person, Uri uri, int size) {
		AssetFileDescriptor afd = null;
		boolean retrieved = false;
		Bitmap bm;
		bm  = null;
		if( AppUtils.supportsNotifications())
		{
			try {
				Uri photoUri = Uri.withAppendedPath( person,ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
				afd = cr.openAssetFileDescriptor(photoUri, "r");
			

				if( afd != null ) {
					bm = decodeSampledFile(afd.getFileDescriptor(), size, size);
				}
				if( bm != null ) {
					retrieved = true;
				}
			} catch (FileNotFoundException e) {
				/*In case the file is not available,from which afd is opened
				 *Moreover if bm could't be decoded, the retrieved is still false
				 */
			}
			finally {
				/* Close the afd */
				if( afd != null ) {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		//If the display photo can't be read then we use normal photo URI
		if(!retrieved)
			try {
				Uri photoUri = Uri.withAppendedPath( person,ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				afd = cr.openAssetFileDescriptor(photoUri, "r");

				if( afd != null ) {
					bm = decodeSampledFile(afd.getFileDescriptor(), size, size);
				}
				if( bm != null ) {
					retrieved = true;
				}
			} catch (FileNotFoundException e) {
			}
			finally {
				/* Close the afd */
				if( afd != null ) {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
		if(!retrieved || bm == null)
		{
			bm = loadContactPhoto(cr, null, null, uri, size);
		}
		return bm;
	
	}

	public static Bitmap decodeSampledFile(FileDescriptor fd, int reqWidth, int reqHeight)
	{
		/* We first decode just the bounds, which will help us in calculating the inSampleSize */
		Bitmap bitmap;
	 	final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder fills outWidth and outHeight without allocating
        // pixels. calculateInSampleSize depends on those two fields.
        options.inJustDecodeBounds = true;
        try{
        	BitmapFactory.decodeFileDescriptor(fd, null, options);
        }catch(Exception e)
        {
        	
        }
        // After a bounds-only pass, an fd that cannot be decoded leaves outHeight at 0. Returning
        // here skips the full decode.
        if( options.outHeight == 0) {
        	return null;
        }
        
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        
        /* Decode the bitmap with the inSampleSize set */
        options.inJustDecodeBounds = false;
        
        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
		return bitmap;
	}
	
	public static Bitmap decodeSampledStream(InputStream is, int reqWidth, int reqHeight)
	{
		/* We first decode just the bounds, which will help us in calculating the inSampleSize */
		Bitmap bitmap;
		// The bounds pass reads the stream, so the full decode starts again from the mark.
		is = new BufferedInputStream(is);
		is.mark(Integer.MAX_VALUE);
	 	final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try{
        	BitmapFactory.decodeStream(is,null, options);
        	is.reset();
        }catch(Exception e)
        {
        }
        
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        
        /* Decode the bitmap with the inSampleSize set */
        options.inJustDecodeBounds = false;
        
        bitmap = BitmapFactory.decodeStream(is,null, options);
		return bitmap;
	}
	public static Bitmap decodeSampledBytes(byte[] data,int len, int reqWidth, int reqHeight)
	{
		/* We first decode just the bounds, which will help us in calculating the inSampleSize */
		Bitmap bitmap;
	 	final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try{
        	BitmapFactory.decodeByteArray(data,0,len, options);
        }catch(Exception e)
        {
        	
        }
        
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        
        /* Decode the bitmap with the inSampleSize set */
        options.inJustDecodeBounds = false;
        
        bitmap = BitmapFactory.decodeByteArray(data,0,len, options);
		return bitmap;
	}
	
	/**
	 * Worked example: a 600x1000 image with a 100x100 request gives ratios 6 and 10, so the sample
	 * size starts at 6. That leaves 600000/36 = 16666 pixels, which is under the 20000 cap, so 6
	 * is returned. An image that fits within both requested sides gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			
			
			// This offers some additional logic in case the image has a strange
			// aspect ratio. For example, a panorama may have a much larger
			// width than height. In these cases the total pixels might still
			// end up being too large to fit into memory. So we should be more
			// aggressive with sample down the image (=larger inSampleSize).

			final float totalPixels = width * height;

			// Anything more than 2x the requested pixels we'll sample down further
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			
			// Sampling by s divides each side by s, so the pixel count falls by s*s. The loop
			// raises s one step at a time until the sampled count is no more than twice the
			// requested area.
			float totalPixelsSample = (totalPixels / (inSampleSize * inSampleSize));

			while (totalPixelsSample > totalReqPixelsCap) {
			    inSampleSize++;
			    totalPixelsSample = (totalPixels / (inSampleSize * inSampleSize));
			}

		}
		return inSampleSize;
	}
	
	/**
	 * <p> Returns a masked bitmap </p>
	 * @return croppedBitmap
	 */
	public static Bitmap cropCircle(final Bitmap src, final float radius) {

		// Cancel non-existent bitmap
		if(src == null) {
			return null;
		}

		// Smallest side would be diameter
		final int newR = (int) (Math.min(src.getWidth(), src.getHeight()) / radius);
		final Bitmap croppedBitmap = Bitmap.createBitmap(newR, newR, Bitmap.Config.ARGB_8888);

		// Create canvas for drawing
		final Canvas canvas = new Canvas(croppedBitmap);
		canvas.drawARGB(0, 0, 0, 0); // Clear the canvas

		// Configure paint
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		// Smallest side would be diameter
		final int size = Math.min(src.getWidth(), src.getHeight());
		// Origin
		final int x = (newR - size) / 2;
		final int y = (newR - size) / 2;
		// Destination    
		final Rect dst = new Rect(x, y, x + size, y + size);
		// Create bounds
		final RectF bounds = new RectF(dst);

		// Draw oval
		paint.setColor(0xffff0000);
		canvas.drawOval(bounds, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, x, y, paint);

		return croppedBitmap;
	}

	/**
	 * Draws the mask centered over a mutable copy of src.
	 */
	public static Bitmap drawCenteredOver(final Bitmap src, final Bitmap mask) {
		if(mask == null || src == null)
			return null;
		android.graphics.Bitmap.Config config = src.getConfig();
		// Copy image
		final Bitmap out =src.copy(config, true);
		// Smallest side would be diameter
		final int size = Math.min(mask.getWidth(), mask.getHeight());

		// Create canvas for drawing
		final Canvas canvas = new Canvas(out);

		// Origin
		final int x = (out.getWidth() - size) / 2;
		final int y = (out.getHeight() - size) / 2;

		// Configure paint
		final Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Draw mask
		canvas.drawBitmap(mask, x, y, paint);
		
		return out;
	}
	/**
	 * The holder stays transparent except for an opaque circle centred in it. With holderSize 100
	 * and size 60, the circle's bounds are (20,20)-(80,80).
	 */
	public static Bitmap createCircle( int holderSize, int size)
	{
		Bitmap retimp = Bitmap.createBitmap( holderSize, holderSize, Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas( retimp);
		canvas.drawARGB( 0, 0, 0, 0);
		Paint paint = new Paint();
		paint.setAntiAlias( true);
		paint.setDither( true);
		paint.setFilterBitmap( true);
		paint.setColor( 0xffff0000);
		
		Rect dstRect = new Rect( (holderSize - size)/2, (holderSize - size)/2,
					 size + (holderSize - size)/2, size + (holderSize - size)/2);
		RectF dst = new RectF( dstRect);
		canvas.drawOval( dst, paint);
		return retimp;
	}

	/* Renders black text wrapped to the given width on a white background */
	public static Bitmap textToBitmap(String text, int width, int textSize)
	{
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(textSize);
		StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		Paint background = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		background.setStyle(Paint.Style.FILL);
		background.setColor(Color.WHITE);
		canvas.drawPaint(background);
		canvas.save();
		canvas.translate(0.0f, 0.0f);
		layout.draw(canvas);
		canvas.restore();
		return bitmap;
	}

	/**
	 * uid must not be empty, because substring(0, 1) throws on an empty string. The tile is a
	 * fixed 60x60 with a random background colour on each call.
	 */
	public Bitmap createLetterTile(Resources res, String uid) {

	    Bitmap myBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(myBitmap);
	    Paint textPaint = new Paint();
	    textPaint.setColor(Color.BLUE);
	    final int textSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
        textPaint.setTextSize(textSize);
	    Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.rgb((int)(Math.random()*255), (int)(Math.random()*255), (int)(Math.random()*255)));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0,0,60,60, mPaint);
        
    	mPaint.setTextSize(40);
    	mPaint.setTextAlign(Paint.Align.CENTER);
    	mPaint.setColor(Color.WHITE);
    	String text = uid.substring(0, 1);
    	
    	Rect bounds = new Rect();
    	mPaint.getTextBounds(text,0,text.length(), bounds);
    	
    	// The baseline sits half the glyph-bounds height below the centre, so the letter is
    	// vertically centred. A bounds height of 28 gives a baseline of 44.
    	canvas.drawText(text, 30, (Integer) (30 + (Math.abs(bounds.height()) / 2)), mPaint);

	    return myBitmap;
	}
	
	/**
	 * Row by row, each byte is 0 or 1, taken from bit 7 of the pixel's lowest (blue) byte.
	 */
	public static byte[] toMonochromeBytes(Bitmap bitmap)
	{
		int length = bitmap.getWidth() * bitmap.getHeight();
		byte[] imageAsBytes = new byte[length];
		for( int i = 0; i < bitmap.getWidth(); ++i)
			for( int j = 0; j < bitmap.getHeight(); ++j) {
				imageAsBytes[j * bitmap.getWidth() + i] = (byte) ((bitmap.getPixel(i, j) & 0x80) >> 7);
			}
		return imageAsBytes;
	}
}
