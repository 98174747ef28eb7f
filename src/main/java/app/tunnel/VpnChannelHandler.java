package app.tunnel;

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

import app.presence.PresenceConfig;
import app.vpn.config.VpnConfigParser;
import io.flutter.plugin.platform.i_2;

import net.beltevan.vpn.BeltevanVpnService;
import net.beltevan.vpn.MainActivity;

/**
 * Обработчики платформенных MethodChannel; конкретный обработчик выбирается индексом.
 */
public final class VpnChannelHandler implements N.j_2 {
    /**
     * Selects the method set: 0 tunnel and network, 1 device, 2 config picker, 3 account link, and
     * any other value session storage.
     */
    public final int index;
    public final MainActivity activity;

    public VpnChannelHandler(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    /**
     * Checked exceptions are declared rather than caught because "info" and "save" let them escape
     * to the caller. The other branches reply through methodResult.
     */
    @Override
    public final void l(C.a_2 methodCall, M.l_2 methodResult) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        switch (index) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String str = "";
                String method = (String) methodCall.c;
                if (method != null) {
                    // Dispatch is on String.hashCode of the method name, and each case re-checks
                    // equals to rule out collisions. An unknown or null name falls through to
                    // methodResult.b().
                    switch (method.hashCode()) {
                        case -1808431087:
                            if (method.equals("writePingCache")) {
                                Object arguments = methodCall.d;
                                // A null argument stores an empty string; the key is kept rather
                                // than removed.
                                String obj = arguments != null ? arguments.toString() : null;
                                if (obj != null) {
                                    str = obj;
                                }
                                // Mode 0 is MODE_PRIVATE. The store and key must match the ones in
                                // readPingCache.
                                mainActivity.getSharedPreferences("beltevan_ping_cache", 0).edit().putString("network_results_v1", str).apply();
                                methodResult.d(null);
                                return;
                            }
                            break;
                        case -1741434814:
                            if (method.equals("configFingerprint")) {
                                try {
                                    // Only IllegalArgumentException maps to
                                    // invalid_config_fingerprint; any other exception escapes this
                                    // handler.
                                    String configText = VpnConfigParser.readConfigText(methodCall.d);
                                    methodResult.d(MainActivity.configFingerprint(configText));
                                    return;
                                } catch (IllegalArgumentException e) {
                                    methodResult.a("invalid_config_fingerprint", "Не удалось проверить настройки подключения: неверный формат или слишком большой объём.", null);
                                    return;
                                }
                            }
                            break;
                        case -1585697704:
                            if (method.equals("physicalNetworkContext")) {
                                // Resolved once, so identity and transport in the reply come from
                                // the same snapshot.
                                NetworkContext networkContext = mainActivity.resolveController();
                                methodResult.d(U.p_2.M(new T.b_2[]{new T.b_2("identity", networkContext.identity), new T.b_2("transport", networkContext.transport)}));
                                return;
                            }
                            break;
                        case -1409933044:
                            if (method.equals("networkIdentity")) {
                                methodResult.d(mainActivity.resolveController().identity);
                                return;
                            }
                            break;
                        case -1210547838:
                            if (method.equals("configureAwg2Presence")) {
                                // Parsing happens here, but the work runs on the presence
                                // executor. The reply arrives later through UiThreadResultCallback
                                // on the UI thread.
                                try {
                                    PresenceConfig presenceConfig = VpnConfigParser.parsePresenceConfig(methodCall.d);
                                    PresenceManager presenceManager = PresenceManager.Companion.getInstance(mainActivity);
                                    UiThreadResultCallback callback = new UiThreadResultCallback(mainActivity, methodResult);
                                    presenceManager.executor.execute(new PresenceTask(presenceManager, presenceConfig, callback, 4));
                                    return;
                                } catch (Exception e2) {
                                    methodResult.a("invalid_awg2_presence", "Недопустимый служебный запрос", null);
                                    return;
                                }
                            }
                            break;
                        case -892481550:
                            if (method.equals("status")) {
                                LinkedHashMap linkedHashMap;
                                // Built under the service state lock so the map is not read while
                                // another holder of the lock changes it.
                                synchronized (BeltevanVpnService.stateLock) {
                                    linkedHashMap = RoutingHelper.buildStatusMap();
                                }
                                methodResult.d(linkedHashMap);
                                return;
                            }
                            break;
                        case -627700570:
                            if (method.equals("disconnectProfiles")) {
                                try {
                                    Object arguments2 = methodCall.d;
                                    // Accepts either a map holding "profileIds" or the id list
                                    // itself. A map without that key is passed on whole.
                                    Map map = arguments2 instanceof Map ? (Map) arguments2 : null;
                                    Object obj3 = map != null ? map.get("profileIds") : null;
                                    if (obj3 != null) {
                                        arguments2 = obj3;
                                    }
                                    // The LinkedHashSet drops duplicate ids and keeps the
                                    // first-seen order.
                                    List profileIds = U.e_2.U(new LinkedHashSet(MainActivity.toStringList(arguments2)));
                                    PendingPermissionRequest pendingPermissionRequest;
                                    // The pending request is only read under the gate lock.
                                    // takePending below decides whether it is still the one to
                                    // cancel.
                                    synchronized (mainActivity.vpnPermissionGate) {
                                        pendingPermissionRequest = (PendingPermissionRequest) mainActivity.vpnPermissionGate.pending;
                                    }
                                    if (pendingPermissionRequest != null && profileIds.contains(pendingPermissionRequest.context.profileId)) {
                                        String str3 = pendingPermissionRequest.context.requestId;
                                        PendingPermissionRequest pendingPermissionRequest2 = mainActivity.vpnPermissionGate.takePending(str3, true);
                                        // Null means the request was already taken elsewhere, so
                                        // its caller is not answered twice.
                                        if (pendingPermissionRequest2 != null) {
                                            ((M.l_2) pendingPermissionRequest2.payload.c).a("vpn_connect_cancelled", "Подключение отменено", null);
                                        }
                                    }
                                    BeltevanVpnService service = (BeltevanVpnService) BeltevanVpnService.instance.get();
                                    if (service != null) {
                                        Set profileIdSet = U.e_2.V(profileIds);
                                        // On the main thread the service fields are read and the
                                        // stop is done directly; from any other thread the same
                                        // check is posted to the service handler.
                                        if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
                                            if (!service.destroyed) {
                                                ConnectionRequest connectionRequest = service.currentConfig;
                                                // Stops only when the running profile is in the set;
                                                // other profiles stay connected.
                                                if (connectionRequest != null && profileIdSet.contains(connectionRequest.profileId)) {
                                                    service.stopVpn(service.startId);
                                                }
                                            }
                                        } else {
                                            // Остановка выполняется в главном потоке сервиса.
                                            service.handler.post(new DispatchTask(4, service, profileIdSet));
                                        }
                                    }
                                    // Success is replied even when no service instance exists or
                                    // nothing matched.
                                    methodResult.d(null);
                                    return;
                                } catch (Throwable e3) {
                                    String message = e3.getMessage();
                                    String str5 = message != null ? message : "Не удалось отключить удаленный профиль";
                                    methodResult.a("vpn_disconnect_failed", str5, null);
                                    return;
                                }
                            }
                            break;
                        case 208359579:
                            if (method.equals("networkTransport")) {
                                methodResult.d(mainActivity.resolveController().transport);
                                return;
                            }
                            break;
                        case 530405532:
                            if (method.equals("disconnect")) {
                                try {
                                    Object arguments3 = methodCall.d;
                                    Map map2 = arguments3 instanceof Map ? (Map) arguments3 : null;
                                    Object obj5 = map2 != null ? map2.get("requestId") : null;
                                    // A non-string requestId throws, and the catch below turns it
                                    // into vpn_disconnect_failed with this message.
                                    if (obj5 != null && !(obj5 instanceof String)) {
                                        throw new IllegalArgumentException("Недопустимый запрос отключения");
                                    }
                                    String str6 = obj5 instanceof String ? (String) obj5 : null;
                                    String requestId = null;
                                    String trimmed;
                                    // A missing, null or empty-after-m0.e_2.i0 id all leave
                                    // requestId null.
                                    if (str6 != null && (trimmed = m0.e_2.i0(str6).toString()) != null && trimmed.length() > 0) {
                                        requestId = trimmed;
                                    }
                                    // Stays true without an id, or when no request is pending, or
                                    // when the pending one has this id.
                                    boolean z = true;
                                    if (requestId != null) {
                                        PendingPermissionRequest pending;
                                        synchronized (mainActivity.vpnPermissionGate) {
                                            pending = (PendingPermissionRequest) mainActivity.vpnPermissionGate.pending;
                                        }
                                        // Ожидающий запрос относится к другому подключению.
                                        if (pending != null && !pending.context.requestId.equals(requestId)) {
                                            z = false;
                                        }
                                    }
                                    // Called even when the ids differ or requestId is null. Which
                                    // request, if any, it returns is decided by takePending.
                                    PendingPermissionRequest pendingPermissionRequest3 = mainActivity.vpnPermissionGate.takePending(requestId, true);
                                    if (pendingPermissionRequest3 != null) {
                                        ((M.l_2) pendingPermissionRequest3.payload.c).a("vpn_connect_cancelled", "Подключение отменено", null);
                                    }
                                    Map confirmation = RoutingHelper.buildConfirmation(requestId);
                                    // Only a mismatch adds a confirmed=false pair; otherwise the
                                    // confirmation goes out as built.
                                    if (!z) {
                                        confirmation = U.p_2.N(confirmation, new T.b_2("confirmed", Boolean.valueOf(z)));
                                    }
                                    methodResult.d(confirmation);
                                    return;
                                } catch (Throwable e4) {
                                    String message2 = e4.getMessage();
                                    String str5 = message2 != null ? message2 : "Не удалось отключить защищенный маршрут";
                                    methodResult.a("vpn_disconnect_failed", str5, null);
                                    return;
                                }
                            }
                            break;
                        case 951351530:
                            if (method.equals("connect")) {
                                Object arguments4 = methodCall.d;
                                Map map3 = arguments4 instanceof Map ? (Map) arguments4 : null;
                                // Non-map arguments are replaced by U.n_2.b before parsing, so the
                                // parser decides whether that is acceptable.
                                if (map3 == null) {
                                    map3 = U.n_2.b;
                                }
                                try {
                                    // The parsed requestId is put back into the map, so
                                    // startConnection sees the same id the parser produced.
                                    String requestId = VpnConfigParser.parseConnectRequest(map3).requestId;
                                    mainActivity.startConnection(U.p_2.N(map3, new T.b_2("requestId", requestId)), methodResult);
                                    return;
                                } catch (IllegalArgumentException e5) {
                                    methodResult.a("vpn_request_invalid", "Не удалось подготовить подключение. Повторите попытку.", null);
                                    return;
                                }
                            }
                            break;
                        case 1980990522:
                            if (method.equals("readPingCache")) {
                                // Returns "" when nothing has been written yet, never null.
                                methodResult.d(mainActivity.getSharedPreferences("beltevan_ping_cache", 0).getString("network_results_v1", ""));
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                methodResult.b();
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                String method2 = (String) methodCall.c;
                if (Objects.equals(method2, "id")) {
                    methodResult.d(mainActivity.getDeviceId());
                    return;
                } else if (!Objects.equals(method2, "info")) {
                    methodResult.b();
                    return;
                } else {
                    // Looks up this app's own package; NameNotFoundException is declared, not
                    // caught.
                    String versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
                    // A null versionName is sent as an empty string.
                    if (versionName == null) {
                        versionName = "";
                    }
                    // Manufacturer first, then model; empty parts are dropped below.
                    Iterable parts = U.d_2.K(new String[]{m0.e_2.i0(Build.MANUFACTURER).toString(), m0.e_2.i0(Build.MODEL).toString()});
                    ArrayList arrayList = new ArrayList();
                    for (Object obj8 : parts) {
                        if (((String) obj8).length() > 0) {
                            arrayList.add(obj8);
                        }
                    }
                    // Производитель и модель без повторов, сравнение без учёта регистра.
                    HashSet hashSet = new HashSet();
                    ArrayList arrayList2 = new ArrayList();
                    // Keeps the first spelling seen. With "Foo" and "FOO" the name is just "Foo".
                    for (Object obj9 : arrayList) {
                        String lowerCase = ((String) obj9).toLowerCase(Locale.ROOT);
                        if (hashSet.add(lowerCase)) {
                            arrayList2.add(obj9);
                        }
                    }
                    String deviceName = U.e_2.Q(arrayList2, " ", null, null, null, 62);
                    // Falls back to "Android" when the m0.e_2.X check holds, for example when both
                    // parts were empty.
                    if (m0.e_2.X(deviceName)) {
                        deviceName = "Android";
                    }
                    // Name and appVersion pass through m0.e_2.h0 with 120 and 64 before sending.
                    methodResult.d(U.p_2.M(new T.b_2[]{new T.b_2("id", mainActivity.getDeviceId()), new T.b_2("name", m0.e_2.h0(deviceName, 120)), new T.b_2("appVersion", m0.e_2.h0(versionName, 64))}));
                    return;
                }
            }
            case 2: {
                MainActivity mainActivity = this.activity;
                if (Objects.equals((String) methodCall.c, "pickConfig")) {
                    // Only one picker may be open. pendingResult holds the reply until the
                    // activity result arrives.
                    if (mainActivity.pendingResult != null) {
                        methodResult.a("config_picker_busy", "Выбор файла уже открыт", null);
                        return;
                    }
                    mainActivity.pendingResult = methodResult;
                    Intent addCategory = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE");
                    addCategory.setType("*/*");
                    addCategory.putExtra("android.intent.extra.MIME_TYPES", new String[]{"text/plain", "application/octet-stream", "application/x-wireguard-profile"});
                    try {
                        mainActivity.startActivityForResult(addCategory, 4118);
                        return;
                    } catch (Throwable e6) {
                        // Cleared on failure so the next pickConfig is not refused as busy.
                        mainActivity.pendingResult = null;
                        methodResult.a("config_picker_unavailable", "Не удалось открыть выбор файла", e6.getMessage());
                        return;
                    }
                } else {
                    methodResult.b();
                    return;
                }
            }
            case 3: {
                MainActivity mainActivity = this.activity;
                String method3 = (String) methodCall.c;
                if (Objects.equals(method3, "openAccount")) {
                    try {
                        // Any Exception, such as no app to handle VIEW, becomes
                        // account_browser_unavailable.
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://app.vpn-service.example/account/")));
                        methodResult.d(null);
                        return;
                    } catch (Exception e7) {
                        methodResult.a("account_browser_unavailable", "Не удалось открыть личный кабинет", null);
                        return;
                    }
                } else if (!Objects.equals(method3, "consumeInitial")) {
                    methodResult.b();
                    return;
                } else {
                    // Returns the code once. Later calls get null until pendingCode is set again.
                    methodResult.d(mainActivity.pendingCode);
                    mainActivity.pendingCode = null;
                    return;
                }
            }
            default: {
                MainActivity mainActivity = this.activity;
                // A new i_2 is built on every call; all branches use its SharedPreferences.
                i_2 secureStorage = new i_2(mainActivity);
                SharedPreferences sharedPreferences = (SharedPreferences) secureStorage.c;
                String method4 = (String) methodCall.c;
                if (method4 != null) {
                    switch (method4.hashCode()) {
                        case 3496342:
                            if (method4.equals("read")) {
                                String session = null;
                                String string = sharedPreferences.getString("session", null);
                                if (string != null) {
                                    try {
                                        // On failure the stored value is removed and null is
                                        // returned. The next read then sees no session instead of
                                        // failing again.
                                        session = i_2.e(string);
                                    } catch (Throwable th) {
                                        // Нерасшифровываемая сессия удаляется.
                                        sharedPreferences.edit().remove("session").apply();
                                    }
                                }
                                methodResult.d(session);
                                return;
                            }
                            break;
                        case 3522941:
                            if (method4.equals("save")) {
                                Object arguments5 = methodCall.d;
                                // A null argument becomes "", and the m0.e_2.X check then picks
                                // removal over encryption.
                                String str = arguments5 != null ? arguments5.toString() : null;
                                if (str == null) {
                                    str = "";
                                }
                                if (m0.e_2.X(str)) {
                                    sharedPreferences.edit().remove("session").apply();
                                } else {
                                    SharedPreferences.Editor edit = sharedPreferences.edit();
                                    // Cipher exceptions are not caught here and escape to the
                                    // caller; nothing is written in that case.
                                    Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                                    // Mode 1 is ENCRYPT_MODE. No IV is passed, so the one chosen
                                    // at init is read back after doFinal.
                                    instance.init(1, i_2.o());
                                    byte[] bytes = str.getBytes(m0.a_2.a);
                                    byte[] doFinal = instance.doFinal(bytes);
                                    byte[] iv = instance.getIV();
                                    // Сохраняется IV, за которым следует шифротекст, в Base64.
                                    String encodeToString = Base64.encodeToString(U.d_2.O(iv, doFinal), 2);
                                    edit.putString("session", encodeToString).apply();
                                }
                                methodResult.d(null);
                                return;
                            }
                            break;
                        case 94746189:
                            if (method4.equals("clear")) {
                                PresenceManager presenceManager = PresenceManager.Companion.getInstance(mainActivity);
                                // Clearing runs on the presence executor with a null presence
                                // config; NetworkConnectOrUiRun sends the reply.
                                NetworkConnectOrUiRun clearTask = new NetworkConnectOrUiRun(mainActivity, secureStorage, methodResult, 1);
                                presenceManager.executor.execute(new PresenceTask(presenceManager, null, clearTask, 4));
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                methodResult.b();
                return;
            }
        }
    }
}
