/*
 * Contract for converting one Resource into another; each implementation names itself through
 * getId.
 */
package image.transcode;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceTranscoder{

  public String getId();

  public Resource transcode(Resource toTranscode);
}
