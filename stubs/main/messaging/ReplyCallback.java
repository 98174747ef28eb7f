// Stand-in for the Flutter embedding's BasicMessageChannel.Reply.
package messaging;

public interface ReplyCallback {
    void reply(Object reply);
}
