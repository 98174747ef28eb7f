// Stand-in for the Flutter embedding's BinaryMessenger.TaskQueue, as the files name it.
package textspan;

public interface FlutterDirProvider {
}
