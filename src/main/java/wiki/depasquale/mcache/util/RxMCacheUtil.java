/*
 * Serves a cached value or an upstream result through one stream, in both RxJava 2 and RxJava 1
 * forms. Per subscriber, it reads the object from the handler at index readAt, then emits either
 * that value or the source's output. Whichever value passes through is saved under the same id
 * with every handler. Results are delivered on the Android main thread, and MCache.sCatch decides
 * whether errors reach the subscriber.
 */
package wiki.depasquale.mcache.util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import wiki.depasquale.mcache.MCache;
import wiki.depasquale.mcache.core.IOHandler;

public class RxMCacheUtil {

  /**
   * readAt chooses which handler is read, force makes the source run even on a hit, and
   * returnImmediately sends a hit to the subscriber before the source finishes.
   */
  public static <T> Observable<T> wrap(Observable<T> o,
      Class<T> cls,
      List<IOHandler> handlers,
      CharSequence id,
      boolean force,
      int readAt,
      boolean returnImmediately) {
    return Observable.defer(() -> {
      PublishSubject<T> publishSubject = PublishSubject.create();
      // Each subscriber gets its own subject; lookup and fetch start when it subscribes.
      return publishSubject.doOnSubscribe(disposable -> {
        Observable<T> observable = Observable.just(cls)
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMap(clz -> {
              // A null result counts as a miss, so the source is used.
              T r = getObject(clz, id, handlers, readAt);
              // emit the cached value right away when asked to
              if (r != null && returnImmediately) {
                Observable.just(r)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object -> {
                      publishSubject.onNext(object);
                      // Without force, the early emission is the whole answer and ends the stream.
                      if (!force) publishSubject.onComplete();
                    });
              }
              // On a cache hit without force, only the cached value flows on; the source is never
              // subscribed. On a miss or with force, the source supplies the value.
              return r != null && !force ? Observable.just(r) : o;
            })
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .map(raw -> {
              // Save requests are keyed by raw.getClass(), not cls, so a subtype instance is
              // stored under its runtime class; a cached value is written back to every handler
              // too.
              for (IOHandler handler : handlers) {
                MCacheBuilder.request(raw.getClass())
                    .id(id)
                    .using(handler.getClass())
                    .save(raw);
              }
              return raw;
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        // When MCache.sCatch is true, errors are only printed, so the subscriber gets neither
        // onError nor onComplete from this chain.
        observable.subscribe(publishSubject::onNext, MCache.sCatch ?
            Throwable::printStackTrace : publishSubject::onError, publishSubject::onComplete);
      });
    });
  }

  /**
   * readAt must index an existing element of handlers, as List.get throws otherwise; with an empty
   * list every call fails.
   */
  private static <R> R getObject(Class<R> cls,
      CharSequence id,
      List<IOHandler> handlers,
      int readAt) {
    return MCacheBuilder.request(cls)
        .id(id)
        .using(handlers.get(readAt).getClass())
        .with();
  }

  /**
   * RxJava 1 twin of the method above, with the same lookup, save and delivery steps.
   */
  public static <T> rx.Observable<T> wrap(rx.Observable<T> o,
      Class<T> cls,
      List<IOHandler> handlers,
      CharSequence id,
      boolean force,
      int readAt,
      boolean returnImmediately) {
    return rx.Observable.defer(() -> {
      rx.subjects.PublishSubject<T> publishSubject = rx.subjects.PublishSubject.create();
      return publishSubject.doOnSubscribe(() -> {
        rx.Observable<T> observable = rx.Observable.just(cls)
            .observeOn(Schedulers.io())
            .flatMap(clz -> {
              T r = getObject(clz, id, handlers, readAt);
              // emit the cached value right away when asked to
              if (r != null && returnImmediately) {
                rx.Observable.just(r)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object -> {
                      publishSubject.onNext(object);
                      if (!force) publishSubject.onCompleted();
                    });
              }
              return r != null && !force ? rx.Observable.just(r) : o;
            })
            .observeOn(Schedulers.io())
            .map(raw -> {
              for (IOHandler handler : handlers) {
                MCacheBuilder.request(raw.getClass())
                    .id(id)
                    .using(handler.getClass())
                    .save(raw);
              }
              return raw;
            }).observeOn(AndroidSchedulers.mainThread());
        // The same sCatch rule applies here.
        observable.subscribe(publishSubject::onNext, MCache.sCatch ?
            Throwable::printStackTrace : publishSubject::onError, publishSubject::onCompleted);
      });
    });
  }
}
