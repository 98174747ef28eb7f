package links;

/**
 * Receives the codes of deep links while the Dart side listens.
 */
public interface CodeListener {
    void onCodeReceived(String code);
}
