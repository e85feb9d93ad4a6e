/*
 * Builds the User-Agent string sent with SDK requests, once per instance. It uses the app version,
 * OS release, device build fields, SIM operator and device id, followed by a bracketed list of
 * key=value facts. The constructor captures the context-derived objects, and getUserAgent
 * assembles the string lazily under a class-wide lock and caches it in a volatile field.
 */
package com.jaldatec.game.sdk.core.service.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidUserAgentProvider implements UserAgentProvider {

    private static final String APP_NAME = "Game SDK";

    PackageInfo info;
    TelephonyManager telephonyManager;
    ApplicationInfo appInfo;
    ClassLoader classLoader;

    protected volatile String userAgent;

    /**
     * Throws RuntimeException if the package manager does not know the app's own package name.
     */
    public AndroidUserAgentProvider(Context context) {
        appInfo = context.getApplicationInfo();
        telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        classLoader = context.getClassLoader();
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getUserAgent() {
        if (userAgent == null) {
            synchronized (AndroidUserAgentProvider.class) {
                if (userAgent == null) {
                    // If getDeviceId throws, the placeholder "imei" stays; a null id is formatted
                    // as "null".
                    String imei = "imei";
                    try {
                        imei = (telephonyManager == null) ? "no-imei" : telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        Ln.w(e);
                    }
                    // Produces a shape like "Game SDK/1.2 (Android 10; <Manufacturer> <Device> /
                    // <Brand> <Model>; <Operator>; <id>)".
                    String agent = String.format("%s/%s (Android %s; %s %s / %s %s; %s; %s)",
                            APP_NAME,
                            info.versionName,
                            Build.VERSION.RELEASE,
                            Strings.capitalize(Build.MANUFACTURER),
                            Strings.capitalize(Build.DEVICE),
                            Strings.capitalize(Build.BRAND),
                            Strings.capitalize(Build.MODEL),
                            Strings.capitalize((telephonyManager == null) ? "not-found" : telephonyManager.getSimOperatorName()),
                            imei);

                    List<String> additionals = new ArrayList<String>();
                    // preload is true only when the app carries FLAG_SYSTEM.
                    additionals.add("preload=" + ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM));
                    additionals.add("locale=" + Locale.getDefault());

                    // SystemProperties is a hidden platform class, so it is reached by reflection.
                    // Any failure is logged at debug level and the clientidbase entry is left out.
                    try {
                        Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");

                        Method get = systemProperties.getMethod("get", String.class);

                        additionals.add("clientidbase=" + get.invoke(systemProperties, "ro.com.google.clientidbase"));
                    } catch (Exception e) {
                        Ln.d(e);
                    }

                    // The list always holds at least the preload and locale entries, so the
                    // bracketed suffix is always added.
                    if (additionals.size() > 0) {
                        agent += "[" + Strings.join(";", additionals) + "]";
                    }
                    // Published only when complete, for callers that skip the lock.
                    userAgent = agent;
                }
            }
        }

        return userAgent;
    }
}
