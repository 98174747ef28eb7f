/*
 * Bridges app code to the Flutter embedding and the platform: it applies site-routing records and
 * loads their settings, forwards accessibility actions, routes and redispatches key events, fans
 * out window layout changes, serves an event channel's listen and cancel calls, serializes
 * snapshots and sends channel messages. The three untyped fields hold different types depending on
 * which method is called, so each instance is only usable with the methods whose casts match how
 * it was built. Key handling pairs with redispatch through a shared event set. The companion holds
 * a lazily built shared instance and an AES key from the Android keystore.
 */
package app.platform.channel

import android.app.Activity
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.InputType
import android.text.Selection
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import app.tunnel.SettingsWriter
import app.tunnel.SiteRoutingException
import app.tunnel.SiteRoutingRecord
import app.tunnel.SiteRoutingSettings
import messaging.BinaryReplyHandler
import messaging.BinaryMessenger
import messaging.MessageCodec
import textspan.SpannedText
import engine.EngineSettings
import io.flutter.embedding.engine.FlutterJNI
import app.tunnel.HostHelper
import io.flutter.view.AccessibilityBridge
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import ralrilor.EmbedderView
import ralrilor.KeyEventCallback
import ralrilor.KeyboardHandler
import kotlin.math.max
import kotlin.math.min
import messaging.ChannelReplyWrapper
import messaging.ChannelStreamHandler
import messaging.EventSinkImpl
import messaging.ReplyCallback
import messaging.ValueEncoder
import net.beltevan.vpn.MainActivity
import function.Consumer
import textspan.WorkerPool
import windowlayout.LayoutListenerRegistry
import androidx.window.layout.WindowLayoutInfo

/**
 * Every method casts primary, secondary and storage to its own expected types, so calling a method
 * on an instance filled for another purpose throws ClassCastException.
 */
