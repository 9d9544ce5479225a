package wiki.depasquale.mcache;

public class MCache {

  // when set, errors of wrapped observables are only printed
  public static boolean sCatch = false;
}
