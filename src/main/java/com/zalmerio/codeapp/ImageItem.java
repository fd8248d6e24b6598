package com.zalmerio.codeapp;

import android.graphics.Bitmap;

/**
 * One image of a gallery grid (GridViewAdapter). The image may be null.
 */
public class ImageItem {

    private Bitmap image;

    public ImageItem(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
