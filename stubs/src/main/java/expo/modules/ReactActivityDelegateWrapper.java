// Stand-in for Expo's ReactActivityDelegateWrapper: hands every call to the delegate it wraps.
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import javax.annotation.Nullable;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override
  public @Nullable String getMainComponentName() {
    return delegate.getMainComponentName();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // Only forwards; Expo's real wrapper also calls its modules' activity lifecycle listeners
    // here.
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public boolean onBackPressed() {
    return delegate.onBackPressed();
  }
}
