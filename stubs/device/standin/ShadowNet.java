// Stand-in for the native side of gomobile's Net binding (stubs/): a Robolectric shadow that hands
// each native call to the engine stand-in this proxy's refnum names.
package standin;

import calvotia.online.net.ldmobile.Net;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Net.class)
public class ShadowNet {
  @RealObject private Net real;

  private EngineStandIn engine() {
    int refnum = ReflectionHelpers.getField(real, "refnum");
    return EngineStandIn.Companion.of(refnum);
  }

  @Implementation
  protected static int __NewNet(String dataDir, String name) {
    return EngineStandIn.Companion.create(dataDir, name);
  }

  @Implementation protected boolean isSetUp() { return engine().isSetUp(); }
  @Implementation protected String pair(String code) throws Exception { return engine().pair(code); }
  @Implementation protected void start() { engine().start(); }
  @Implementation protected void stop() { engine().stop(); }
  @Implementation protected long repair() { return engine().repair(); }
  @Implementation protected String statusJSON() { return engine().statusJSON(); }
  @Implementation protected long forward(String target) throws Exception { return engine().forward(target); }
  @Implementation protected void unforward(String target) { engine().unforward(target); }
  @Implementation protected String pathJSON(String peer) { return engine().pathJSON(peer); }
  @Implementation protected String serverPeerOnline(String peer) { return engine().serverPeerOnline(peer); }
  @Implementation protected String hostname() { return engine().hostname(); }
  @Implementation protected String registerPush(String token) { return engine().registerPush(token); }
  @Implementation protected void setActivation(String blob) { engine().setActivation(blob); }
  @Implementation protected void setDNS(String dns) { engine().setDNS(dns); }
  @Implementation protected void setNetworkState(String json) { engine().setNetworkState(json); }
  @Implementation protected void setLanOnly(boolean lanOnly) { engine().setLanOnly(lanOnly); }
}
