package app.config;

import android.graphics.Bitmap;

public class ImageLoaderConfig
{
    // Configuration For Image Loaded by image Loader
    public i.h.a.b.c displayOptions;

    public ImageLoaderConfig(){
        i.h.a.b.c.b builder = null;
        builder = new i.h.a.b.c.b();
        builder.b_5 = true;
        builder.c_4 = true;
        builder.d_4 = true;
        builder.a_8 = i.h.a.b.m.d.EXACTLY;
        Bitmap.Config config = Bitmap.Config.RGB_565;
        if (config == null) {
            throw new IllegalArgumentException("bitmapConfig can't be null");
        }
        // Decoded bitmaps use RGB_565, two bytes per pixel and no alpha.
        builder.a_9.inPreferredConfig = config;
        // The options are built once per instance.
        displayOptions = builder.a();
    }

}
