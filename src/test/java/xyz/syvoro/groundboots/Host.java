package xyz.syvoro.groundboots;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.InitializationProvider;

import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What Android itself does at an app's start and Robolectric leaves out; shared by the start and the tests. */
final class Host {
    private Host() { }

    static void prepare(Application app) {
        // Android's HttpURLConnection is OkHttp's (the JDK's one refuses PATCH). Once per JVM.
        try { URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient())); } catch (Error alreadySet) { }
        // The manifest's androidx.startup provider starts WorkManager on a device.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // A device's network is validated; WorkManager's CONNECTED constraint waits for that.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
