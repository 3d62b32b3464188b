package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Letter tiles of a fixed size for rows without a photo. The tile itself is drawn by
 * BitmapUtils.createLetterTile.
 */
public class LetterTileProvider extends BitmapUtils
{
	private final Resources resources;
	private final int tileSize;

	public LetterTileProvider(Context context, int tileSize)
	{
		this.resources = context.getResources();
		this.tileSize = tileSize;
	}

	/**
	 * A tile with the first letter of name, scaled to the size given at construction.
	 */
	public Bitmap getLetterTile(String name)
	{
		return Bitmap.createScaledBitmap(createLetterTile(resources, name), tileSize, tileSize, true);
	}
}
