package wiki.depasquale.mcache.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps cached objects in memory, shared by all its instances.
 */
public class MemoryIOHandler implements IOHandler {

  private static final Map<String, Object> sObjects = new ConcurrentHashMap<>();

  @Override
  public <T> T get(String key, Class<T> cls) {
    return cls.cast(sObjects.get(key));
  }

  @Override
  public void save(String key, Object object) {
    sObjects.put(key, object);
  }
}
