/*
 * Reads or saves one cache entry whose key joins the requested class's name and the id, through a
 * new instance of the handler class given to using, which is created on each read or save; using
 * must therefore be called before with or save.
 */
package wiki.depasquale.mcache.util;

import wiki.depasquale.mcache.core.IOHandler;

/**
 * Reads or saves the entry of a class and id through a handler.
 */
public class MCacheBuilder<T> {

  private final Class<T> mCls;
  private CharSequence mId;
  private Class<? extends IOHandler> mHandler;

  private MCacheBuilder(Class<T> cls) {
    mCls = cls;
  }

  public static <T> MCacheBuilder<T> request(Class<T> cls) {
    return new MCacheBuilder<>(cls);
  }

  public MCacheBuilder<T> id(CharSequence id) {
    mId = id;
    return this;
  }

  public MCacheBuilder<T> using(Class<? extends IOHandler> handler) {
    mHandler = handler;
    return this;
  }

  public T with() {
    return handler().get(key(), mCls);
  }

  public void save(Object object) {
    handler().save(key(), object);
  }

  private String key() {
    // For String.class and id "rx2" the key is "java.lang.String:rx2"; the test reads entries back
    // this way.
    return mCls.getName() + ":" + mId;
  }

  private IOHandler handler() {
    try {
      // The handler class needs a public no-argument constructor; any reflective failure is
      // rethrown unchecked.
      return mHandler.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }
}
