// Stand-in for the device's DNS resolver, which Robolectric lacks: a query is answered by the
// JVM's own resolver, through the callback on the given executor.
package standin;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class StandInDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor, CancellationSignal cancellationSignal,
            DnsResolver.Callback<? super List<InetAddress>> callback) {
        executor.execute(() -> {
            try {
                List<InetAddress> answer = Arrays.asList(InetAddress.getAllByName(domain));
                if (cancellationSignal == null || !cancellationSignal.isCanceled()) callback.onAnswer(answer, 0);
            } catch (UnknownHostException e) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e));
            }
        });
    }
}
