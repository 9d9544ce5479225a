package wiki.depasquale.mcache.core;

/**
 * Storage of cached objects, created by its public no-argument constructor.
 */
public interface IOHandler {

  // the object stored under key, as cls; null when there is none
  <T> T get(String key, Class<T> cls);

  void save(String key, Object object);
}
