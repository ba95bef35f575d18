// Stand-in for gomobile's go.Seq (host stand-in, stubs/): only the Java side of refnum tracking.
// The Go engine behind the native methods is served by the engine stand-in in stubs/device.
package go;

import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
  public interface Proxy {
    int incRefnum();
  }

  private static final ConcurrentHashMap<Integer, Integer> goRefs = new ConcurrentHashMap<>();

  private Seq() {}

  public static void touch() {}

  public static void incGoRef(int refnum, Proxy proxy) {
    goRefs.merge(refnum, 1, Integer::sum);
  }

  public static void trackGoRef(int refnum, Proxy proxy) {
    goRefs.putIfAbsent(refnum, 0);
  }
}
