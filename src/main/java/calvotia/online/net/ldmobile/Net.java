/*
 * Wraps one native object that Java knows only by an integer refnum. Every method except the
 * constructors, incRefnum, equals, hashCode and toString is native and acts on that object. Both
 * constructors register the wrapper with go.Seq.trackGoRef. incRefnum adds a reference before the
 * handle is handed out again.
 */
package calvotia.online.net.ldmobile;

public final class Net implements go.Seq.Proxy {
  /**
   * Handle to the native object; set once in a constructor.
   */
  private final int refnum;
  
  @Override  public final int incRefnum() {
    go.Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  public Net(java.lang.String dataDir, java.lang.String name) {
    // The native side creates the object and returns its handle, which is then tracked.
    this.refnum = __NewNet(dataDir, name);
    go.Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Wraps an existing handle without calling __NewNet.
   */
  Net(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
  
  @Override
  public boolean equals(Object o) {
    if (o == null || !(o instanceof Net)) {
      return false;
    }
    Net that = (Net)o;
    return true;
  }
  
  @Override
  public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Net").append("{");
    // Shows no fields, so every instance prints as Net{}.
    return b.append("}").toString();
  }
  
  private static native int __NewNet(java.lang.String dataDir, java.lang.String name);
  
  public native java.lang.String checkMembership();
  
  public native java.lang.String devicesJSON() throws java.lang.Exception;
  
  public native long forward(java.lang.String target) throws java.lang.Exception;
  
  public native boolean holdsHouseholdToken();
  
  public native java.lang.String hostname();
  
  public native boolean isSetUp();
  
  public native void leave(boolean strict) throws java.lang.Exception;
  
  public native java.lang.String makeCode(java.lang.String role, java.lang.String hostname) throws java.lang.Exception;
  
  public native void networkChanged();
  
  public native java.lang.String nextEvent(long timeoutMs);
  
  public native java.lang.String pair(java.lang.String code) throws java.lang.Exception;
  
  public native java.lang.String pathJSON(java.lang.String peerID);
  
  public native java.lang.String registerPush(java.lang.String token);
  
  public native java.lang.String removeDevice(java.lang.String nodeKey) throws java.lang.Exception;
  
  public native long repair();
  
  public native java.lang.String serverPeerOnline(java.lang.String peerID);
  
  public native void setActivation(java.lang.String blob);
  
  public native void setDNS(java.lang.String dns);
  
  public native void setLanOnly(boolean lanOnly);
  
  public native void setNetworkState(java.lang.String wifi) throws java.lang.Exception;
  
  public native void start() throws java.lang.Exception;
  
  public native java.lang.String statusJSON();
  
  public native void stop();
  
  public native void unforward(java.lang.String target);
  
  static {
    // Makes sure Ldmobile's static setup has run before any native call here.
    Ldmobile.touch();
  }
}
