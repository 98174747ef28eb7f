/*
 * Exercises engine-side pieces in isolation: method and message channels over a loopback messenger
 * using the standard codec, key event fan-out to responders and redispatch into a text field, key
 * reply decoding and event synthesis, accessibility spans and semantics actions, window layout
 * updates and flow collection, and the shared bridge, library path, logging and map-backed views.
 * Loopback answers synchronously, so each send's reply has already been delivered when the call
 * returns, and the tests can assert straight after sending. The @After hook resets the static
 * input-method flag that one test turns on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.window.layout.WindowLayoutInfo;
import app.platform.channel.PlatformBridge;
import collection.DataBuffer;
import engine.EngineSettings;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.InputConnectionAdaptor;
import app.tunnel.HostHelper;
import io.flutter.view.AccessibilityBridge;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import messaging.BinaryMessenger;
import messaging.BinaryReplyHandler;
import messaging.ChannelStreamHandler;
import messaging.DefaultCodec;
import ralrilor.EmbedderView;
import ralrilor.KeyEventData;
import ralrilor.KeyEventHandler;
import ralrilor.KeyEventRunnable;
import ralrilor.KeyReplyCallback;
import ralrilor.KeyboardHandler;
import ralrilor.MethodCallDispatcher;
import ralrilor.RalriLorResponder;
import results.MethodResult;
import standin.StandInInputMethodManager;
import textspan.FlutterDirProvider;
import textspan.MethodCall;
import textspan.SpannedText;
import vpn.flow.ConnectFlowCoroutineKt;
import windowlayout.LayoutListenerRegistry;

// The Flutter engine pieces that the project's own files hold.
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    // A messenger whose other side (the Dart side) answers each message with reply.
    static final class Loopback implements BinaryMessenger {
        /**
         * Each sent message as {channel, buffer}, in send order.
         */
        final List<Object[]> sent = new ArrayList<>();
        /**
         * Each registration as {channel, handler, queue}; queue is null for the two-argument
         * overload.
         */
        final List<Object[]> handlers = new ArrayList<>();
        /**
         * The encoded reply handed to every callback; it must already be flipped, and null stands
         * for no answer.
         */
        ByteBuffer reply;

        public void send(String channel, ByteBuffer message, BinaryReplyHandler callback) {
            // Flips the written buffer so the recorded copy reads from its start when the tests
            // decode it.
            message.flip();
            sent.add(new Object[]{channel, message});
            // Replies synchronously; with no callback the message is still recorded.
            if (callback != null) callback.reply(reply);
        }

        public void setMessageHandler(String channel, ChannelStreamHandler handler) {
            handlers.add(new Object[]{channel, handler, null});
        }

        public void setMessageHandler(String channel, ChannelStreamHandler handler, FlutterDirProvider queue) {
            handlers.add(new Object[]{channel, handler, queue});
        }
    }

    /**
     * Records each outcome in call order: the value on success, "error <code>" on error, "not
     * implemented" otherwise.
     */
    static final class Result implements MethodResult {
        final List<Object> got = new ArrayList<>();

        public void success(Object result) {
            got.add(result);
        }

        public void error(String code, String message, Object details) {
            got.add("error " + code);
        }

        public void notImplemented() {
            got.add("not implemented");
        }
    }

    @After
    public void keyboardDown() {
        // The flag is static, so leaving it on would let later tests see a text field that accepts
        // input.
        StandInInputMethodManager.acceptingText = false;
    }

    @Test
    public void methodAndMessageChannelsEncodeSendAndDeliverReplies() {
        Loopback messenger = new Loopback();
        SpannedText channel = new SpannedText(messenger, "c");
        Result result = new Result();
        // Encoding leaves the position at the end; flip makes the envelope readable before it is
        // used as the reply.
        messenger.reply = DefaultCodec.INSTANCE.encodeSuccessEnvelope(List.of(1, "a"));
        messenger.reply.flip();
        channel.send("m", java.util.Map.of("k", true), result);
        MethodCall call = DefaultCodec.INSTANCE.decodeMethodCall((ByteBuffer) messenger.sent.get(0)[1]);
        assertEquals("m", call.method);
        assertEquals(java.util.Map.of("k", true), call.arguments);
        // An error envelope reaches result.error and is recorded as "error bad".
        messenger.reply = DefaultCodec.INSTANCE.encodeErrorEnvelope("bad", "no", null);
        messenger.reply.flip();
        channel.send("m", null, result);
        // A null reply is reported as notImplemented.
        messenger.reply = null;
        channel.send("m", null, result);
        // With no result the call is still sent, so four messages go out but only three outcomes
        // are recorded.
        channel.send("m", null, null);
        assertEquals(List.of(List.of(1, "a"), "error bad", "not implemented"), result.got);
        assertEquals(4, messenger.sent.size());

        // Registering wraps the handler in a MethodCall, which is what the messenger receives;
        // registering null passes null on.
        channel.handler((call1, reply) -> reply.success(call1.method + "!"));
        channel.handler(null);
        // The four-argument form passes its queue through to the three-argument registration.
        new SpannedText(messenger, "q", DefaultCodec.INSTANCE, new FlutterDirProvider() { }).handler((call1, reply) -> reply.success(null));
        assertTrue(messenger.handlers.get(0)[1] instanceof MethodCall && messenger.handlers.get(1)[1] == null && messenger.handlers.get(2)[2] != null);
        ByteBuffer[] answer = new ByteBuffer[1];
        ((MethodCall) messenger.handlers.get(0)[1]).onMessage(flipped(DefaultCodec.INSTANCE.encodeMethodCall(new MethodCall("hi", null, 11, false))), r -> answer[0] = r);
        answer[0].flip();
        assertEquals("hi!", DefaultCodec.INSTANCE.decodeEnvelope(answer[0]));

        PlatformBridge messages = new PlatformBridge(messenger, "msg", DefaultCodec.INSTANCE);
        messenger.reply = flipped(DefaultCodec.INSTANCE.encode("pong"));
        Object[] got = new Object[1];
        messages.send("ping", reply -> got[0] = reply);
        assertEquals("pong", got[0]);
        // Index 4, because the four method sends came first.
        assertEquals("ping", DefaultCodec.INSTANCE.decode((ByteBuffer) messenger.sent.get(4)[1]));
    }

    static ByteBuffer flipped(ByteBuffer buffer) {
        buffer.flip();
        return buffer;
    }

    @Test
    public void keyEventGoesToEachResponderAndIsRedispatchedWhenNoneHandlesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmbedderView view = new EmbedderView(activity);
        activity.setContentView(view);
        List<RalriLorResponder> responders = new ArrayList<>();
        KeyboardHandler handler = (event, callback) -> responders.add(callback);
        HashSet<KeyEvent> redispatched = new HashSet<>();
        // The same handler is registered twice, so one event yields two responders that each must
        // answer.
        PlatformBridge manager = new PlatformBridge(new KeyboardHandler[]{handler, handler}, redispatched, view);
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // Returns true while replies are still pending; the outcome is settled only when every
        // responder has answered.
        assertTrue(manager.handleKeyEvent(a));
        responders.get(0).onKeyEventHandled(false);
        responders.get(1).onKeyEventHandled(false);
        // After both answer false, the set is empty again.
        assertTrue(redispatched.isEmpty());

        // Selection 1..3 covers "el" in "hello".
        Editable text = new SpannableStringBuilder("hello");
        Selection.setSelection(text, 1, 3);
        EditorInfo info = new EditorInfo();
        info.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        InputConnectionAdaptor field = new InputConnectionAdaptor(view, info, text);
        view.textInputPlugin.inputConnection = field;
        StandInInputMethodManager.acceptingText = true;
        // With a field accepting text, the redispatched x replaces the selection: "h" + "x" +
        // "lo", with the cursor after the x.
        manager.redispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0));
        assertEquals("hxlo", text.toString());
        assertEquals(2, Selection.getSelectionStart(text));
        // Moves the cursor one place left, from 2 to 1.
        manager.redispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(1, Selection.getSelectionStart(text));
        // Enter performs the action set in imeOptions, which the field records.
        manager.redispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(EditorInfo.IME_ACTION_SEARCH, field.lastEditorAction);
        // An event already in the set counts as one the manager redispatched itself, so with no
        // handlers it is not consumed.
        assertFalse(new PlatformBridge(new KeyboardHandler[0], redispatched, view).handleKeyEvent(firstOf(redispatched, a)));
    }

    static KeyEvent firstOf(Set<KeyEvent> set, KeyEvent event) {
        set.add(event);
        return event;
    }

    @Test
    public void keyRepliesTellTheResponderAndRunnableSynthesizesItsEvent() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        RalriLorResponder responder = handled::add;
        KeyReplyCallback reply = new KeyReplyCallback(responder);
        // A first byte of 1 means handled and 0 means not handled; a null reply counts as not
        // handled.
        reply.reply(ByteBuffer.wrap(new byte[]{1}));
        reply.reply(ByteBuffer.wrap(new byte[]{0}));
        reply.reply(null);
        // The outer dispatcher passes the inner one's answer on: handled true gives true, a null
        // reply gives false.
        new MethodCallDispatcher(0, new MethodCallDispatcher(0, responder)).reply(new JSONObject().put("handled", true));
        new MethodCallDispatcher(0, new MethodCallDispatcher(0, responder)).reply(null);
        // Five answers in call order, from the three byte replies and the two JSON replies.
        assertEquals(List.of(true, false, false, true, false), handled);
        KeyEventHandler embedder = new KeyEventHandler();
        KeyEvent event = new KeyEvent(5L, 77L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // The synthesized record holds the logical key 0x61, the physical key 0x70004 and the
        // event's eventTime 77, not its downTime 5.
        new KeyEventRunnable(embedder, new KeyEventData(0x61L), 0x70004L, event, 0).run();
        assertTrue(java.util.Arrays.equals(new long[]{0, 0x61L, 0x70004L, 77L}, embedder.synthesized.get(0)));
    }

    @Test
    public void spannableCarriesTtsLocaleAndUrlSpansAndSemanticsReachTheEngine() {
        AccessibilityBridge.StringAttribute spell = new AccessibilityBridge.StringAttribute();
        spell.start = 0;
        spell.end = 2;
        spell.type = AccessibilityBridge.StringAttributeType.SPELLOUT;
        AccessibilityBridge.LocaleStringAttribute locale = new AccessibilityBridge.LocaleStringAttribute();
        locale.start = 2;
        locale.end = 4;
        locale.type = AccessibilityBridge.StringAttributeType.LOCALE;
        locale.locale = "fr";
        // Spell-out over 0..2, French over 2..4, with English as the whole-text locale and a link
        // over the whole text.
        SpannableString text = new SpannedText("abcd", List.of(spell, locale), "en", "https://x.example/").buildSpannable();
        assertEquals(1, text.getSpans(0, 4, TtsSpan.class).length);
        assertEquals("https://x.example/", text.getSpans(0, 4, URLSpan.class)[0].getURL());
        LocaleSpan[] locales = text.getSpans(0, 4, LocaleSpan.class);
        // One span comes from the fr attribute and one from the whole-text en locale.
        assertEquals(2, locales.length);
        // Without a string there is no spannable.
        assertNull(new SpannedText(null, null, null, null).buildSpannable());
        FlutterJNI jni = new FlutterJNI();
        PlatformBridge bridge = new PlatformBridge(null, jni, null);
        // Actions go straight to FlutterJNI, which keeps the node id, action and arguments for the
        // test to read.
        bridge.dispatchSemanticsAction(3, AccessibilityBridge.Action.TAP);
        assertEquals(AccessibilityBridge.Action.TAP, jni.lastAction);
        bridge.dispatchSemanticsActionWithArgs(4, AccessibilityBridge.Action.SET_TEXT, "t");
        assertEquals(4, jni.lastNodeId);
        assertEquals("t", jni.lastArguments);
    }

    @Test
    public void windowLayoutIsToldOnlyWhenItChangesAndFlowsReachTheConsumer() throws Exception {
        Activity one = Robolectric.buildActivity(Activity.class).get(), two = Robolectric.buildActivity(Activity.class).get();
        LayoutListenerRegistry registry = new LayoutListenerRegistry();
        List<Object> toldOne = new ArrayList<>(), toldTwo = new ArrayList<>();
        registry.listeners.add(new LayoutListenerRegistry.Listener(one, toldOne::add));
        registry.listeners.add(new LayoutListenerRegistry.Listener(two, toldTwo::add));
        PlatformBridge backend = new PlatformBridge(new HostHelper(0, registry), new ReentrantLock(), new WeakHashMap<>());
        WindowLayoutInfo folded = new WindowLayoutInfo(List.of("fold")), flat = new WindowLayoutInfo(List.of());
        backend.updateWindowLayout(one, folded);
        // A new but equal layout is not passed on, so change is detected by equality, not
        // identity.
        backend.updateWindowLayout(one, new WindowLayoutInfo(List.of("fold")));
        backend.updateWindowLayout(one, flat);
        assertEquals(List.of(folded, flat), toldOne);
        // Updates for activity one never reach the listener bound to activity two.
        assertTrue(toldTwo.isEmpty());
        // The listener keeps the last layout it was told.
        assertSame(flat, registry.listeners.get(0).layout);
        List<Object> collected = new ArrayList<>();
        // runBlocking drives the suspend function to completion, so collected is full when it
        // returns.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                ConnectFlowCoroutineKt.connectFlow(FlowKt.flowOf(folded, flat), collected::add, continuation));
        assertEquals(List.of(folded, flat), collected);
    }

    @Test
    public void sharedBridgeLibraryFileLoggingAndStorageViews() {
        PlatformBridge.instance = null;
        PlatformBridge shared = PlatformBridge.getInstance();
        assertSame(shared, PlatformBridge.getInstance());
        EngineSettings settings = (EngineSettings) shared.primary;
        // The shared bridge's settings hold a JNI handle, run on the bridge's own executor, and
        // are not ready until initialised.
        assertTrue(settings.jni != null && settings.executor == shared.storage && !settings.ready);
        File library = new SpannedText(null, new FlutterDirProvider() { }, null, null).name(RuntimeEnvironment.getApplication());
        // The library path is the app's lib directory plus the platform's mapped library name for
        // flutter.
        assertEquals(new File(RuntimeEnvironment.getApplication().getDir("lib", 0), System.mapLibraryName("flutter")), library);
        List<String> logged = new ArrayList<>();
        // Formats before logging: "%d.%s" with 1 and "5" gives "1.5"; with no logger nothing is
        // recorded and nothing fails.
        new SpannedText(null, null, null, (com.getkeepsafe.relinker.ReLinker.Logger) logged::add).log("%d.%s", 1, "5");
        new SpannedText(null, null, null, null).log("%d", 2);
        assertEquals(List.of("1.5"), logged);
        // Equal only for two sets holding the same elements; a list, or a set of a different size,
        // is not equal.
        assertTrue(SpannedText.setsEqual(Set.of(1, 2), Set.of(2, 1)));
        assertFalse(SpannedText.setsEqual(Set.of(1, 2), List.of(1, 2)) || SpannedText.setsEqual(Set.of(1), Set.of(1, 2)));
        DataBuffer buffer = new DataBuffer();
        buffer.put("a", 1);
        buffer.put("b", 2);
        buffer.put("c", 3);
        SpannedText view = new SpannedText(buffer);
        // get(1, 1) reads the value at index 1, which is 2 for key b.
        assertEquals(2, view.get(1, 1));
        view.removeAt(0);
        // After removing index 0, toArray with 0 yields the remaining keys.
        assertEquals(List.of("b", "c"), List.of(view.toArray(new String[0], 0)));
        Object[] larger = view.toArray(new Object[]{9, 9, 9, 9}, 1);
        // With 1 it yields values; the array is larger, so the slot after the last value is set to
        // null and later slots keep their contents, as Collection.toArray does.
        assertEquals(java.util.Arrays.asList(2, 3, null, 9), java.util.Arrays.asList(larger));
    }
}
