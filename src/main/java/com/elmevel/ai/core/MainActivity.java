/*
 * Runs the launcher's home screen. onCreate builds an event dispatcher, the player-service
 * connector, the embedded player, search and voice routing, the top bar and the home-sections
 * fragment, and wires each one to the shared dispatcher or to this activity as host. A device
 * check at start sets the static package names and app lists for two recognised model
 * configurations; on any other device a full-screen dialog that swallows every key is shown.
 * Delayed work is posted on one handler: a poll for the player connection that then refreshes the
 * sections and opens the startup app, a NAS mount pass after five seconds, and, on recognised
 * devices only, the message centre after ten. After start-up the activity answers callbacks from
 * the fragment, the navigation controller, the player and the settings panels, and stores choices
 * such as wallpaper and startup app in LauncherConfig.
 */
package com.elmevel.ai.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

import com.elmevel.ai.R;
import com.elmevel.ai.ai.AsrEngine;
import com.elmevel.ai.ai.IntentParser;
import com.elmevel.ai.ai.SearchEngine;
import com.elmevel.ai.ai.VoiceController;
import com.elmevel.ai.bridge.ChannelState;
import com.elmevel.ai.bridge.FavoriteSync;
import com.elmevel.ai.bridge.PlaybackController;
import com.elmevel.ai.bridge.PlaybackHistory;
import com.elmevel.ai.bridge.PlayerConnector;
import com.elmevel.ai.bridge.ProgramState;
import com.elmevel.ai.bridge.SessionManager;
import com.elmevel.ai.capability.CapabilityManager;
import com.elmevel.ai.eventcenter.BackgroundEvent;
import com.elmevel.ai.eventcenter.EventDispatcher;
import com.elmevel.ai.homesections.CustomAppsSection;
import com.elmevel.ai.homesections.HomeSectionsFragment;
import com.elmevel.ai.homesections.SectionProvider;
import com.elmevel.ai.mediaassets.MediaAssetsManager;
import com.elmevel.ai.mediasources.IptvSource;
import com.elmevel.ai.mediasources.SmbSource;
import com.elmevel.ai.mediasources.SourceManager;
import com.elmevel.ai.model.Channel;
import com.elmevel.ai.nas.settings.nasSetActivity;
import com.elmevel.ai.player.EmbeddedPlaybackController;
import com.elmevel.ai.status.StatusCenter;
import com.elmevel.ai.topbar.AppResourcePanel;
import com.elmevel.ai.topbar.BaseDialogFragment;
import com.elmevel.ai.topbar.CustomAppsPickerDialog;
import com.elmevel.ai.topbar.LauncherSettingsHostDialog;
import com.elmevel.ai.topbar.LauncherSettingsPanel;
import com.elmevel.ai.topbar.MessageListDialog;
import com.elmevel.ai.topbar.MessageStore;
import com.elmevel.ai.topbar.RenameRowDialog;
import com.elmevel.ai.topbar.ResetPanel;
import com.elmevel.ai.topbar.SettingsDialog;
import com.elmevel.ai.topbar.StartupAppPanel;
import com.elmevel.ai.topbar.SystemInfoDialog;
import com.elmevel.ai.topbar.TopBarView;
import com.elmevel.ai.topbar.UsbImagePanel;
import com.elmevel.ai.topbar.WallpaperPanel;
import com.elmevel.ai.topbar.island.DynamicIslandController;
import com.elmevel.ai.ui.BackgroundManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity
        implements UiGateway, NavigationController.Host, HomeSectionsFragment.Host,
        EmbeddedPlaybackController.PlaybackCallback {

    /**
     * Empty until deviceIdentification fills it for a recognised model; the other per-model
     * statics declared further down follow the same pattern.
     */
    public static String MESSAGE_URL = "";
    public static String AppVersion = "v1.1";
    /**
     * Holds dtmb_base_url, wallpaper_source, wallpaper_uri and startup_app_package; the wallpaper
     * and startup-app panels write back to it, and restoreWallpaper and launchStartupApp read
     * those choices on the next start.
     */
    private LauncherConfig config;

    // UI
    private android.widget.ImageView background;
    /**
     * Every wallpaper change passes through it: restoreWallpaper, setDefaultWallpaper, the two
     * wallpaper panels and resetToDefaults.
     */
    private BackgroundManager backgroundManager;
    /**
     * Bound to the dispatcher in onCreate; the top bar observes it and the settings dialog is
     * handed it.
     */
    private StatusCenter status;
    /**
     * Created before the home fragment, which receives it through setTopBar; focusRegion and
     * focusTopBar switch its focusability on and off.
     */
    private TopBarView topBar;
    /**
     * Its visibility doubles as the embedded-playback-active flag: the playback callbacks show or
     * hide it, and onKeyDown checks it before handling Back.
     */
    private PlayerView playerView;

    // UI Components
    private HomeSectionsFragment homeFragment;

    // Controllers
    private SectionProvider sectionProvider;
    /**
     * Attached to the root view in onCreate, used as the voice controller's UI hook, and detached
     * in onDestroy.
     */
    private DynamicIslandController island;
    /**
     * Tracks whether focus is in the top bar or the home region; onKeyDown hands keys to it and
     * onWindowFocusChanged reads its region.
     */
    private NavigationController navigation;

    // Playback
    private PlayerConnector connector;
    /**
     * Plays channels inside playerView and reports back through the PlaybackCallback methods of
     * this class; released in onDestroy.
     */
    private EmbeddedPlaybackController embeddedPlayer;

    // Core
    private EventDispatcher bus;
    /**
     * Reads channels over the player-service connector; it feeds the IPTV source, the section
     * provider and the search engine.
     */
    private PlaybackController dataProvider;
    /**
     * Uses the same connector, and is handed to the section provider.
     */
    private FavoriteSync favoriteSync;
    /**
     * Shared by the playback controller, the embedded player and the section provider;
     * resetToDefaults clears it.
     */
    private PlaybackHistory history;
    private FocusManager focusManager;

    // Voice
    private VoiceController voiceController;

    // Sources
    private SourceManager sourceManager;

    /**
     * Started near the end of onCreate and stopped in onDestroy.
     */
    private NetworkMonitor networkMonitor;

    // Search
    private Router router;

    /**
     * Message code that starts the player-ready poll; onCreate sends it once, after
     * connector.connect().
     */
    final int cmd_get_ready = 500;
    /**
     * Every delayed task in this activity is posted on this handler, which is what lets onDestroy
     * cancel them all with a single removeCallbacksAndMessages call.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the first attempt arrives as a message; later attempts are posted runnables, so
            // this case runs once.
            if (msg.what == cmd_get_ready) {
                waitForPlayerReady(0);
            }
        }
    };

    // Poll until PlayerService is connected (or give up), then refresh + launch startup app
    private void waitForPlayerReady(int attempt) {
        // Fifty tries 100 ms apart cap the wait near five seconds. For example, a connection first
        // seen on attempt 7 proceeds after about 700 ms, while a connector that never connects
        // still proceeds after attempt 50, so the sections refresh and the startup app opens in
        // both cases.
        final int MAX_ATTEMPTS = 50;
        final long RETRY_DELAY_MS = 100;
        // A null connector is treated as not yet connected and keeps the poll going until the
        // attempt limit.
        if (connector != null && connector.isConnected()) {
            if (homeFragment != null) homeFragment.refresh();
            launchStartupApp();
            return;
        }
        if (attempt >= MAX_ATTEMPTS) {
            if (homeFragment != null) homeFragment.refresh();
            launchStartupApp();
            return;
        }
        // Each retry is a new delayed post that carries attempt + 1 in the lambda, so no counter
        // field is needed.
        handler.postDelayed(() -> waitForPlayerReady(attempt + 1), RETRY_DELAY_MS);
    }

    /**
     * Construction order matters here: the device check must run before the connector reads
     * PLAYER_PACKAGE, the dispatcher must exist before every component that takes it, and
     * connector.connect() must run before the ready poll starts.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        // Both values come from string resources; parseUnsignedInt throws on a negative or
        // non-numeric string, and that would abort onCreate. The device check after these lines
        // must stay ahead of the PlayerConnector construction, because it sets the static
        // PLAYER_PACKAGE that the connector receives; on an unrecognised device that package stays
        // empty.
        dialog_m = Integer.parseUnsignedInt(getString(R.string.dialog_m));
        dialog_w = Float.parseFloat(getString(R.string.dialog_w));

        // 初始化设备信息
        isOurDevices = deviceIdentification();

        // EventBus
        bus = new EventDispatcher(new Handler(Looper.getMainLooper())::post);
        // The dispatcher is given a main-looper post function, so work it hands to that function
        // runs on the UI thread; init makes this instance reachable statically.
        EventDispatcher.init(bus);
        status = new StatusCenter();
        // Bound here, before the top bar registers as an observer in the UI step further down.
        status.bind(bus);

        // Focus
        focusManager = new FocusManager();

        // History
        history = new PlaybackHistory();

        // Capabilities
        CapabilityManager caps = CapabilityManager.get();

        // Config
        config = new LauncherConfig(this);

        // Media Assets
        String remoteUrl = config.getString("dtmb_base_url", "");
        // Without a stored dtmb_base_url the assets manager gets an empty remote URL.
        MediaAssetsManager mediaAssets = new MediaAssetsManager(this, remoteUrl);

        // Playback
        SessionManager session = new SessionManager();
        // The same channel state instance goes to the connector and to the playback controller, so
        // both work on one view of the current channel.
        ChannelState channel = new ChannelState();
        ProgramState program = new ProgramState();
        // Binds by action plus package; PLAYER_PACKAGE is read at this point, after
        // deviceIdentification has set it.
        connector = new PlayerConnector(this, bus, session, channel, program,
                "com.elmevel.ai.action.PLAYER_SERVICE", PLAYER_PACKAGE);
        dataProvider = new PlaybackController(connector, channel, history);
        favoriteSync = new FavoriteSync(connector);
        embeddedPlayer = new EmbeddedPlaybackController(this, bus, history);
        // init comes before setCallback and before attachView, which happens once playerView is
        // found further down.
        embeddedPlayer.init();
        embeddedPlayer.setCallback(this);

        // Sources
        sourceManager = new SourceManager();
        // The IPTV source reads its channels through the playback controller; the SMB source needs
        // no dependency.
        sourceManager.register(new IptvSource(dataProvider));
        sourceManager.register(new SmbSource());

        // Section Provider
        sectionProvider = new SectionProvider(dataProvider, favoriteSync, history,
                sourceManager, this);

        // Search
        SearchEngine engine = new SearchEngine(dataProvider::getChannels);
        IntentParser parser = new IntentParser();
        // The router is also the fallback in onCardSelected for cards that are neither intent,
        // add-action nor app cards.
        router = new Router(engine, embeddedPlayer, this, caps);
        SearchController searcher = new SearchController(parser, router);

        // Voice
        AsrEngine asr = new AsrEngine(this);
        // Voice turns and typed text from the top bar both end in this controller, which passes
        // them on to the search controller.
        voiceController = new VoiceController(asr, searcher);

        // Controllers
        navigation = new NavigationController(this);

        // UI
        background = findViewById(R.id.background);
        backgroundManager = new BackgroundManager(this, mediaAssets, bus);
        backgroundManager.attach(background);
        // Needs both config and the attached background manager, so it has to run after
        // backgroundManager.attach.
        restoreWallpaper();
        playerView = findViewById(R.id.player_view);
        embeddedPlayer.attachView(playerView);

        topBar = new TopBarView(this);
        status.addObserver(topBar);
        // Called directly so the bar shows the current status straight away instead of only after
        // the next change.
        topBar.onStatusChanged(status);
        topBar.bindCapabilities();
        topBar.setOnVoiceSearch(this::startVoice);
        topBar.setOnTextSearch(text -> voiceController.submitText(text));
        topBar.setOnSettingsClick(this::showSettingsDialog);

        // Home Feed
        homeFragment = new HomeSectionsFragment();
        // Host and top bar are set before the transaction commits, so they are in place by the
        // time the fragment starts.
        homeFragment.setHost(this);
        homeFragment.setTopBar(topBar);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, homeFragment)
                .commit();

        // Dynamic Island
        island = new DynamicIslandController(this, bus);
        island.attach(findViewById(R.id.root));
        // Set only now because the island is created just above.
        voiceController.setUiHook(island);

        networkMonitor = new NetworkMonitor(this, bus);
        networkMonitor.start();

        // Starts binding to the player service; the ready poll below waits for the result, and the
        // NAS pass begins five seconds later.
        connector.connect();
        delayLoginNas(5000);

        // Wait for PlayerService binder to be ready, then refresh sections + launch startup app
        handler.sendEmptyMessage(cmd_get_ready);
        // On a recognised device the message centre starts ten seconds later; otherwise the
        // unsupported-device dialog appears immediately.
        delayReadMessage(10000);
    }

    /**
     * Loads stored messages, wires the message button, shows the locally known unread count, then
     * starts a sync whose callback refreshes the badge again. An exception ends the setup at
     * whatever step raised it.
     */
    private void initMessage() {
        try {
            MessageStore.init(this);
            MessageStore.load();
            topBar.setOnMessageClick(() -> {
                MessageListDialog dialog = new MessageListDialog();
                dialog.setOnBadgeRefresh(() -> topBar.setUnreadBadge(MessageStore.unreadCount()));
                dialog.show(getSupportFragmentManager(), "message_list");
            });
            topBar.setUnreadBadge(MessageStore.unreadCount());
            MessageStore.sync(() ->
                    topBar.setUnreadBadge(MessageStore.unreadCount()));
        } catch (Exception e) {
        }
    }

    /**
     * The device flag fixed in onCreate decides between the delayed message centre and the
     * blocking dialog.
     */
    private void delayReadMessage(int time) {
        if(isOurDevices){
            handler.postDelayed(this::initMessage,time);
        }else {
            showUnsupportedDeviceDialog();
        }
    }

    /**
     * Kept so repeated requests do not stack a second dialog on top of the first.
     */
    private Dialog unsupportedDeviceDialog;

    /**
     * Full-screen, non-cancelable dialog whose dispatchKeyEvent returns true for every key, so
     * Back, remote keys and outside touches cannot close it.
     */
    private class UnsupportedDeviceDialog extends Dialog {
        UnsupportedDeviceDialog(Context context) {
            super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            setCancelable(false);
            setCanceledOnTouchOutside(false); // 点击外部无效

            TextView textView = new TextView(context);
            textView.setText("This device is not supported.");
            textView.setTextSize(30);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            setContentView(textView);

            Window window = getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(FLAG_HOMEKEY_DISPATCHED);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            //屏蔽所有按键
            return true;
        }
    }

    /**
     * Returns early only while the stored dialog is still showing; otherwise a new dialog replaces
     * the stored reference.
     */
    private void showUnsupportedDeviceDialog() {
        if (unsupportedDeviceDialog != null && unsupportedDeviceDialog.isShowing()) {
            return;
        }

        unsupportedDeviceDialog = new UnsupportedDeviceDialog(this);
        unsupportedDeviceDialog.show();
    }

    /**
     * Package targeted by onCardSelected's pinned intent and passed to PlayerConnector for
     * binding.
     */
    public static String PLAYER_PACKAGE = "";
    /**
     * Launched by the media previous and next keys.
     */
    public static String STALKER_PACKAGE = "";
    public static String FILE_NAME = "";
    public static String manualUpdateLink = "";
    /**
     * Both app lists stay empty unless a model configuration matches.
     */
    public static String[] DEFAULT_APP_ORDER = new String[0];
    public static String[] DEFAULT_HIDDEN_PACKAGES = new String[0];
    private static int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
    public static boolean isUseDefaultGroup;
    public static boolean isAiLauncher;
    /**
     * Loaded from string resources in onCreate and exposed statically.
     */
    public static float dialog_w;
    public static int dialog_m;
    /**
     * Set once in onCreate; it decides whether the message centre or the blocking dialog follows.
     */
    boolean isOurDevices = false;

    /**
     * Matches on the OS release first, then on model properties: release 11 needs the vendor model
     * property to contain one model string, and release 14 needs Build.MODEL to equal one name and
     * the vendor model to contain another. Only a full match writes the statics and returns true;
     * anything else, including an exception, returns false and leaves them empty.
     */
    private boolean deviceIdentification() {
        try {
            String android_version = getSystemVersion();
            String android_model = getSystemModel();

            // 指定版本和机型
            if (android_version.equals("11")) {
                // getModelNew returns an empty string when the property cannot be read, so this
                // contains check fails and the method ends with false.
                if (getModelNew("ro.product.vendor.model").contains("Xtv max")) {
                    //默认包名
                    PLAYER_PACKAGE = "com.tv.elmevel";
                    STALKER_PACKAGE = "com.tv.elmevel";

                    ///[配置] 指定Message
                    MESSAGE_URL = "http://updates.example/ailauncher/messagesMax.json";
                    FILE_NAME = "messagesMax.json";
                    manualUpdateLink = "http://updates.example/ailauncher/version_max.xml";
                    // 基础app
                    DEFAULT_APP_ORDER = new String[]{
                            "com.tv.elmevel",
                            "com.tv.stalker",
                            "com.kehwin.keyota",
                            "com.android.meelo.store",
                            "com.google.android.youtube.tv",
                            "com.tv.rocketfly",
                            "com.charon.rocketfly",
                            "com.android.vending",
                    };
                    //[配置] 系统应用需要隐藏的app
                    DEFAULT_HIDDEN_PACKAGES = new String[]{
                            "de.blinkt.openvpn",
                            "com.droidlogic.updater",
                            "com.lonelycatgames.Xplore",
                            "com.droidlogic.videoplayer",
                            "com.luancher.apps",
                            "com.android.tv.settings",
                            "com.android.deskclock",
                            "com.android.gallery3d",
                            "com.android.chrome",
                            "com.kehwin.bt045q",
                    };

                    return true;
                }
            } else if (android_version.equals("14")) {

                if (getSystemModel().equals("qurra")) {
                    if (getModelNew("ro.product.vendor.model").contains("XTV_DUO2")) {

                        //默认包名
                        PLAYER_PACKAGE = "com.tv.MiniStraPlayer";
                        STALKER_PACKAGE = "com.tv.MiniStraPlayer";

                        ///[配置] 指定Message
                        MESSAGE_URL = "http://updates.example/ailauncher/messages.json";
                        FILE_NAME = "messages.json";
                        manualUpdateLink = "http://updates.example/ailauncher/version_duo2s.xml";

                        // 基础app
                        DEFAULT_APP_ORDER = new String[]{
                                "com.tv.stalker",
                                "com.tv.MiniStraPlayer",
                                "com.tv.elmevel",
                                "com.google.android.exoplayer2.demo",
                                "com.kehwin.keyota",
                                "com.android.meelo.store",
                                "com.google.android.youtube.tv",
                                "com.tv.rocketfly",
                                "com.charon.rocketfly",
                                "com.android.vending",
                                "com.clap.netflix",
                        };

                        //[配置] 系统应用需要隐藏的app
                        DEFAULT_HIDDEN_PACKAGES = new String[]{
                                "com.droidlogic.exoplayer2.demo",
                                "com.android.androidmvvm",
                                "de.blinkt.openvpn",
                                "com.droidlogic.updater",
                                "com.droidlogic.appinstall",
                                "com.droidlogic.mediacenter",
                                "com.droidlogic.miracast",
                                "com.droidlogic.tv.settings",
                                "com.android.tv.settings",
                                "com.android.settings",
                                "com.android.camera2",
                                "com.android.deskclock",
                                "com.android.gallery3d",
                                "com.seraphic.openinet.amedia",
                                "org.chromium.webview_shell",
                                "com.kehwin.bt045q",
                        };

                        return true;
                    }
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Calls the static android.os.SystemProperties.get(String) by reflection; the class object
     * passed as receiver is ignored because the method is static. Any failure yields an empty
     * string.
     */
    private String getModelNew(String key) {
        String ret = "";
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            ret = (String) get.invoke(SystemProperties, key);
        } catch (Exception e) {
        }
        return ret;
    }

    private String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private String getSystemModel() {
        return android.os.Build.MODEL;
    }

    /**
     * One NAS entry as stored under nas_data_list; entries built by readAccount always start with
     * isMounted false.
     */
    public class serverData {
        public String serverName;
        public String url;
        public boolean isReconnectOnStartup;
        public String loginName;
        public String loginPassword;
        public boolean isHidePortal;
        public String hideAccountPassWord;
        public String mountPath;
        public String protocolType;
        public boolean isMounted;

        public serverData(String serverName, String url, boolean isReconnectOnStartup, String loginName, String loginPassword,
                          boolean isHidePortal, String hideAccountPassWord,
                          String mountPath, String protocolType, boolean isMounted) {
            this.serverName = serverName;
            this.url = url;
            this.isReconnectOnStartup = isReconnectOnStartup;
            this.loginName = loginName;
            this.loginPassword = loginPassword;
            this.isHidePortal = isHidePortal;
            this.hideAccountPassWord = hideAccountPassWord;
            this.mountPath = mountPath;
            this.protocolType = protocolType;
            this.isMounted = isMounted;
        }
    }

    /**
     * Opened by loginNas; readAccount reads through it, so it must only be called after loginNas
     * has set it.
     */
    private SharedPreferences GlobalSharedDataNas;
    private SharedPreferences.Editor GlobalSharedDataEditorsNas;

    /**
     * When readAccount succeeds, index 0 holds the Add Portal placeholder, so real servers start
     * at index 1.
     */
    private List<serverData> nasServerData = new ArrayList<>();

    /**
     * Reads the saved servers, then schedules a mount for each one flagged for reconnect on
     * startup, spaced four seconds apart by index. For example, with servers at indices 1, 2 and 3
     * and only 1 and 3 flagged, mounts run at 0 and 8000 ms; an unflagged server still takes its
     * slot, because the delay comes from the index, not from how many were scheduled.
     */
    private void loginNas() {
        try {

            Log.e("test", "loginNas start");
            GlobalSharedDataNas = getSharedPreferences("settingNasSPF", MODE_PRIVATE);
            GlobalSharedDataEditorsNas = GlobalSharedDataNas.edit();
            readAccount(nasServerData);

            // Starts at 1 to skip the placeholder entry.
            for (int i = 1; i < nasServerData.size(); i++) {
                //是否开机自动挂载
                if (nasServerData.get(i).isReconnectOnStartup) {
                    delayMountServer((i - 1) * 4000, i);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty preference adds only the placeholder. Otherwise the list is rebuilt from the JSON
     * servers array, with array element 0 replaced by the placeholder instead of being parsed. A
     * missing key in a later element throws, and the list keeps the entries built before it.
     */
    private void readAccount(List<serverData> servers) {
        String jsonStr = GlobalSharedDataNas.getString("nas_data_list", "");
        if (jsonStr.isEmpty()) {
            servers.add(new serverData("Add Portal", "", false, "", "", false, "", "", "", false));
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONArray serverArray = jsonObject.getJSONArray("servers");
                int len = serverArray.length();
                String serverName, url, loginName, loginPassword, hideAccountPassWord, mountPath, protocolType;
                boolean isReconnectOnStartup;
                boolean isHidePortal;
                // Cleared only after the JSON parses and the servers array is found, so a
                // malformed string leaves the list as it was.
                servers.clear();
                for (int i = 0; i < len; i++) {
                    if (i == 0) {
                        servers.add(new serverData("Add Portal", "", false, "", "", false, "", "", "", false));
                    } else {
                        JSONObject obj = serverArray.getJSONObject(i);
                        serverName = obj.getString("serverName");
                        url = obj.getString("url");
                        isReconnectOnStartup = obj.getBoolean("isReconnectOnStartup");
                        loginName = obj.getString("loginName");
                        loginPassword = obj.getString("loginPassword");
                        isHidePortal = obj.getBoolean("isHidePortal");
                        hideAccountPassWord = obj.getString("hideAccountPassWord");
                        mountPath = obj.getString("mountPath");
                        protocolType = obj.getString("protocolType");
                        servers.add(new serverData(serverName, url, isReconnectOnStartup, loginName, loginPassword, isHidePortal, hideAccountPassWord, mountPath, protocolType, false));
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * The index is captured, not the entry, so mountServer reads nasServerData when the delay
     * expires.
     */
    private void delayMountServer(int time, int index) {
        handler.postDelayed(() -> {
            mountServer(index);
        }, time);
    }

    /**
     * Writes the server's account file, then asks init to start the mount_cifs service by setting
     * the ctl.start property. Every call overwrites the same file, and the four-second spacing
     * from loginNas leaves each server's details in the file at the moment its own start request
     * goes out.
     */
    private void mountServer(int index) {
        try {
            writeNasAccountToJson(nasServerData.get(index).loginName, nasServerData.get(index).loginPassword, nasServerData.get(index).url, nasServerData.get(index).mountPath);
            SystemProperties.set("ctl.start", "mount_cifs");
        } catch (Exception e) {
            Log.e("test", "mountServer error" + e.toString());
        }
    }

    /**
     * Writes plain text, not JSON: login name, password, URL and mount path, one per line in that
     * order, into nasAccount.json under /sdcard/nas. FileWriter truncates earlier content, so the
     * file holds only the most recent server.
     */
    private void writeNasAccountToJson(String name, String password, String url, String mountPath) {

        File fileDir = new File("/sdcard/nas");

        if (!fileDir.exists()) {
            // mkdir creates only this final directory level.
            fileDir.mkdir();
        }

        String filePath = "/sdcard/nas";
        File file = new File(filePath, "nasAccount.json");
        Log.e("test", "[fileDir]" + filePath + "/nasAccount.json" + " " + mountPath);

        try {

            // The toasts report whether the file could be created; the write below runs in either
            // case.
            if (!file.exists()) {

                file.createNewFile();
                if (file.exists()) {
                    Toast.makeText(this, "test" + "   创建文件成功", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "test" + "   创建文件失败", Toast.LENGTH_LONG).show();
                }

            }
        } catch (Exception e) {
            Toast.makeText(this, "test" + "   创建文件失败...", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(file));
            fw.write(name);
            fw.append('\n');
            fw.write(password);
            fw.append('\n');
            fw.write(url);
            fw.append('\n');
            fw.write(mountPath);
            fw.append('\n');
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("test", "writeNasAccountToJson");
        } finally {
            try {
                fw.flush();
                fw.close();
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.e("test", "writeNasAccountToJson");
            }
        }
    }

    /**
     * Posted on the shared handler, so onDestroy can cancel the NAS pass if it has not started
     * yet.
     */
    private void delayLoginNas(int time) {
        handler.postDelayed(() -> {
            try {
                loginNas();

            } catch (Exception e) {

            }
        }, time);

    }

    /**
     * Key and label pairs; the key goes to setSource and into wallpaper_uri, and background1 is
     * also the wallpaper that resetToDefaults restores.
     */
    private static final String[][] BUILTIN_WALLPAPERS = {
            {"background1", "Background1"},
            {"background2", "Background2"},
            {"background3", "Background3"},
            {"background4", "Background4"},
            {"background5", "Background5"},
            {"background6", "Background6"},
            {"background7", "Background7"},
            {"background8", "Background8"},
            {"background9", "Background9"},
            {"background10", "Background10"},
            {"background11", "Background11"},
    };

    // Common USB mount points.
    private static final String[] USB_SCAN_PATHS = {
            "/mnt/usb_storage",
            "/mnt/media_rw",
            "/storage/usb0",
            "/storage/usb1",
            "/storage/external_storage",
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed start-up work still pending (player wait, NAS login and mounts,
        // message centre), so none of it runs on or keeps this destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (embeddedPlayer != null) {
            embeddedPlayer.release();
        }
        if (island != null) {
            island.detach();
        }
        if (networkMonitor != null) {
            networkMonitor.stop();
        }
        if (connector != null) {
            connector.disconnect();
        }
    }

    /**
     * Reacts only to a HOME intent delivered to the running activity: it closes every dialog and
     * returns the home screen to its initial state with fresh data.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())) return;
        if (!intent.hasCategory(Intent.CATEGORY_HOME)) return;
        dismissAllDialogs();
        if (homeFragment != null) {
            homeFragment.resetState();
            homeFragment.refresh();
        }
    }

    /**
     * BaseDialogFragment is tested first, so those fragments get dismissForGood instead of the
     * generic path; other dialog fragments use dismissAllowingStateLoss, which does not throw
     * after the state has been saved.
     */
    private void dismissAllDialogs() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseDialogFragment) {
                ((BaseDialogFragment) f).dismissForGood();
            } else if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
    }

    // ── EmbeddedPlaybackController.PlaybackCallback ──────────────

    @Override
    public void onPlaybackReady(Channel channel) {
        // Saving focus before the video covers the grid gives onPlaybackEnded and onPlaybackError
        // a position to return to.
        if (playerView != null) playerView.setVisibility(View.VISIBLE);
        if (homeFragment != null) homeFragment.saveFocus();
    }

    @Override
    public void onPlaybackEnded() {
        if (playerView != null) playerView.setVisibility(View.GONE);
        if (homeFragment != null) homeFragment.focusHome();
    }

    @Override
    public void onPlaybackError(String message) {
        // Same clean-up as onPlaybackEnded, plus a toast that carries the player's message.
        if (playerView != null) playerView.setVisibility(View.GONE);
        toast(getString(R.string.playback_error, message));
        if (homeFragment != null) homeFragment.focusHome();
    }

    // ── UiGateway Implementation ─────────────────────────────────

    @Override
    public void openApp(String label) {
        // The label is matched case-insensitively among launcher activities; an app that has no
        // launch intent is skipped without a message.
        String pkg = resolvePackageByLabel(label);
        if (pkg == null) {
            toast(getString(R.string.app_not_found, label));
            return;
        }
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Resolves the system settings action and pins it to the TV settings package when that package
     * handles it, otherwise to the first handler returned. With no handler, or when the start
     * throws, control falls through to the toast.
     */
    @Override
    public void openSettings() {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(i, 0);
        if (resolved != null && !resolved.isEmpty()) {
            String preferred = null;
            for (ResolveInfo r : resolved) {
                String pkg = r.activityInfo.packageName;
                if ("com.android.tv.settings".equals(pkg)) {
                    preferred = pkg;
                    break;
                }
            }
            i.setPackage(preferred != null ? preferred : resolved.get(0).activityInfo.packageName);
            try {
                startActivity(i);
                return;
            } catch (Exception ignored) {}
        }
        toast(getString(R.string.cannot_open_settings));
    }

    /**
     * Opens the first resolvable screen among WiFi, wireless and general settings.
     */
    private void openNetworkSettings() {
        // Candidate actions in priority order.
        String[] actions = {
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_WIRELESS_SETTINGS,
            Settings.ACTION_SETTINGS,
        };
        // A resolve miss or a thrown exception moves on to the next action; the toast appears only
        // after all three have failed.
        for (String action : actions) {
            try {
                Intent i = new Intent(action);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                    return;
                }
            } catch (Exception ignored) {}
        }
        toast(getString(R.string.cannot_open_network_settings));
    }

    @Override
    public void goSystemHome() {
        // no-op in launcher
    }

    // ── Settings & Dialogs ───────────────────────────────────────

    private void showSettingsDialog() {
        // The status centre is passed in, and each settings entry is mapped here to an action of
        // this activity.
        SettingsDialog dialog = new SettingsDialog();
        dialog.setStatusCenter(status);
        dialog.setOnSettingAction(new SettingsDialog.OnSettingAction() {
            @Override
            public void onSystemSettings() { openSettings(); }

            @Override
            public void onLauncherSettings() { showLauncherSettingsDialog(); }

            @Override
            public void onNetworkSettings() { openNetworkSettings(); }

            @Override
            public void onSoftwareUpdate() {
                // Launched by package name: when the package is not installed the not-found toast
                // appears, and a failed start shows a different toast.
                Intent launch = getPackageManager()
                        .getLaunchIntentForPackage("com.droidlogic.updater");
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { startActivity(launch); }
                    catch (Exception e) { toast(getString(R.string.cannot_open_software_update)); }
                } else {
                    toast(getString(R.string.software_update_not_found));
                }
            }

            @Override
            public void onHelpCenter() {
                // TODO: open help center
                toast(getString(R.string.help_center_todo));
            }


            @Override
            public void onNetworkStorage() {
                // A failed start shows a toast instead of propagating the exception.
                Intent i = new Intent(MainActivity.this, nasSetActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { startActivity(i); }
                catch (Exception e) { toast(getString(R.string.cannot_open_network_storage)); }
            }

            @Override
            public void onSystemInfo() {
                new SystemInfoDialog().show(getSupportFragmentManager(), "system_info");
            }
        });
        dialog.show(getSupportFragmentManager(), "settings_dialog");
    }

    /**
     * The root panel and every sub-panel are pushed onto the same host, so they stack inside one
     * dialog; the update check is the only action that does not push a panel.
     */
    private void showLauncherSettingsDialog() {
        LauncherSettingsHostDialog host = new LauncherSettingsHostDialog();
        LauncherSettingsPanel root = new LauncherSettingsPanel(new LauncherSettingsPanel.OnAction() {
            @Override public void onStartupApp()     { pushStartupAppPanel(host); }
            @Override public void onWallpaper()      { pushWallpaperPanel(host); }
            @Override public void onGroupManage()    { pushGroupManagePanel(host); }
            @Override public void onReset()          { pushResetPanel(host); }
            @Override public void onLauncherUpdate() { checkForUpdate(); }
        });
        host.setRootPanel(root);
        host.show(getSupportFragmentManager(), "launcher_settings");
    }

    /**
     * Clears the launcher, hidden-app, custom-app and NAS preference files, the copied USB
     * wallpaper, the messages and the history, then writes background1 back as the wallpaper, so
     * the next restoreWallpaper finds a concrete choice.
     */
    private void resetToDefaults() {
        getSharedPreferences("launcher_config", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("app_hidden_prefs", MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences(CustomAppsSection.PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("settingNasSPF", MODE_PRIVATE).edit().clear().apply();
        File usbWallpaper = new File(getFilesDir(), "wallpaper_usb.img");
        if (usbWallpaper.exists()) usbWallpaper.delete();
        MessageStore.clear();
        if (topBar != null) topBar.setUnreadBadge(0);
        if (history != null) history.clear();
        if (homeFragment != null) homeFragment.resetState();
        if (backgroundManager != null) {
            backgroundManager.setSource(BackgroundEvent.Source.LOCAL_ASSET, "background1");
        }
        // Written after the clears, so these two keys are stored again even if config shares one
        // of the cleared files.
        config.putString("wallpaper_source", "local_asset");
        config.putString("wallpaper_uri", "background1");
        if (homeFragment != null) homeFragment.refresh();
        Toast.makeText(this, getString(R.string.reset_done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Without a stored package nothing is launched. The package's launch intent is tried first;
     * when there is none, a leanback launcher activity in that package is resolved and started
     * through an explicit intent. If neither finds an activity nothing happens, and a failed start
     * shows a toast.
     */
    private void launchStartupApp() {
        String pkg = config.getString("startup_app_package", "");
        if (pkg.isEmpty()) return;

        // Prefer the launch intent reported by PackageManager.
        Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            // Fallback: use an explicit intent when PackageManager lookup fails.
            Intent query = new Intent(Intent.ACTION_MAIN);
            query.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            query.setPackage(pkg);
            ResolveInfo ri = getPackageManager().resolveActivity(query, 0);
            if (ri != null) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(intent); }
            catch (Exception e) { toast(getString(R.string.cannot_launch_startup_app)); }
        }
    }

    // ── Wallpaper helpers ─────────────────────────────────────────

    private void restoreWallpaper() {
        // Asset keys and custom URIs go to setSource, a copied USB file goes to applyLocalFile,
        // and default needs no URI. An unknown or empty source, or an empty URI for a source that
        // needs one, changes nothing.
        String source = config.getString("wallpaper_source", "");
        String uriStr = config.getString("wallpaper_uri", "");
        switch (source) {
            case "local_asset":
                if (!uriStr.isEmpty())
                    backgroundManager.setSource(BackgroundEvent.Source.LOCAL_ASSET, uriStr);
                break;
            case "usb":
                if (!uriStr.isEmpty()) backgroundManager.applyLocalFile(uriStr);
                break;
            case "custom":
                if (!uriStr.isEmpty())
                    backgroundManager.setSource(BackgroundEvent.Source.CUSTOM, uriStr);
                break;
            case "default":
                backgroundManager.setSource(BackgroundEvent.Source.DEFAULT, null);
                break;
        }
    }

    /**
     * wallpaper_uri is removed as well, since the default case of restoreWallpaper never reads it.
     */
    private void setDefaultWallpaper() {
        backgroundManager.setSource(BackgroundEvent.Source.DEFAULT, null);
        config.putString("wallpaper_source", "default");
        config.remove("wallpaper_uri");
        toast(getString(R.string.wallpaper_set_default));
    }

    /**
     * Adds only the image files directly inside dir, without descending into subfolders, and stops
     * once the list reaches 200. The cap counts everything already in out, so repeated calls share
     * a single limit. Extensions are compared in lower case, so PHOTO.JPG matches.
     */
    private static void collectImages(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (out.size() >= 200) return;
            if (f.isFile()) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".png") || name.endsWith(".bmp")
                        || name.endsWith(".webp") || name.endsWith(".gif")) {
                    out.add(f);
                }
            }
        }
    }

    /**
     * For example, three matches for the query news produce the toast Found 3 for "news"; the home
     * sections refresh either way.
     */
    @Override
    public void showSearchResults(String query, List<Channel> results) {
        String msg = results.isEmpty()
                ? "No results for \"" + query + "\""
                : "Found " + results.size() + " for \"" + query + "\"";
        toast(msg);
        if (homeFragment != null) homeFragment.refresh();
    }

    @Override
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ── Package resolution ───────────────────────────────────────

    private String resolvePackageByLabel(String label) {
        // Only the query is trimmed; the first launcher activity whose label equals it, ignoring
        // case, wins, so two apps sharing a label resolve to whichever the package manager lists
        // first.
        if (label == null) return null;
        PackageManager pm = getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN, null);
        q.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(q, 0)) {
            String appLabel = ri.loadLabel(pm).toString();
            if (appLabel.equalsIgnoreCase(label.trim())) {
                return ri.activityInfo.packageName;
            }
        }
        return null;
    }

    // ── NavigationController.Host ────────────────────────────────

    @Override
    public void focusRegion(NavigationController.Region region) {
        // Moving to HOME first turns off top-bar focus, so the bar stops taking focus while home
        // is active; any other region is ignored.
        switch (region) {
            case TOPBAR:
                focusTopBar();
                break;
            case HOME:
                topBar.setFocusEnabled(false);
                if (homeFragment != null) {
                    homeFragment.focusHome();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Focus is enabled before the attempt. When no top-bar item can take it, the fragment scrolls
     * to the top and handles focus itself.
     */
    private void focusTopBar() {
        topBar.setFocusEnabled(true);
        if (!topBar.focusFirstAvailable()) {
            // If no items in topbar are focusable, scroll to top and let Fragment handle focus
            if (homeFragment != null) {
                homeFragment.scrollToTopAndFocusTopBar();
            }
        }
    }

    /**
     * Losing window focus, for example to a dialog or another app, saves the home position;
     * regaining it restores that position only when navigation reports HOME, so top-bar focus is
     * left alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("FocusRestore", "onWindowFocusChanged hasFocus=" + hasFocus + " region=" + navigation.region());
        if (hasFocus) {
            // Only restore HOME region focus
            if (navigation.region() == NavigationController.Region.HOME) {
                if (homeFragment != null) {
                    homeFragment.focusHome();
                }
            }
        } else {
            if (homeFragment != null) {
                homeFragment.saveFocus();
            }
        }
    }

    @Override
    public boolean isFocusOnHomeTopRow() {
        // False while the fragment is missing.
        return homeFragment != null && homeFragment.isFocusOnFirstRow();
    }

    @Override
    public void startVoice() {
        if (voiceController != null) {
            voiceController.startVoiceTurn();
        }
    }

    // ── HomeSectionsFragment.Host ────────────────────────────────

    @Override
    public SectionProvider sectionProvider() {
        return sectionProvider;
    }

    @Override
    public FocusManager focusManager() {
        return focusManager;
    }

    /**
     * Adds a custom row, inserts its ID into the group order, and only then asks the fragment to
     * focus it, so the row is already registered when focus moves.
     */
    @Override
    public void onQuickSettings() {
        String sectionId = CustomAppsSection.addRow(this);
        com.elmevel.ai.topbar.GroupManagePanel.insertGroupOrder(this, sectionId);
        if (homeFragment != null) {
            homeFragment.focusSection(sectionId);
        }
    }

    /**
     * The picker edits the row by its ID; the sections refresh only when it reports a change.
     */
    @Override
    public void onCustomAppAdd(String sectionId) {
        CustomAppsPickerDialog picker = new CustomAppsPickerDialog();
        picker.setRowId(sectionId);
        picker.setOnChanged(() -> {
            if (homeFragment != null) homeFragment.refresh();
        });
        picker.show(getSupportFragmentManager(), "custom_apps_picker");
    }

    @Override
    public void onCustomRename(String sectionId) {
        // Same pattern as onCustomAppAdd: the sections refresh after a rename.
        RenameRowDialog dlg = new RenameRowDialog();
        dlg.setRowId(sectionId);
        dlg.setOnRenamed(() -> {
            if (homeFragment != null) homeFragment.refresh();
        });
        dlg.show(getSupportFragmentManager(), "rename_row");
    }

    @Override
    public void onQuickGroupManage() {
        showGroupManageDialog();
    }

    // ── Settings panel navigation ─────────────────────────────────

    private void pushStartupAppPanel(com.elmevel.ai.topbar.PanelHost host) {
        // Lists leanback launcher apps other than this launcher, with a None entry carrying an
        // empty package placed first. Picking None removes startup_app_package, which makes
        // launchStartupApp return early; any other pick stores its package.
        PackageManager pm = getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN, null);
        query.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> leanback = pm.queryIntentActivities(query, 0);

        String selfPkg = getPackageName();
        String currentPkg = config.getString("startup_app_package", "");

        List<String[]> entries = new ArrayList<>();
        for (ResolveInfo ri : leanback) {
            String pkg = ri.activityInfo.packageName;
            if (selfPkg.equals(pkg)) continue;
            entries.add(new String[]{pkg, ri.loadLabel(pm).toString()});
        }
        // "None" is always the first option.
        entries.add(0, new String[]{"", "None (disable)"});
        // currentPkg is handed to the panel together with the entries.
        host.push(new StartupAppPanel(
                entries.toArray(new String[0][]), currentPkg,
                (pkg, label) -> {
                    if (pkg.isEmpty()) {
                        config.remove("startup_app_package");
                        toast(getString(R.string.startup_app_disabled));
                    } else {
                        config.putString("startup_app_package", pkg);
                        toast(getString(R.string.startup_app_set, label));
                    }
                }));
    }

    private void pushWallpaperPanel(com.elmevel.ai.topbar.PanelHost host) {
        // The three options lead to the built-in assets, a USB image or the system default.
        WallpaperPanel panel = new WallpaperPanel(new WallpaperPanel.OnWallpaperAction() {
            @Override public void onAppResources()   { pushAppResourcePanel(host); }
            @Override public void onUsbStorage()     { pushUsbFilePanel(host); }
            @Override public void onSystemDefault()  { setDefaultWallpaper(); }
        });
        host.push(panel);
    }

    private void pushAppResourcePanel(com.elmevel.ai.topbar.PanelHost host) {
        // A pick applies the asset at once and stores local_asset with the key, the same pair that
        // restoreWallpaper reads.
        AppResourcePanel panel = new AppResourcePanel(BUILTIN_WALLPAPERS,
                (key, label) -> {
                    backgroundManager.setSource(BackgroundEvent.Source.LOCAL_ASSET, key);
                    config.putString("wallpaper_source", "local_asset");
                    config.putString("wallpaper_uri", key);
                    toast(getString(R.string.wallpaper_set_to, label));
                });
        host.push(panel);
    }

    /**
     * Scans each existing mount root and its direct subdirectories for images, stopping at 200 in
     * total. For example, 150 images in a root and 80 in its first subfolder stop the scan partway
     * through that subfolder. With no images an alert is shown instead of the panel.
     */
    private void pushUsbFilePanel(com.elmevel.ai.topbar.PanelHost host) {
        List<File> images = new ArrayList<>();
        for (String path : USB_SCAN_PATHS) {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) continue;
            collectImages(dir, images);
            if (images.size() >= 200) break;
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) collectImages(child, images);
                    if (images.size() >= 200) break;
                }
            }
            if (images.size() >= 200) break;
        }
        if (images.isEmpty()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.usb_storage)
                    .setMessage(R.string.usb_no_images)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // The chosen file is copied into private storage as wallpaper_usb.img, overwriting any
        // earlier copy, so the stored path stays valid after the drive is removed. A failed copy
        // shows a toast and keeps the previous settings.
        UsbImagePanel panel = new UsbImagePanel(images, (path, name) -> {
            File dest = new File(getFilesDir(), "wallpaper_usb.img");
            try (java.io.InputStream in = new java.io.FileInputStream(path);
                 java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            } catch (Exception e) {
                toast(getString(R.string.failed_copy_wallpaper));
                return;
            }
            String copiedPath = dest.getAbsolutePath();
            // The event is published as CUSTOM and the file is also applied directly, while config
            // records usb so that a restart uses applyLocalFile.
            bus.publish(new BackgroundEvent(BackgroundEvent.Source.CUSTOM, copiedPath));
            backgroundManager.applyLocalFile(copiedPath);
            config.putString("wallpaper_source", "usb");
            config.putString("wallpaper_uri", copiedPath);
            toast(getString(R.string.wallpaper_set_to, name));
        });
        host.push(panel);
    }

    private void pushResetPanel(com.elmevel.ai.topbar.PanelHost host) {
        // resetToDefaults runs only if the panel calls the supplied action.
        host.push(new ResetPanel(this::resetToDefaults));
    }

    private void pushGroupManagePanel(com.elmevel.ai.topbar.PanelHost host) {
        host.push(groupManagePanel());
    }

    /**
     * Uses the same panel as the settings route, but as the root of its own dialog.
     */
    private void showGroupManageDialog() {
        LauncherSettingsHostDialog host = new LauncherSettingsHostDialog();
        host.setRootPanel(groupManagePanel());
        host.show(getSupportFragmentManager(), "group_manage");
    }

    /**
     * Shared by both routes; any change refreshes the home sections.
     */
    private com.elmevel.ai.topbar.GroupManagePanel groupManagePanel() {
        return new com.elmevel.ai.topbar.GroupManagePanel(sourceManager, () -> {
            if (homeFragment != null) homeFragment.refresh();
        });
    }

    // ── Card interaction ─────────────────────────────────────────

    @Override
    public void onCardSelected(Channel channel) {
        // Order of resolution: a card with an intent URI is launched from that URI, add-action
        // cards do nothing, app cards launch the package held in channel.id, and all other cards
        // go to the router.
        if (channel == null) return;

        // Save focus before launching external app
        if (homeFragment != null) {
            homeFragment.saveFocus();
        }

        if (channel.intentUri != null && !channel.intentUri.isEmpty()) {
            try {
                // The selector and every URI-grant flag are removed from the parsed intent before
                // it is started.
                Intent i = Intent.parseUri(channel.intentUri, 0);
                i.setSelector(null);
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // The intent pinned to the player package is used only if it resolves and passes
                // the export check; otherwise the unpinned intent is tried with the export check
                // alone, and a toast appears if that fails too.
                Intent withPkg = new Intent(i).setPackage(PLAYER_PACKAGE);
                if (getPackageManager().resolveActivity(withPkg, 0) != null
                        && isExportedTarget(withPkg)) {
                    startActivity(withPkg);
                } else if (isExportedTarget(i)) {
                    startActivity(i);
                } else {
                    toast(getString(R.string.cannot_open_recommendation));
                }
            } catch (Exception ex) {
                toast(getString(R.string.cannot_open_recommendation));
            }
            return;
        }

        // "Add action" cards do nothing here
        if ("add_action".equals(channel.streamType)) {
            return;
        }

        // App launch (我的应用)
        if ("app".equals(channel.streamType)) {
            // For app cards the ID is treated as a package name.
            Intent launch = getPackageManager().getLaunchIntentForPackage(channel.id);
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            } else {
                toast(getString(R.string.app_not_found, channel.name));
            }
            return;
        }

        if (router != null) router.routeCard(channel);
    }

    /**
     * An intent without an explicit component passes and is left to normal resolution; an explicit
     * one passes only if it resolves to an exported activity.
     */
    private boolean isExportedTarget(Intent intent) {
        if (intent.getComponent() == null) return true;
        ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
        return ri != null && ri.activityInfo != null && ri.activityInfo.exported;
    }

    // ── Key handling ─────────────────────────────────────────────

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Previous and next always launch the player app and are consumed; checking the repeat
        // count means holding the key launches it once, not on every repeat.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (event.getRepeatCount() == 0) launchStalkerApp();
            return true;
        }
        // Back: stop embedded playback first, then delegate navigation
        if (keyCode == KeyEvent.KEYCODE_BACK && playerView != null
                && playerView.getVisibility() == View.VISIBLE) {
            // Back while the embedded player is visible stops playback and returns to the home
            // grid, consuming the key so navigation never sees it.
            if (embeddedPlayer != null) embeddedPlayer.stop();
            playerView.setVisibility(View.GONE);
            if (homeFragment != null) homeFragment.focusHome();
            return true;
        }
        // Other keys go to navigation, and the ones it does not handle fall back to the default
        // behaviour.
        if (navigation != null && navigation.onKeyDown(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    private void launchStalkerApp() {
        // Nothing happens when the package has no launch intent or the start throws.
        Intent i = getPackageManager().getLaunchIntentForPackage(STALKER_PACKAGE);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(i); }
            catch (Exception ignored) {}
        }
    }

    private void checkForUpdate() {
        // A new UpdateManager is built for each check.
        new UpdateManager(this).checkIsNewVersionApk();
    }
}
