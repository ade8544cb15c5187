/*
 * A stateless transcoder, kept as one shared instance, that returns each resource unchanged; the
 * registry hands it out when the source and target classes are equal.
 */
package image.transcode;

import com.bumptech.glide.load.engine.Resource;

public class PassThroughTranscoder implements ResourceTranscoder {

  private static final PassThroughTranscoder INSTANCE = new PassThroughTranscoder();

  @SuppressWarnings("unchecked")
  public static ResourceTranscoder getInstance() {
    return INSTANCE;
  }

  @Override
  public String getId() {
    return "";
  }

  @Override
  public Resource transcode(Resource toTranscode) {
    return toTranscode;
  }
}
