// Stand-in for the device's indoor positioning: the location provider that the start host sets as
// the plan SDK's global provider. The script's position steps are the positions it measures.
package host;

import com.lannelio.fplan.api.app.model.LanneLioError;
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider;
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate;
import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType;
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType;
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition;
import org.json.JSONObject;

public final class DeviceLocationProvider implements ILanneLioLocationProvider {
  private LanneLioLocationProviderDelegate delegate;
  private boolean updating;

  @Override
  public LanneLioLocationProviderDelegate getLanneLioLocationProviderDelegate() {
    return delegate;
  }

  @Override
  public void setLanneLioLocationProviderDelegate(LanneLioLocationProviderDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean isLocationUpdating() {
    return updating;
  }

  @Override
  public void startUpdatingLocation() {
    updating = true;
  }

  @Override
  public void stopUpdatingLocation() {
    updating = false;
  }

  /** Hands a measured position, {x, y, z, angle, lat, lng}, to the delegate while updating. */
  void measure(JSONObject position) {
    if (!updating || delegate == null) return;
    Object z = position.opt("z");
    delegate.positionDidChange(new LanneLioPosition(
        number(position, "x"),
        number(position, "y"),
        z instanceof Number ? new LanneLioFloorType.Index(((Number) z).intValue())
            : z instanceof String ? new LanneLioFloorType.Name((String) z) : null,
        number(position, "angle"),
        number(position, "lat"),
        number(position, "lng")));
  }

  /** Reports that positioning failed, as a provider does. */
  void fail(String message) {
    if (delegate == null) return;
    delegate.errorOccurred(new LanneLioError.LocationProviderError(null, message),
        new LanneLioLocationProviderType.Unknown("Device"));
  }

  private static Double number(JSONObject position, String key) {
    return position.has(key) ? position.optDouble(key) : null;
  }
}
