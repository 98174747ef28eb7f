// Stand-in for the Flutter embedding's KeyEmbedderResponder: no engine takes the synthesized
// events, so each is kept as {down, logical key, physical key, timestamp}.
package ralrilor;

import java.util.ArrayList;
import java.util.List;

public class KeyEventHandler {
    public final List<long[]> synthesized = new ArrayList<>();

    public void synthesizeEvent(boolean isDown, long logicalKey, long physicalKey, long timestamp) {
        synthesized.add(new long[]{isDown ? 1 : 0, logicalKey, physicalKey, timestamp});
    }
}
