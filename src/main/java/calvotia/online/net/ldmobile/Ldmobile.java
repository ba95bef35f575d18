/*
 * Static entry point into native code: loading the class runs go.Seq.touch() and then the native
 * _init().
 */
package calvotia.online.net.ldmobile;

public abstract class Ldmobile {
  private Ldmobile() {
  }
  
  private static native void _init();
  
  /**
   * Empty; calling it only forces the class to load.
   */
  public static void touch() {
  }
  
  public static native java.lang.String errorCode(java.lang.String error);
  
  public static native Net newNet(java.lang.String dataDir, java.lang.String name) throws java.lang.Exception;
  
  static {
    go.Seq.touch();
    _init();
  }
}
