// Stand-in for React Native's ReactActivityDelegate (host stand-in, stubs/): sets a plain root view
// where the JavaScript bundle would draw the named component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(activity);
    root.setTag(mainComponentName);
    activity.setContentView(root);
  }
}
