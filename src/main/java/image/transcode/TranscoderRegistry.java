/*
 * Maps pairs of decoded and transcoded classes to transcoders. Equal classes are answered with the
 * pass-through transcoder, and an unregistered pair throws IllegalArgumentException.
 */
package image.transcode;

import java.util.HashMap;
import java.util.Map;

import com.bumptech.glide.util.MultiClassKey;

public class TranscoderRegistry {

  private static final MultiClassKey lock = new MultiClassKey();
  private final Map transcoders = new HashMap();

  public ResourceTranscoder get(Class decodedClass, Class transcodedClass) {
    if (decodedClass.equals(transcodedClass)) {
      return PassThroughTranscoder.getInstance();
    }

    ResourceTranscoder result;
    // A single static key object is reused for every lookup, so it is filled and read under its
    // own lock.
    synchronized (lock) {
      lock.set(decodedClass, transcodedClass);
      result = (ResourceTranscoder) transcoders.get(lock);
    }
    if (result == null) {
      throw new IllegalArgumentException("No transcoder registered for " + decodedClass + " and "
          + transcodedClass);
    }
    return result;
  }

  public void register(Class decodedClass, Class transcodedClass, ResourceTranscoder transcoder) {
  // Registering the same class pair again replaces the earlier transcoder.
  transcoders.put(new MultiClassKey(decodedClass, transcodedClass), transcoder);
  }

}
