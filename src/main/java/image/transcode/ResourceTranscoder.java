package image.transcode;

import resource.Resource;

public interface ResourceTranscoder{

  public String getId();

  public Resource transcode(Resource toTranscode);
}