class PlatformBridge(
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
    @JvmField var storage: Any?
) : ChannelStreamHandler {

    /**
     * All three fields start null, so any method that casts a field to a non-null type fails until
     * the fields are assigned.
     */
    constructor() : this(null, null, null) {
    }
    
    /**
     * Expects primary to be a SettingsWriter and storage the current record. The new record
     * replaces storage only after the writer accepts its fingerprint. On a false result or an
     * exception, the old fingerprint is written back and false is returned.
     */
    fun applySite(record: SiteRoutingRecord): Boolean {
        val writer = this.primary as SettingsWriter
        val current = this.requireSettings()
        if (record == current) {
            return true
        }
        
        // An exception from fingerprint or accept, or a non-Boolean result from accept, ends up as
        // a failure here rather than propagating.
        val result = runCatching {
            val payload = record.fingerprint()
            writer.accept(payload) as Boolean
        }
        val success = result.getOrDefault(false)
        
        if (!success) {
            // The rollback is best effort: its result is ignored and any exception it throws is
            // swallowed.
            runCatching {
                val rollbackPayload = current.fingerprint()
                writer.accept(rollbackPayload)
            }
            return false
        }
        
        this.storage = record
        return true
    }

    /**
     * Expects secondary to be the FlutterJNI instance; the call is passed through unchanged.
     */
    fun dispatchSemanticsAction(id: Int, arg: AccessibilityBridge.Action) {
        (this.secondary as FlutterJNI).dispatchSemanticsAction(id, arg)
    }

    fun dispatchSemanticsActionWithArgs(id: Int, arg: AccessibilityBridge.Action, args: Serializable) {
        (this.secondary as FlutterJNI).dispatchSemanticsAction(id, arg, args)
    }

    /**
     * Secondary holds the events this class is currently redispatching. Finding the event there
     * means it has come back from redispatchKeyEvent, so it is removed and false lets the system
     * handle it. Otherwise every handler gets its own responder that shares one KeyEventCallback.
     * True is returned at once, because the handlers decide later through that callback.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val handlers = primary as Array<KeyboardHandler>?
        if ((secondary as HashSet<KeyEvent>).remove(event)) {
            return false
        }
        // Primary must be a non-null handler array here, or the !! throws. An empty array sends
        // the event straight to redispatch.
        if (handlers!!.isNotEmpty()) {
            // We have an event handler. Send the event there.
            val callback = KeyEventCallback(this, event)
            for (handler in handlers) {
                val responder = KeyEventCallback.Callback()
                responder.callback = callback
                responder.handled = false
                handler.handleEvent(event, responder)
            }
            return true
        }
        redispatchKeyEvent(event)
        return true
    }

    /**
     * Expects storage to be the EmbedderView and does nothing when it is null. It first tries to
     * apply the key to the focused text field, and only otherwise re-sends it through the view
     * hierarchy.
     */
    fun redispatchKeyEvent(event: KeyEvent) {
        val set = secondary as HashSet<KeyEvent>
        val embedderView = storage as EmbedderView? ?: return
        val textInputPlugin = embedderView.textInputPlugin
        var handled = false
        val inputMethodManager = textInputPlugin.inputMethodManager
        val act = inputMethodManager.isAcceptingText
        if (act) {
            val inputConnection = textInputPlugin.inputConnection
            if (inputConnection != null) {
                val editable = inputConnection.editable
                val action = event.action
                val keyCode = event.keyCode
                // Only key-down events are applied to the text field; key-up events always fall
                // through to the view dispatch below.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        handled = inputConnection.handleHorizontalMovement(true, event.isShiftPressed)
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        handled = inputConnection.handleHorizontalMovement(false, event.isShiftPressed)
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        handled = inputConnection.handleVerticalMovement(true, event.isShiftPressed)
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        handled = inputConnection.handleVerticalMovement(false, event.isShiftPressed)
                    } else {
                        val editorInfo = inputConnection.editorInfo
                        // Enter in a single-line field fires the field's IME action instead of
                        // inserting a newline.
                        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                            (editorInfo.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0
                        ) {
                            val actionType = editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
                            inputConnection.performEditorAction(actionType)
                            handled = true
                        } else {
                            // Orders the selection ends, since the anchor may lie after the
                            // cursor. Example: anchor 5, cursor 2 gives start 2 and end 5, so
                            // three characters are deleted, the typed character goes in at 2, and
                            // the cursor moves to 3.
                            val selectionStart = min(
                                Selection.getSelectionStart(editable),
                                Selection.getSelectionEnd(editable)
                            )
                            val selectionEnd = max(
                                Selection.getSelectionStart(editable),
                                Selection.getSelectionEnd(editable)
                            )
                            val unicodeChar = event.unicodeChar
                            // A negative position means there is no selection, and a unicodeChar
                            // of 0 means the key produces no character; both leave the event
                            // unhandled.
                            if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                // The batch groups the delete, insert and selection change so the
                                // input method sees them as one edit.
                                inputConnection.beginBatchEdit()
                                if (selectionStart != selectionEnd) {
                                    editable!!.delete(selectionStart, selectionEnd)
                                }
                                editable!!.insert(selectionStart, unicodeChar.toChar().toString())
                                inputConnection.setSelection(selectionStart + 1, selectionStart + 1)
                                inputConnection.endBatchEdit()
                                handled = true
                            }
                        }
                    }
                }
            }
        }

        // The event is added to the set before dispatch so handleKeyEvent recognises it and
        // returns false. If it is still in the set afterwards, something consumed it before
        // handleKeyEvent ran, which is logged.
        if (!handled) {
            set.add(event)
            embedderView.rootView.dispatchKeyEvent(event)
            if (set.remove(event)) {
                Log.w(
                    "KeyboardManager",
                    "A redispatched key event was consumed before reaching KeyboardManager"
                )
            }
        }
    }

    /**
     * Expects storage to be a WeakHashMap keyed by activity, secondary a lock and primary a
     * HostHelper whose target is the listener registry. The map is compared and updated under the
     * lock, but listeners are called after it is released.
     */
    fun updateWindowLayout(activity: Activity, newLayout: WindowLayoutInfo) {
        val layoutByActivity = this.storage as WeakHashMap<Activity, WindowLayoutInfo>
        val lock = this.secondary as ReentrantLock
        
        lock.lock()
        try {
            // Skip the listeners when the layout for this activity is unchanged
            if (newLayout == layoutByActivity[activity]) {
                return
            }
            // Weak keys let an entry go away once its activity is no longer referenced elsewhere.
            layoutByActivity.put(activity, newLayout)
        } finally {
            lock.unlock()
        }
        
        val hostHelper = this.primary as HostHelper
        val listenerRegistry = hostHelper.target as LayoutListenerRegistry

        // Listeners for other activities are skipped; each matching listener stores the layout
        // before its consumer receives it.
        for (listener in listenerRegistry.listeners) {
            if (listener.activity != activity) {
                continue
            }
            listener.layout = newLayout
            listener.consumer.accept(newLayout)
        }
    }

    /**
     * Secondary holds the current sink. Storage is another PlatformBridge whose secondary is the
     * channel name, used only in log tags, and whose storage is the method codec. Unknown methods
     * get a null reply.
     */
    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReplyHandler) {
        val channelCache = this.secondary as AtomicReference<EventSinkImpl?>

        val hostHelper = this.primary as HostHelper
        val channelName = (this.storage as PlatformBridge).secondary as String
        val methodCodec = (this.storage as PlatformBridge).storage as MessageCodec
        val method = methodCodec.decodeMethodCall(buffer).method as String
        when (method) {
            "listen" -> {
                val newSink = EventSinkImpl(this)
                // A new sink always replaces the old one; if one existed, the activity's listener
                // is cleared before the new sink is attached.
                if (channelCache.getAndSet(newSink) != null) {
                    try {
                        (hostHelper.target as MainActivity).codeListener = null
                    } catch (e: RuntimeException) {
                        Log.e("EventChannel#$channelName", "Failed to close existing event stream", e)
                    }
                }

                // Attach the new sink to the activity
                try {
                    val activity = hostHelper.target as MainActivity
                    activity.codeListener = newSink
                    
                    // If there's a pending code for this channel, send it immediately
                    if (activity.pendingCode != null) {
                        // A code received while no listener was attached is delivered once to the
                        // new sink, then cleared.
                        newSink.onCodeReceived(activity.pendingCode!!)
                        activity.pendingCode = null
                    }
                    reply.reply(methodCodec.encodeSuccessEnvelope(null))
                } catch (e: RuntimeException) {
                    // Resetting the cache after a failed attach makes a later cancel report that
                    // no stream is active.
                    channelCache.set(null)
                    Log.e("EventChannel#$channelName", "Failed to open event stream", e)
                    reply.reply(methodCodec.encodeErrorEnvelope("error", e.message, null))
                }
            }
            "cancel" -> {
                // getAndSet(null) hands the sink to exactly one caller, so concurrent or repeated
                // cancels close it once and the rest get an error envelope.
                val existing = channelCache.getAndSet(null)
                if (existing != null) {
                    try {
                        val activity = hostHelper.target as MainActivity
                        activity.codeListener = null
                        reply.reply(methodCodec.encodeSuccessEnvelope(null))
                    } catch (e: RuntimeException) {
                        Log.e("EventChannel#$channelName", "Failed to close event stream", e)
                        reply.reply(methodCodec.encodeErrorEnvelope("error", e.message, null))
                    }
                } else {
                    reply.reply(methodCodec.encodeErrorEnvelope("error", "No active stream to cancel", null))
                }
            }
            else -> reply.reply(null)
        }
    }

    /**
     * Synchronized on this instance. The excluded domains are copied into a new list so the
     * returned settings do not share the stored collection.
     */
    @Synchronized
    fun loadSettings(): SiteRoutingSettings {
        val settings = this.requireSettings().settings
        val domains = settings.excludedDomains.toList()
        return SiteRoutingSettings(settings.enabled, settings.bypassRussianDomains, domains)
    }

    /**
     * Expects storage to hold the current record; when it is null, a SiteRoutingException is
     * thrown with an error code and a user-facing message.
     */
    fun requireSettings(): SiteRoutingRecord {
        return this.storage as SiteRoutingRecord? ?: throw SiteRoutingException(
            "site_routing_storage",
            "Не удалось прочитать или сохранить настройки сайтов. Попробуйте ещё раз."
        )
    }

    // Serializes the snapshot (format version 1, two strings, then the entries),
    // transforms the bytes and hands them to the writer; a null snapshot is passed on as null.
    fun save(snapshot: PlatformBridge?) {
        // Storage is a SpannedText whose spans field is the final writer and whose language field
        // transforms the serialized bytes.
        val store = this.storage as SpannedText
        val writer = store.spans as Consumer
        if (snapshot == null) {
            // check throws IllegalStateException when the writer returns false, here and after a
            // non-null save.
            check(writer.accept(null) as Boolean)
        } else {
            val entries = snapshot.storage as LinkedHashMap<String, String>
            val stream = ByteArrayOutputStream()
            DataOutputStream(stream).use { output ->
                output.writeInt(1)
                output.writeUTF(snapshot.primary as String)
                output.writeUTF(snapshot.secondary as String)
                output.writeInt(entries.size)
                for ((key, value) in entries) {
                    output.writeUTF(key)
                    output.writeUTF(value)
                }
            }
            val plain = stream.toByteArray()
            // Payloads are limited to 8 MiB
            require(plain.size <= 8 * 1024 * 1024)
            val transformed = (store.language as Consumer).accept(plain) as ByteArray
            require(transformed.size <= 8 * 1024 * 1024)
            check(writer.accept(transformed) as Boolean)
        }
    }

    /**
     * Expects primary to be the messenger, secondary the channel name and storage the encoder. A
     * reply wrapper is created only when a callback is given.
     */
    fun send(message: Serializable?, callback: ReplyCallback?) {
        (this.primary as BinaryMessenger).send(
            this.secondary as String,
            (this.storage as ValueEncoder).encode(message),
            if (callback == null) null else ChannelReplyWrapper(0, this, callback)
        )
    }

    companion object {
        @JvmField var instance: PlatformBridge? = null

        @JvmStatic
        fun getInstance(): PlatformBridge {
            // Returns the cached bridge once one exists; otherwise builds one and caches it.
            val current = instance
            if (current != null) {
                return current
            }

            val dartTaskRunner = WorkerPool(2)
            val handlerThreadGroup = BackgroundThreadFactory()
            handlerThreadGroup.counter = 0
            val backgroundExecutor = Executors.newCachedThreadPool(handlerThreadGroup)
            val flutterJni = FlutterJNI()
            // Settings start not ready and share the same cached executor that becomes the
            // bridge's storage, while the two-worker pool becomes its secondary.
            val engineSettings = EngineSettings().apply {
                this.ready = false
                this.jni = flutterJni
                this.executor = backgroundExecutor
            }
            return PlatformBridge(engineSettings, dartTaskRunner, backgroundExecutor).also {
                instance = it
            }
        }

        @JvmStatic
        fun getOrCreateSecretKey(): SecretKey {
            // Loading with null initialises the Android keystore provider. An existing key under
            // the alias is returned unchanged, so one key is used across launches.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val alias = "beltevan_presence_store_v1"
            if (keyStore.containsAlias(alias)) {
                val entry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
                return entry.secretKey
            }
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // AES for GCM with no padding. Randomized encryption is required, so callers must let
            // the cipher generate the IV rather than supply their own.
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
            keyGenerator.init(spec)
            return keyGenerator.generateKey()
        }
    }
}
