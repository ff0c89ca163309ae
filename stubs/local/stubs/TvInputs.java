/*
 * Fakes the tv_input service from the HDMI inputs added; each state is fixed when added.
 */
package local.stubs;

import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the TV's HDMI inputs, which Robolectric (the host here) lacks: the system's TV input service
 * ("tv_input") answering with the HDMI ports given, each with its label and whether a device is connected.
 * Install it before the app first asks for TV_INPUT_SERVICE.
 */
public final class TvInputs {
    private final Map<TvInputInfo, Integer> inputs = new LinkedHashMap<>();

    /** Adds an HDMI input; its id has the form the TV's HDMI input service gives. */
    public TvInputs hdmi(int port, String label, boolean connected) throws Exception {
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.android.tv.hdmi";
        service.name = "com.android.tv.hdmi.HdmiInputService";
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        Constructor<TvInputInfo> create = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class, int.class,
                boolean.class, CharSequence.class, int.class, android.graphics.drawable.Icon.class, android.graphics.drawable.Icon.class,
                android.graphics.drawable.Icon.class, String.class, boolean.class, boolean.class, int.class,
                android.hardware.hdmi.HdmiDeviceInfo.class, boolean.class, int.class, String.class, android.os.Bundle.class);
        create.setAccessible(true);
        inputs.put(create.newInstance(resolve, "com.android.tv.hdmi/.HdmiInputService/HW" + port, TvInputInfo.TYPE_HDMI, true,
                label, 0, null, null, null, null, false, false, 0, null, false, 0, null, null),
                connected ? TvInputManager.INPUT_STATE_CONNECTED : TvInputManager.INPUT_STATE_DISCONNECTED);
        return this;
    }

    public void install() {
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(ITvInputManager.class.getClassLoader(),
                new Class<?>[] {ITvInputManager.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getTvInputList": return new ArrayList<>(inputs.keySet());
                case "getTvInputInfo":
                case "getTvInputState":
                    for (Map.Entry<TvInputInfo, Integer> input : inputs.entrySet())
                        if (input.getKey().getId().equals(args[0]))
                            return method.getName().equals("getTvInputInfo") ? input.getKey() : input.getValue();
                    return method.getName().equals("getTvInputInfo") ? null : TvInputManager.INPUT_STATE_DISCONNECTED;
                // No binder here, unlike real AIDL service objects, whose asBinder returns
                // themselves.
                case "asBinder": return null;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                // All other calls, callback registration included, do nothing and return false,
                // zero, an empty list or null.
                default:
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return type == List.class ? new ArrayList<>() : null;
            }
        });
        ShadowServiceManager.addBinderService(android.content.Context.TV_INPUT_SERVICE, ITvInputManager.class, service);
    }
}
