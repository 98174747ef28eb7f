// Stand-in for handing a descriptor over by number, which Robolectric's descriptors cannot do:
// a detached descriptor is kept under its number, so adoptFd and fromFd find it again; a
// descriptor that the host has open is duplicated by opening it again through /proc.
package standin;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class StandInParcelFileDescriptor extends ShadowParcelFileDescriptor {
    static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();

    @RealObject ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        int fd = self.getFd();
        DETACHED.put(fd, self);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) throws IOException {
        ParcelFileDescriptor descriptor = DETACHED.remove(fd);
        if (descriptor == null) throw new IOException("Unknown descriptor " + fd);
        return descriptor;
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        ParcelFileDescriptor descriptor = DETACHED.get(fd);
        if (descriptor == null) throw new IOException("Unknown descriptor " + fd);
        return descriptor.dup();
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        int number = ReflectionHelpers.getField(fd, "fd");
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
