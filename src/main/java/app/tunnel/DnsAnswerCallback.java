/*
 * DnsResolver callback that turns one DNS answer into a short address list for a LatencyProbe and
 * then releases the thread waiting on the latch. On a successful answer that has not been
 * cancelled, it interleaves IPv6 and non-IPv6 addresses, starting with the family of the first
 * record. It keeps at most four addresses and stores them in the shared AtomicReference. On a
 * rejected answer or an error it stores nothing and only counts the latch down.
 */
package app.tunnel;

import android.net.DnsResolver;
import android.os.CancellationSignal;

import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import app.util.CollectionUtils;
import app.util.EmptyLists;

public final class DnsAnswerCallback implements DnsResolver.Callback {
    public final CancellationSignal cancellationSignal;
    public final AtomicReference result;
    public final LatencyProbe attempt;
    public final CountDownLatch latch;

    public DnsAnswerCallback(CancellationSignal cancellationSignal, LatencyProbe latencyProbe, AtomicReference atomicReference, CountDownLatch countDownLatch) {
        this.cancellationSignal = cancellationSignal;
        this.attempt = latencyProbe;
        this.result = atomicReference;
        this.latch = countDownLatch;
    }

    @Override
    public final void onAnswer(Object obj, int rcode) {
        List list = (List) obj;
        // rcode 0 is the standard success response code. A non-zero code, a cancelled signal or a
        // cancelled probe leaves the reference untouched.
        if (rcode == 0 && !this.cancellationSignal.isCanceled() && !this.attempt.cancelled.get()) {
            if (!list.isEmpty()) {
                if (list.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                Object first = list.get(0);
                boolean z = first instanceof Inet6Address;
                // Split by address family, the family of the first answer going first.
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                for (Object obj2 : list) {
                    if ((obj2 instanceof Inet6Address) == z) {
                        arrayList.add(obj2);
                    } else {
                        arrayList2.add(obj2);
                    }
                }
                // Interleave both families into a read-only list.
                Iterator it = arrayList.iterator();
                Iterator it2 = arrayList2.iterator();
                ArrayList interleaved = new ArrayList(10);
                list = interleaved;
                // Takes one address from each list in turn until both are drained. For example,
                // answers [A6, B6, C4] split into [A6, B6] and [C4], which interleave to [A6, C4,
                // B6].
                while (true) {
                    if (!it.hasNext() && !it2.hasNext()) {
                        break;
                    }
                    if (it.hasNext()) {
                        interleaved.add(it.next());
                    }
                    if (it2.hasNext()) {
                        interleaved.add(it2.next());
                    }
                }
                list = java.util.Collections.unmodifiableList(interleaved);
                if (interleaved.isEmpty()) {
                    list = EmptyLists.EMPTY;
                }
            }
            // Keep at most the first four addresses.
            List limited;
            // Because the list alternates, keeping the first four still keeps two of each family
            // whenever each family has at least two addresses.
            if (4 < list.size()) {
                ArrayList firstFour = new ArrayList(4);
                int taken = 0;
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    firstFour.add(iterator.next());
                    if (++taken == 4) {
                        break;
                    }
                }
                limited = CollectionUtils.toList(firstFour);
            } else {
                limited = CollectionUtils.toList(list);
            }
            this.result.set(limited);
        }
        // Reached on both the stored and the rejected path, so the waiting thread is released
        // either way.
        this.latch.countDown();
    }

    @Override
    public final void onError(DnsResolver.DnsException dnsException) {
        // Errors store nothing, so the waiter sees whatever the reference already held.
        this.latch.countDown();
    }
}
