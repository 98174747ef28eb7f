/*
 * Answers platform channel method calls for the main activity, with one handler group chosen by
 * the index given at construction. Index 0 covers VPN connect, disconnect, status, network
 * context, config fingerprint, presence settings and a ping cache in SharedPreferences. Index 1
 * reports the device id and info, 2 opens a document picker, and 3 opens the account page or hands
 * over a pending code. Any other index reads, saves or clears an AES-GCM encrypted session. Most
 * paths answer the MethodResult directly, while some hand it to a background task or the service
 * handler. Checked exceptions from the package lookup or the encryption propagate out of
 * onMethodCall instead of becoming an error reply.
 */
package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.platform.channel.PlatformBridge;
import app.vpn.config.VpnConfigParser;

import net.beltevan.vpn.BeltevanVpnService;
import net.beltevan.vpn.MainActivity;
import app.model.KeyValue;
import app.text.Charsets;
import app.text.StringUtils;
import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.Maps;
import kotlin.collections.MapsKt;
import messaging.MethodCallHandler;
import results.MethodResult;
import textspan.MethodCall;

/**
 * Обработчики платформенных MethodChannel; конкретный обработчик выбирается индексом.
 */
public final class VpnChannelHandler implements MethodCallHandler {
    /**
     * Picks the handler group in onMethodCall: 0 to 3 select fixed groups, and every other value,
     * negative ones included, selects the session storage group.
     */
    public final int index;
    public final MainActivity activity;

