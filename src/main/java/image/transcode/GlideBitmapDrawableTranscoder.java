/*
 * Turns a Bitmap resource into a GlideBitmapDrawable resource. The drawable is built with the
 * stored Resources, and the new resource receives the stored BitmapPool; both are fixed at
 * construction and shared by every transcode call.
 */
package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawableResource;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.engine.Resource;

public class GlideBitmapDrawableTranscoder implements ResourceTranscoder {

  private final Resources resources;
  private final BitmapPool bitmapPool;

  public GlideBitmapDrawableTranscoder(Resources resources, BitmapPool bitmapPool) {
    this.resources = resources;
    this.bitmapPool = bitmapPool;
  }

  @Override
  public String getId() {
    return "GlideBitmapDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
  }

  @Override
  public Resource transcode(Resource toTranscode) {
    // The source resource must hold a Bitmap; any other content fails this cast.
    GlideBitmapDrawable drawable = new GlideBitmapDrawable(resources, (Bitmap)toTranscode.get());
    return new GlideBitmapDrawableResource(drawable, bitmapPool);
  }
}
