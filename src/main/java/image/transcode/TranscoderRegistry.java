package image.transcode;

import java.util.HashMap;
import java.util.Map;

import util.ClassPairKey;

public class TranscoderRegistry {

  private static final ClassPairKey lock = new ClassPairKey();
  private final Map transcoders = new HashMap();

  public ResourceTranscoder get(Class decodedClass, Class transcodedClass) {
    if (decodedClass.equals(transcodedClass)) {
      return PassThroughTranscoder.getInstance();
    }

    ResourceTranscoder result;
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
  transcoders.put(new ClassPairKey(decodedClass, transcodedClass), transcoder);
  }

}
