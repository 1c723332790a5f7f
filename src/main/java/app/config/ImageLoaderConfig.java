/*
 * Builds one Universal Image Loader display-option set: images are cached in memory and on disk,
 * EXIF orientation is honoured, images are scaled exactly to the target size, and they are decoded
 * as RGB_565. Callers read displayOptions after construction.
 */
package app.config;

import android.graphics.Bitmap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoaderConfig
{
    // Configuration For Image Loaded by image Loader
    public DisplayImageOptions displayOptions;

    public ImageLoaderConfig(){
        DisplayImageOptions.Builder builder = null;
        builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        if (config == null) {
            throw new IllegalArgumentException("bitmapConfig can't be null");
        }
        builder.bitmapConfig(config);
        displayOptions = builder.build();
    }

}
