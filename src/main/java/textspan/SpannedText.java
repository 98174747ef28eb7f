/*
 * A multi-purpose holder whose four untyped fields are read under different casts by each group of
 * methods. As accessibility text, text and spans build a SpannableString with per-range TTS and
 * locale spans, plus whole-text URL and locale spans. As a method channel, text is a
 * BinaryMessenger, spans the channel name, language the codec and url an optional task queue, used
 * by send and handler. As a list view, url is a DataBuffer of pairs read by get, removeAt and
 * toArray. log reads url as a Logger instead.
 */
package textspan;

import messaging.BinaryMessenger;
import messaging.ChannelReplyWrapper;
import messaging.DefaultCodec;
import messaging.MessageCodec;
import messaging.MethodCallHandler;
import results.MethodResult;
import com.getkeepsafe.relinker.ReLinker.Logger;
import collection.DataBuffer;
import spans.SpanKind;
import io.flutter.view.AccessibilityBridge.LocaleStringAttribute;
import io.flutter.view.AccessibilityBridge.StringAttribute;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// The four fields take different roles depending on the constructor used:
// span text, method channel or a view over a DataBuffer.
public final class SpannedText {
    public Object text;
    public Object spans;
    public Object language;
    public Object url;

    public SpannedText(Object text, Object spans, Object language, Object url) {
        this.text = text;
        this.spans = spans;
        this.language = language;
        this.url = url;
    }

    /**
     * Equal when o is the same object, or a Set of the same size whose elements set contains. If
     * containsAll throws on a null or wrongly typed element, the result is false instead of an
     * exception.
     */
    public static boolean setsEqual(Set set, Object o) {
        if (set == o) return true;
        if (!(o instanceof Set)) return false;
        Set<?> oSet = (Set<?>) o;
        try {
            return set.size() == oSet.size() && set.containsAll(oSet);
        } catch (NullPointerException | ClassCastException ignored) {
            return false;
        }
    }

    public SpannableString buildSpannable()
    {
        // With no text there is no spannable. The whole-text spans below also rely on text being
        // non-null.
        if ((String)text == null)
            return null;

        SpannableString s = new SpannableString((String) text);
        if ((List<StringAttribute>)spans != null)
            for (StringAttribute span : (List<StringAttribute>) spans) {
                // Ordinal 0 adds a verbatim TtsSpan and ordinal 1 adds a LocaleSpan from the
                // entry's locale tag. Any other kind is skipped. Each span covers the entry's
                // start..end range.
                switch (SpanKind.ordinalOf(span.type)) {
                    case 0:
                        s.setSpan(
                                new TtsSpan.Builder<>(
                                        TtsSpan.TYPE_VERBATIM


                                ).build(),
                                span.start,
                                span.end,
                                0);
                        break;
                    case 1:
                        LocaleStringAttribute ls = (LocaleStringAttribute) span;
                        Locale locale = Locale.forLanguageTag(ls.locale);
                        s.setSpan(
                                new LocaleSpan(locale),
                                ls.start,
                                ls.end,
                                0);
                        break;
                }
            }

        // The URL and language spans each cover 0 to the text length and are skipped when null or
        // empty.
        if ((String)this.url != null && !((String)this.url).isEmpty())
            s.setSpan(
                    new URLSpan((String)this.url),
                    0,
                    ((String)text).length(),
                    0);

        if ((String)language != null && !((String)language).isEmpty()) {
            Locale locale = Locale.forLanguageTag((String) this.language);
            s.setSpan(
                    new LocaleSpan(locale),
                    0,
                    ((String)this.text).length(),
                    0);
        }

        return s;
    }

    public SpannedText() {
    }

    /**
     * The buffer stores two slots per entry, so entry index maps to slot index*2+offset. For
     * example, index 3 with offset 1 reads slot 7.
     */
    public Object get(int index, int offset) {
        return ((DataBuffer)this.url).array[index * 2 + offset];
    }

    public void removeAt(int index) {
        ((DataBuffer)this.url).removeAt(index);
    }

    public SpannedText(DataBuffer buffer) {
        this.url = buffer;
    }

    public File name(Context context) {
        // null check
        ((FlutterDirProvider) this.spans).getClass();
        // The only check is that spans is non-null. The file is the platform-mapped flutter
        // library name, such as libflutter.so on Android, inside the app's private lib directory.
        String fileName = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", 0), fileName);
    }

    /**
     * Encodes the call with the codec held in language and sends it on the channel named by spans.
     * When result is null, no reply wrapper is attached.
     */
    public void send(String method, Object arguments, MethodResult result) {
        ((BinaryMessenger)this.text).send((String)this.spans, ((MessageCodec)this.language).encodeMethodCall(new MethodCall(method, arguments, 11, false)), result == null ? null : new ChannelReplyWrapper(1, this, result));
    }

    public void log(String format, Object... args) {
        // The message is formatted with Locale.US even when no Logger is set, and dropped if url
        // is null.
        String message = String.format(Locale.US, format, args);
        if ((Logger)this.url != null) {
            ((Logger) this.url).log(message);
        }

    }

    /**
     * A non-null handler is wrapped in a MethodCall tagged 12 and bound to this channel. A null
     * handler clears the channel's handler. The task-queue overload is used only when url holds a
     * queue.
     */
    public void handler(MethodCallHandler callHandler) {
        BinaryMessenger messenger = (BinaryMessenger)this.text;
        String channelName = (String)this.spans;
        FlutterDirProvider taskQueue = (FlutterDirProvider)this.url;
        MethodCall noWrapper = null;
        if (taskQueue != null) {
            MethodCall queuedWrapper = noWrapper;
            if (callHandler != null) {
                queuedWrapper = new MethodCall(12, this, callHandler);
            }

            messenger.setMessageHandler(channelName, queuedWrapper, taskQueue);
        } else {
            MethodCall wrapper = noWrapper;
            if (callHandler != null) {
                wrapper = new MethodCall(12, this, callHandler);
            }

            messenger.setMessageHandler(channelName, wrapper);
        }

    }

    /**
     * Follows the Collection.toArray(T[]) contract. An array that is too small is replaced by a
     * new one of the same component type with exactly size slots. A larger array gets null at
     * index size. Example: size 2 into length 4 fills slots 0 and 1 and sets slot 2 to null.
     * offset picks which slot of each pair is copied.
     */
    public Object[] toArray(Object[] array, int offset) {
        int size = ((DataBuffer)this.url).size;
        Object[] target = array;
        if (array.length < size) {
            target = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
        }

        for(int i = 0; i < size; ++i) {
            target[i] = this.get(i, offset);
        }

        if (target.length > size) {
            target[size] = null;
        }

        return target;
    }

    public SpannedText(BinaryMessenger messenger, String name) {
        // Uses the default codec and no task queue, so handler registers without a queue.
        this(messenger, name, DefaultCodec.INSTANCE, (FlutterDirProvider)null);
    }
}
