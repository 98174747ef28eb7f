// Stand-in for the Flutter engine's Dart task runner: a pool of the given number of threads.
package textspan;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkerPool extends ThreadPoolExecutor {
    public WorkerPool(int threads) {
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
