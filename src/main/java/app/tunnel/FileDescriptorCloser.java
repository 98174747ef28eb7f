/*
 * Closes a raw FileDescriptor through Os.close at most once, guarded by an AtomicBoolean. Repeated
 * or concurrent calls after the first do nothing.
 */
package app.tunnel;

import android.system.Os;

import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicBoolean;
import app.result.ResultUtils;

public final class FileDescriptorCloser implements AutoCloseable {
    public final FileDescriptor fd;
    public final AtomicBoolean closed;

    public FileDescriptorCloser(FileDescriptor fileDescriptor) {
        this.fd = fileDescriptor;
        this.closed = new AtomicBoolean(false);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        if (this.closed.compareAndSet(false, true)) {
            try {
                Os.close(this.fd);
            } catch (Throwable th) {
                // A failing close is caught and wrapped, not rethrown. The flag stays set, so
                // there is no second attempt.
                ResultUtils.failure(th);
            }
        }
    }
}
