/*
 * Converts a wrapper that holds either a bitmap or a GIF resource. A present bitmap goes to the
 * wrapped transcoder, while a wrapper without one yields its GIF resource unconverted.
 */
package image.transcode;

import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.engine.Resource;

public class GifBitmapWrapperDrawableTranscoder implements ResourceTranscoder {

  private final ResourceTranscoder transcoder;

  public GifBitmapWrapperDrawableTranscoder(ResourceTranscoder transcoder) {
    this.transcoder = transcoder;
  }

  @Override
  public String getId() {
    return "GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
  }

  @Override
  public Resource transcode(Resource toTranscode) {
    // The incoming resource must hold a GifBitmapWrapper, or this cast throws ClassCastException.
    GifBitmapWrapper gifData = (GifBitmapWrapper)toTranscode.get();
    Resource bitmapResource = gifData.getBitmapResource();
    if (bitmapResource == null) {
      // without a bitmap resource the wrapper's gif resource is returned as is
      return gifData.getGifResource();
    } else {
      return transcoder.transcode(bitmapResource);
    }
  }
}
