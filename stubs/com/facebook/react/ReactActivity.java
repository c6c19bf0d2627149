// Stand-in for React Native's ReactActivity. React Native's runtime is native code built for Android
// devices and can't run on the JVM; this keeps only what MainActivity uses: it creates the
// activity's delegate and starts it in onCreate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  private ReactActivityDelegate delegate;

  /** The name of the root component that the JavaScript registers. */
  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  public final ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }
}
