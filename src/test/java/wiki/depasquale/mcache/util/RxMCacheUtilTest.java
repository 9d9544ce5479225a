/*
 * Checks RxMCacheUtil.wrap for RxJava 2 and RxJava 1 observables under Robolectric: a miss emits
 * and stores the source value, a later wrap whose source fails is answered from the cache, force
 * and now change what is emitted, and MCache.sCatch suppresses source errors. Values are read back
 * through MCacheBuilder with MemoryIOHandler, which sees the same entries as sHandlers because its
 * map is static.
 */
package wiki.depasquale.mcache.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.reactivex.Observable;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.observers.TestObserver;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rx.observers.AssertableSubscriber;
import wiki.depasquale.mcache.MCache;
import wiki.depasquale.mcache.core.IOHandler;
import wiki.depasquale.mcache.core.MemoryIOHandler;

@RunWith(RobolectricTestRunner.class)
public class RxMCacheUtilTest {

  /**
   * The static map outlives each test within one run, so every test uses its own ids.
   */
  private static final List<IOHandler> sHandlers =
      Collections.singletonList(new MemoryIOHandler());

  // values arrive on the main looper: run it until done, or for about two seconds
  private static void idle(BooleanSupplier done) throws Exception {
    // At most 100 rounds of 20 ms; if done never turns true it simply returns and the next
    // assertion fails.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static TestObserver<String> wrap(Observable<String> o, String id, boolean force,
      boolean now) throws Exception {
    TestObserver<String> t = RxMCacheUtil.wrap(o, String.class, sHandlers, id, force, 0, now)
        .test();
    idle(t::isTerminated);
    return t;
  }

  private static String cached(String id) {
    return MCacheBuilder.request(String.class).id(id).using(MemoryIOHandler.class).with();
  }

  @Test
  public void rx2MissSavesThenHitSkipsSource() throws Exception {
    wrap(Observable.just("a"), "rx2", false, false).assertResult("a");
    assertEquals("a", cached("rx2"));
    // A failing source would end the observer with AssertionError if its error arrived, so
    // receiving "a" shows the value came from the cache.
    Observable<String> hit = RxMCacheUtil.wrap(Observable.error(new AssertionError()),
        String.class, sHandlers, "rx2", false, 0, false);
    for (int i = 0; i < 2; i++) { // a later subscriber gets the value too
      TestObserver<String> t = hit.test();
      idle(t::isTerminated);
      t.assertResult("a");
    }
  }

  @Test
  public void rx1MissSavesThenHitSkipsSource() throws Exception {
    AssertableSubscriber<String> t = RxMCacheUtil.wrap(rx.Observable.just("a"), String.class,
        sHandlers, "rx1", false, 0, false).test();
    // RxJava 1 subscribers are polled by completion count instead of isTerminated.
    idle(() -> t.getCompletions() > 0);
    t.assertResult("a");
    assertEquals("a", cached("rx1"));
    rx.Observable<String> hit = RxMCacheUtil.wrap(rx.Observable.error(new AssertionError()),
        String.class, sHandlers, "rx1", false, 0, false);
    for (int i = 0; i < 2; i++) { // a later subscriber gets the value too
      AssertableSubscriber<String> h = hit.test();
      idle(() -> h.getCompletions() > 0);
      h.assertResult("a");
    }
  }

  @Test
  public void forceReturnImmediatelyAndErrors() throws Exception {
    // Seeds "old" under "force" so the forced calls have an entry to replace.
    wrap(Observable.just("old"), "force", false, false);
    wrap(Observable.just("new"), "force", true, false).assertResult("new");
    assertEquals("new", cached("force"));
    // With now set, the test expects the stored "new" first, then the source's "newer".
    wrap(Observable.just("newer"), "force", true, true).assertResult("new", "newer");

    wrap(Observable.error(new IllegalStateException()), "error", false, false)
        .assertError(IllegalStateException.class);
    // sCatch is a static flag shared by every test, so the finally block restores it.
    MCache.sCatch = true;
    try {
      wrap(Observable.error(new IllegalStateException()), "error", false, false)
          .assertNoErrors();
    } finally {
      MCache.sCatch = false;
    }
  }
}