    public VpnChannelHandler(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        switch (index) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String str = "";
                String method = methodCall.method;
                if (method != null) {
                    // Dispatch is on String.hashCode of the method name, and each case re-checks
                    // equals to rule out collisions. An unknown or null name falls through to
                    // methodResult.notImplemented().
                    switch (method.hashCode()) {
                        case -1808431087:
                            if (method.equals("writePingCache")) {
                                // A null argument is stored as an empty string, since str keeps
                                // its initial "" value; any other argument is stored through its
                                // toString, so a non-string value is saved as its text form.
                                Object arguments = methodCall.arguments;
                                String obj = arguments != null ? arguments.toString() : null;
                                if (obj != null) {
                                    str = obj;
                                }
                                // apply writes asynchronously, so success is sent without waiting
                                // for the value to reach storage.
                                mainActivity.getSharedPreferences("beltevan_ping_cache", Context.MODE_PRIVATE).edit().putString("network_results_v1", str).apply();
                                methodResult.success(null);
                                return;
                            }
                            break;
                        case -1741434814:
                            if (method.equals("configFingerprint")) {
                                try {
                                    // The success value is MainActivity.hashSha256 of the text. An
                                    // IllegalArgumentException from reading or hashing becomes
                                    // invalid_config_fingerprint, and any other exception leaves
                                    // this method.
                                    String configText = VpnConfigParser.readConfigText(methodCall.arguments);
                                    methodResult.success(MainActivity.hashSha256(configText));
                                    return;
                                } catch (IllegalArgumentException e) {
                                    methodResult.error("invalid_config_fingerprint", "Не удалось проверить настройки подключения: неверный формат или слишком большой объём.", null);
                                    return;
                                }
                            }
                            break;
                        case -1585697704:
                            if (method.equals("physicalNetworkContext")) {
                                // resolveController is queried once so identity and transport in
                                // this reply come from the same NetworkContext; networkIdentity
                                // and networkTransport each query it separately.
                                NetworkContext networkContext = mainActivity.resolveController();
                                methodResult.success(Maps.mapOf(new KeyValue[]{new KeyValue("identity", networkContext.identity), new KeyValue("transport", networkContext.transport)}));
                                return;
                            }
                            break;
                        case -1409933044:
                            if (method.equals("networkIdentity")) {
                                methodResult.success(mainActivity.resolveController().identity);
                                return;
                            }
                            break;
                        case -1210547838:
                            if (method.equals("configureAwg2Presence")) {
                                try {
                                    // Any exception while parsing, looking up the PresenceManager
                                    // or queuing the task becomes invalid_awg2_presence. Once
                                    // queued, the reply comes later through
                                    // UiThreadResultCallback, which takes a Boolean and posts a
                                    // SaveStorageTask with methodResult on the UI thread.
                                    PlatformBridge presenceConfig = VpnConfigParser.parsePresenceConfig(methodCall.arguments);
                                    PresenceManager presenceManager = PresenceManager.lock.getProfileStore(mainActivity);
                                    UiThreadResultCallback callback = new UiThreadResultCallback(mainActivity, methodResult);
                                    presenceManager.scheduler.execute(new BackgroundTask(presenceManager, presenceConfig, callback, 4));
                                    return;
                                } catch (Exception e2) {
                                    methodResult.error("invalid_awg2_presence", "Недопустимый служебный запрос", null);
                                    return;
                                }
                            }
                            break;
                        case -892481550:
                            if (method.equals("status")) {
                                LinkedHashMap linkedHashMap;
                                // buildStatusMap runs while stateLock is held, so no other holder
                                // of that lock runs while the map is built; the reply is sent only
                                // after the lock is released.
                                synchronized (BeltevanVpnService.stateLock) {
                                    linkedHashMap = VpnPolicy.buildStatusMap();
                                }
                                methodResult.success(linkedHashMap);
                                return;
                            }
                            break;
                        case -627700570:
                            if (method.equals("disconnectProfiles")) {
                                try {
                                    Object arguments2 = methodCall.arguments;
                                    // Arguments may be a map with a profileIds entry or the id
                                    // list itself. When they are not a map, or the map has no
                                    // profileIds, arguments2 keeps the raw arguments and
                                    // toStringList gets those.
                                    Map map = arguments2 instanceof Map ? (Map) arguments2 : null;
                                    Object obj3 = map != null ? map.get("profileIds") : null;
                                    if (obj3 != null) {
                                        arguments2 = obj3;
                                    }
                                    // The LinkedHashSet drops duplicate ids while keeping
                                    // first-seen order, e.g. [a, b, a] becomes [a, b].
                                    List profileIds = CollectionUtils.toList(new LinkedHashSet(MainActivity.toStringList(arguments2)));
                                    PendingPermissionRequest pendingPermissionRequest;
                                    // Only the read of pendingRequest happens under the gate's
                                    // lock. If takePending then returns a request, its waiting
                                    // connect result, stored as payload.second, receives
                                    // vpn_connect_cancelled.
                                    synchronized (mainActivity.vpnPermissionGate) {
                                        pendingPermissionRequest = (PendingPermissionRequest) mainActivity.vpnPermissionGate.pendingRequest;
                                    }
                                    // A pending permission request for a profile outside the list
                                    // is left untouched.
                                    if (pendingPermissionRequest != null && profileIds.contains(pendingPermissionRequest.context.profileId)) {
                                        String str3 = pendingPermissionRequest.context.requestId;
                                        PendingPermissionRequest pendingPermissionRequest2 = mainActivity.vpnPermissionGate.takePending(str3, true);
                                        if (pendingPermissionRequest2 != null) {
                                            ((MethodResult) pendingPermissionRequest2.payload.second).error("vpn_connect_cancelled", "Подключение отменено", null);
                                        }
                                    }
                                    // With no service instance there is nothing to stop, and
                                    // success is still sent.
                                    BeltevanVpnService service = BeltevanVpnService.instance.get();
                                    if (service != null) {
                                        Set profileIdSet = CollectionUtils.toSet(profileIds);
                                        // On the main looper the stop runs inline: stopVpn is
                                        // called only if the service isn't destroyed and its
                                        // currentConfig profile is among the ids. On any other
                                        // thread a DispatchTask carrying the id set is posted to
                                        // the service handler.
                                        if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                                            if (!service.destroyed) {
                                                ConnectionRequest connectionRequest = service.currentConfig;
                                                if (connectionRequest != null && profileIdSet.contains(connectionRequest.profileId)) {
                                                    service.stopVpn(service.startId);
                                                }
                                            }
                                        } else {
                                            // Остановка выполняется в главном потоке сервиса.
                                            service.handler.post(new DispatchTask(4, service, profileIdSet));
                                        }
                                    }
                                    methodResult.success(null);
                                    return;
                                } catch (Throwable e3) {
                                    String message = e3.getMessage();
                                    String str5 = message != null ? message : "Не удалось отключить удаленный профиль";
                                    methodResult.error("vpn_disconnect_failed", str5, null);
                                    return;
                                }
                            }
                            break;
                        case 208359579:
                            if (method.equals("networkTransport")) {
                                methodResult.success(mainActivity.resolveController().transport);
                                return;
                            }
                            break;
                        case 530405532:
                            if (method.equals("disconnect")) {
                                try {
                                    Object arguments3 = methodCall.arguments;
                                    Map map2 = arguments3 instanceof Map ? (Map) arguments3 : null;
                                    Object obj5 = map2 != null ? map2.get("requestId") : null;
                                    // A requestId that is present but not a String is thrown here
                                    // and caught below, so the caller gets vpn_disconnect_failed
                                    // with this message.
                                    if (obj5 != null && !(obj5 instanceof String)) {
                                        throw new IllegalArgumentException("Недопустимый запрос отключения");
                                    }
                                    String str6 = obj5 instanceof String ? (String) obj5 : null;
                                    String requestId = null;
                                    String trimmed;
                                    // A missing, null or empty-after-trim id all leave
                                    // requestId null.
                                    if (str6 != null && (trimmed = StringUtils.trim(str6).toString()) != null && trimmed.length() > 0) {
                                        requestId = trimmed;
                                    }
                                    // z becomes the confirmed flag: it turns false only when a
                                    // non-empty id was given and a different request is pending.
                                    // Example: id "b" while request "a" waits gives confirmed
                                    // false.
                                    boolean z = true;
                                    if (requestId != null) {
                                        PendingPermissionRequest pending;
                                        synchronized (mainActivity.vpnPermissionGate) {
                                            pending = (PendingPermissionRequest) mainActivity.vpnPermissionGate.pendingRequest;
                                        }
                                        // Ожидающий запрос относится к другому подключению.
                                        if (pending != null && !pending.context.requestId.equals(requestId)) {
                                            z = false;
                                        }
                                    }
                                    // takePending is called in every case, with null when no
                                    // usable id was given; a returned request has its connect
                                    // result failed with vpn_connect_cancelled.
                                    PendingPermissionRequest pendingPermissionRequest3 = mainActivity.vpnPermissionGate.takePending(requestId, true);
                                    if (pendingPermissionRequest3 != null) {
                                        ((MethodResult) pendingPermissionRequest3.payload.second).error("vpn_connect_cancelled", "Подключение отменено", null);
                                    }
                                    Map confirmation = VpnPolicy.buildConfirmation(requestId);
                                    // When z is false, a confirmed entry of false is added to the
                                    // map from buildConfirmation through Maps.plus; otherwise the
                                    // map is sent as built.
                                    if (!z) {
                                        confirmation = Maps.plus(confirmation, new KeyValue("confirmed", Boolean.valueOf(z)));
                                    }
                                    methodResult.success(confirmation);
                                    return;
                                } catch (Throwable e4) {
                                    String message2 = e4.getMessage();
                                    String str5 = message2 != null ? message2 : "Не удалось отключить защищенный маршрут";
                                    methodResult.error("vpn_disconnect_failed", str5, null);
                                    return;
                                }
                            }
                            break;
                        case 951351530:
                            if (method.equals("connect")) {
                                Object arguments4 = methodCall.arguments;
                                Map map3 = arguments4 instanceof Map ? (Map) arguments4 : null;
                                // Non-map arguments are replaced by MapsKt.emptyMap() before parsing, so the
                                // parser decides whether that is acceptable.
                                if (map3 == null) {
                                    map3 = MapsKt.emptyMap();
                                }
                                try {
                                    // The parsed requestId is written back into the map with
                                    // Maps.plus, so startConnection receives the id as
                                    // parseConnectRequest produced it. methodResult goes to
                                    // startConnection and is not answered here on that path.
                                    String requestId = VpnConfigParser.parseConnectRequest(map3).requestId;
                                    mainActivity.startConnection(Maps.plus(map3, new KeyValue("requestId", requestId)), methodResult);
                                    return;
                                } catch (IllegalArgumentException e5) {
                                    methodResult.error("vpn_request_invalid", "Не удалось подготовить подключение. Повторите попытку.", null);
                                    return;
                                }
                            }
                            break;
                        case 1980990522:
                            if (method.equals("readPingCache")) {
                                // Reads the same preference file and key that writePingCache
                                // writes; a missing value comes back as an empty string.
                                methodResult.success(mainActivity.getSharedPreferences("beltevan_ping_cache", Context.MODE_PRIVATE).getString("network_results_v1", ""));
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                methodResult.notImplemented();
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String method2 = methodCall.method;
                if (Objects.equals(method2, "id")) {
                    methodResult.success(mainActivity.readDeviceId());
                    return;
                } else if (!Objects.equals(method2, "info")) {
                    methodResult.notImplemented();
                    return;
                } else {
                    // Looks up the activity's own package. NameNotFoundException is declared on
                    // onMethodCall and propagates rather than becoming an error reply, and a null
                    // versionName becomes an empty string.
                    String versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                    if (versionName == null) {
                        versionName = "";
                    }
                    // Manufacturer and model are trimmed first, and empty parts are then dropped
                    // before duplicates are removed.
                    Iterable parts = ArrayUtils.asList(new String[]{StringUtils.trim(Build.MANUFACTURER).toString(), StringUtils.trim(Build.MODEL).toString()});
                    ArrayList arrayList = new ArrayList();
                    for (Object obj8 : parts) {
                        if (((String) obj8).length() > 0) {
                            arrayList.add(obj8);
                        }
                    }
                    // Производитель и модель без повторов, сравнение без учёта регистра.
                    HashSet hashSet = new HashSet();
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj9 : arrayList) {
                        // Lowercasing with Locale.ROOT keeps the comparison independent of the
                        // device locale. The first spelling seen is kept, so parts ABC and abc
                        // leave only ABC.
                        String lowerCase = ((String) obj9).toLowerCase(Locale.ROOT);
                        if (hashSet.add(lowerCase)) {
                            arrayList2.add(obj9);
                        }
                    }
                    // Joins the kept parts with single spaces, e.g. [ABC, X1] becomes "ABC X1".
                    String deviceName = CollectionUtils.joinToString(arrayList2, " ", null, null, null, 62);
                    // Falls back to "Android" when the isBlank check holds, for example when both
                    // parts were empty.
                    if (StringUtils.isBlank(deviceName)) {
                        deviceName = "Android";
                    }
                    // Name and appVersion are cut to 120 and 64 characters before sending.
                    methodResult.success(Maps.mapOf(new KeyValue[]{new KeyValue("id", mainActivity.readDeviceId()), new KeyValue("name", StringUtils.take(deviceName, 120)), new KeyValue("appVersion", StringUtils.take(versionName, 64))}));
                    return;
                }
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                if (Objects.equals(methodCall.method, "pickConfig")) {
                    // pendingResult holds the waiting MethodResult. A second pickConfig while it
                    // is non-null is refused with config_picker_busy, and the first call stays
                    // pending.
                    if (mainActivity.pendingResult != null) {
                        methodResult.error("config_picker_busy", "Выбор файла уже открыт", null);
                        return;
                    }
                    // Stored before the launch; if startActivityForResult throws, the catch clears
                    // it so the next pickConfig is not refused as busy.
                    mainActivity.pendingResult = methodResult;
                    Intent addCategory = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE");
                    addCategory.setType("*/*");
                    addCategory.putExtra("android.intent.extra.MIME_TYPES", new String[]{"text/plain", "application/octet-stream", "application/x-wireguard-profile"});
                    try {
                        mainActivity.startActivityForResult(addCategory, 4118);
                        return;
                    } catch (Throwable e6) {
                        mainActivity.pendingResult = null;
                        methodResult.error("config_picker_unavailable", "Не удалось открыть выбор файла", e6.getMessage());
                        return;
                    }
                } else {
                    methodResult.notImplemented();
                    return;
                }
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                String method3 = methodCall.method;
                if (Objects.equals(method3, "openAccount")) {
                    try {
                        // Opens the page with ACTION_VIEW. Any Exception, such as
                        // ActivityNotFoundException when nothing handles the intent, becomes
                        // account_browser_unavailable.
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.vpn-service.example/account/")));
                        methodResult.success(null);
                        return;
                    } catch (Exception e7) {
                        methodResult.error("account_browser_unavailable", "Не удалось открыть личный кабинет", null);
                        return;
                    }
                } else if (!Objects.equals(method3, "consumeInitial")) {
                    methodResult.notImplemented();
                    return;
                } else {
                    // consumeInitial hands pendingCode over once and then clears it, so a second
                    // call returns null until pendingCode is set again.
                    methodResult.success(mainActivity.pendingCode);
                    mainActivity.pendingCode = null;
                    return;
                }
            }
            default: {
                MainActivity mainActivity = this.activity;
                // A new HostHelper is built on every call; all branches use its SharedPreferences.
                HostHelper secureStorage = new HostHelper(mainActivity);
                // The helper's target serves as the SharedPreferences that holds the encrypted
                // session entry.
                SharedPreferences sharedPreferences = (SharedPreferences) secureStorage.target;
                String method4 = methodCall.method;
                if (method4 != null) {
                    switch (method4.hashCode()) {
                        case 3496342:
                            if (method4.equals("read")) {
                                // session stays null when nothing is stored or decryption fails,
                                // so read replies null in both cases. decryptSession is given the
                                // stored Base64 text.
                                String session = null;
                                String string = sharedPreferences.getString("session", null);
                                if (string != null) {
                                    try {
                                        session = HostHelper.decryptSession(string);
                                    } catch (Throwable th) {
                                        // Нерасшифровываемая сессия удаляется.
                                        sharedPreferences.edit().remove("session").apply();
                                    }
                                }
                                methodResult.success(session);
                                return;
                            }
                            break;
                        case 3522941:
                            if (method4.equals("save")) {
                                Object arguments5 = methodCall.arguments;
                                // A null argument becomes "", and the isBlank check then picks
                                // removal over encryption.
                                String str = arguments5 != null ? arguments5.toString() : null;
                                if (str == null) {
                                    str = "";
                                }
                                // isBlank also covers whitespace-only text, so "  " clears the
                                // stored session instead of encrypting it.
                                if (StringUtils.isBlank(str)) {
                                    sharedPreferences.edit().remove("session").apply();
                                } else {
                                    SharedPreferences.Editor edit = sharedPreferences.edit();
                                    // Each save builds a new cipher keyed by
                                    // HostHelper.sessionKey(). Exceptions from cipher lookup, key
                                    // access or encryption are declared on onMethodCall and
                                    // propagate without a reply.
                                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                                    // No IV is passed, so the one chosen
                                    // at init is read back after doFinal.
                                    instance.init(Cipher.ENCRYPT_MODE, HostHelper.sessionKey());
                                    byte[] bytes = str.getBytes(Charsets.UTF_8);
                                    // For GCM, doFinal returns the ciphertext with the
                                    // authentication tag appended.
                                    byte[] doFinal = instance.doFinal(bytes);
                                    byte[] iv = instance.getIV();
                                    // Сохраняется IV, за которым следует шифротекст, в Base64.
                                    String encodeToString = Base64.encodeToString(ArrayUtils.plus(iv, doFinal), Base64.NO_WRAP);
                                    edit.putString("session", encodeToString).apply();
                                }
                                methodResult.success(null);
                                return;
                            }
                            break;
                        case 94746189:
                            if (method4.equals("clear")) {
                                // The clear runs on the PresenceManager scheduler, where a
                                // BackgroundTask wraps a NetworkConnectOrUiRun holding the
                                // activity, this storage helper and methodResult. No reply is sent
                                // here, so the answer comes from that task.
                                PresenceManager presenceManager = PresenceManager.lock.getProfileStore(mainActivity);
                                NetworkConnectOrUiRun clearTask = new NetworkConnectOrUiRun(mainActivity, secureStorage, methodResult, 1);
                                presenceManager.scheduler.execute(new BackgroundTask(presenceManager, null, clearTask, 4));
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // As in the first group, a null name, an unknown name or a hash match whose equals
                // check failed ends here.
                methodResult.notImplemented();
                return;
            }
        }
    }
}
