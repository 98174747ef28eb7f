// Stand-in for the device the app runs on, loaded by the start and the tests through
// robolectric.properties: it adds the device keystore, gives the host's networks internet, and
// starts the loopback stand-ins for the account API and for the public addresses the tunnel
// checks, pointing the JVM's sockets at them.
package standin;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.security.Security;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network[] networks = manager.getAllNetworks();
        for (int i = 0; i < networks.length; i++) {
            setNetwork(manager, networks[i], i == 0 ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
        }
        LoopbackInternet.start();
    }

    // Gives a host network a transport and internet that the platform has validated.
    public static void setNetwork(ConnectivityManager manager, Network network, int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
    }
}
