package image.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;

import drawable.BitmapDrawableResource;
import drawable.TranscodedBitmapDrawable;

import pool.BitmapPool;

import resource.Resource;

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
    TranscodedBitmapDrawable drawable = new TranscodedBitmapDrawable(resources, (Bitmap)toTranscode.get());
    return new BitmapDrawableResource(drawable, bitmapPool);
  }
}
