// Stand-in for the Flutter engine's named thread factory: threads "flutter-worker-N".
package app.platform.channel;

import java.util.concurrent.ThreadFactory;

public class BackgroundThreadFactory implements ThreadFactory {
    public int counter;

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName("flutter-worker-" + counter++);
        return thread;
    }
}
