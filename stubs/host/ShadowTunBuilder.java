// Host part (not app code): Robolectric has no VPN device, so VpnService.Builder.establish hands
// out a descriptor of a fresh temporary file standing in for the tunnel device. The builder's
// String forms parse with InetAddress.parseNumericAddress, which the JVM lacks, and its app check
// asks a package service that Robolectric leaves empty: both hand on to what the JVM and the
// shadowed PackageManager have.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject protected VpnService.Builder real;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Each call makes a new empty file, so reads hit end of file at once; a real establish
        // returns the tunnel interface, or null when the app is not prepared.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
        return real.addAddress(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
        return real.addRoute(InetAddress.getByName(address), prefix);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }
}
