package local.stubs;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * Stand-in for the part of the TV's accessibility framework that Robolectric (the host here) lacks: the system
 * hands a connected service its AccessibilityServiceInfo and keeps what the service sets back.
 */
@Implements(AccessibilityService.class)
public class AccessibilityHost extends ShadowAccessibilityService {
    private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    @Implementation protected AccessibilityServiceInfo getServiceInfo() { return info; }

    @Implementation protected void setServiceInfo(AccessibilityServiceInfo info) { this.info = info; }
}
