// Stand-in for the native side of gomobile's Ldmobile binding (stubs/): a Robolectric shadow that
// serves its native methods with the engine stand-in.
package standin;

import calvotia.online.net.ldmobile.Ldmobile;
import calvotia.online.net.ldmobile.Net;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ldmobile.class)
public class ShadowLdmobile {
  @Implementation
  protected static void _init() {}

  @Implementation
  protected static String errorCode(String error) {
    return EngineStandIn.Companion.errorCode(error == null ? "" : error);
  }

  @Implementation
  protected static Net newNet(String dataDir, String name) {
    return new Net(dataDir, name);
  }
}
