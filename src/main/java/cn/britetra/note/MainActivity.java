/*
 * Hosts the WebView bridge and passes Android lifecycle events to its plugins. The constructor
 * registers AppCompat hooks and builds a BridgeSetup. onCreate adds the three app plugins, flags
 * replayed share intents as handled, and calls initBridge, which inflates the layout, loads plugin
 * classes, builds the WebBridge and restores a saved call. onCreate then sets up edge-to-edge
 * bars, drag and drop, and back handling. Each later callback returns early while bridge is null
 * and otherwise notifies every entry in bridge.pluginEntries. onSaveInstanceState and initBridge
 * share four capacitor* keys that persist and restore the last pending plugin call.
 */
package cn.britetra.note;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.CapacitorWebView;

import java.util.ArrayList;

import org.json.JSONException;

import unnamed.AppCompatContextListener;
import unnamed.AppCompatStateProvider;
import unnamed.AppStateHolder;
import unnamed.AssetsHelper;
import unnamed.BackCallback;
import unnamed.BarStyle;
import unnamed.BaseActivity;
import unnamed.BridgeCall;
import unnamed.BridgeLog;
import unnamed.BridgeMessageHandler;
import unnamed.BridgePlugin;
import unnamed.BridgeSetup;
import unnamed.DarkModeDetector;
import unnamed.DispatchRunnable;
import unnamed.DropListener;
import unnamed.EdgeToEdgeDefaults;
import unnamed.EdgeToEdgeImpl;
import unnamed.EdgeToEdgeImpl28;
import unnamed.EdgeToEdgeImpl29;
import unnamed.EdgeToEdgeImpl30;
import unnamed.EdgeToEdgeImpl35;
import unnamed.JsErrorHandler;
import unnamed.JsonPayload;
import unnamed.PluginEntry;
import unnamed.PluginLoadException;
import unnamed.RunnerView;
import unnamed.WebBridge;

public class MainActivity extends BaseActivity {

    /**
     * Created in the constructor. initBridge reads its plugins, instanceState, extra and
     * bridgeSettings, and onCreate adds plugin classes to it first.
     */
    public final BridgeSetup bridgeConfig;

    /**
     * Null until initBridge completes, and stays null if the main layout fails to inflate. Every
     * lifecycle method checks it.
     */
    public WebBridge bridge;

    public static final int DEFAULT_FLAG = 0;

    /**
     * Extra plugin classes that initBridge appends to bridgeConfig.plugins after the ones listed in
     * assets.
     */
    public final ArrayList<Class<? extends BridgePlugin>>
            pluginClasses = new ArrayList<>();

    /**
     * Number of onStart calls not yet matched by onStop. onStop keeps it from dropping below zero.
     */
    public int startedCount = 0;

    /**
     * Registration happens in the constructor, so the saved-state provider and context listener
     * exist before onCreate runs.
     */
    public MainActivity() {

        savedStateController.registry
                .registerProvider(
                        "androidx:appcompat",
                        new AppCompatStateProvider(this)
                );

        addContextListener(
                new AppCompatContextListener(this)
        );

        bridgeConfig =
                new BridgeSetup(this);
    }

    /**
     * Called from onCreate after the app plugins are added to bridgeConfig. It calls
     * super.onCreate itself, so onCreate must not call it again.
     */
    public final void initBridge(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored on bridgeConfig so the restore block below reads the same bundle.
        bridgeConfig.instanceState = savedInstanceState;

        ArrayList<Class<? extends BridgePlugin>>
                plugins = bridgeConfig.plugins;

        // The theme is set on both the application and the activity before setContentView, so the
        // layout inflates with it.
        getApplication()
                .setTheme(
                        R.style.AppTheme
                );

        setTheme(
                R.style.AppTheme
        );

        // If the main layout throws, a fallback layout is shown and the method returns with bridge
        // still null. Every lifecycle method then does nothing beyond super.
        try {
            setContentView(
                    R.layout.main
            );

        } catch (Exception e) {

            setContentView(
                    R.layout.fallback
            );

            return;
        }

        AssetsHelper loader =
                new AssetsHelper(
                        getAssets()
                );

        // If the plugin list cannot be loaded, the error is logged and startup continues with
        // whatever bridgeConfig.plugins already holds, including the three classes added in
        // onCreate.
        try {
            plugins.addAll(
                    loader.loadPluginClasses()
            );

        } catch (PluginLoadException e) {
            BridgeLog.error(
                    "Error loading plugins.",
                    e
            );
        }

        BridgeLog.debug(
                "Starting BridgeActivity"
        );

        for (Class<? extends BridgePlugin> clazz :
                pluginClasses) {

            plugins.add(clazz);
        }

        // The layout must contain R.id.webview, and that view must be a WebView.
        WebView webView =
                bridgeConfig.activity.findViewById(
                        R.id.webview
                );

        WebBridge newBridge =
                new WebBridge(
                        bridgeConfig.activity,
                        webView,
                        plugins,
                        bridgeConfig.bridgeSettings
                );

        // Only a CapacitorWebView gets a reference back to the bridge.
        if (webView instanceof CapacitorWebView) {

            ((CapacitorWebView)
                    webView)
                    .setBridge(newBridge);
        }

        newBridge.extra =
                bridgeConfig.extra;

        // Non-null only when the activity is recreated. The Cordova plugin state is restored
        // first, then the last pending call is rebuilt from the strings that onSaveInstanceState
        // wrote.
        if (bridgeConfig.instanceState != null) {

            PluginEntry cordovaPlugin =
                    newBridge.getPlugin(
                            "__CordovaPlugin"
                    );

            if (cordovaPlugin != null) {

                cordovaPlugin.instance
                        .restoreState(
                                bridgeConfig.instanceState
                        );
            }

            String pluginId =
                    bridgeConfig.instanceState.getString(
                            "capacitorLastActivityPluginId"
                    );

            String pluginMethodName =
                    bridgeConfig.instanceState.getString(
                            "capacitorLastActivityPluginMethod"
                    );

            String callOptionsString =
                    bridgeConfig.instanceState.getString(
                            "capacitorLastPluginCallOptions"
                    );

            if (pluginId != null) {

                if (callOptionsString != null) {

                    try {
                        JsonPayload callOptions =
                                new JsonPayload(
                                        callOptionsString
                                );

                        // Stored as savedCall, the same field that onSaveInstanceState reads on
                        // the next save.
                        newBridge.savedCall =
                                new BridgeCall(
                                        newBridge.messageHandler,
                                        pluginId,
                                        "-1",
                                        pluginMethodName,
                                        callOptions
                                );

                    } catch (JSONException ex) {
                        // Unparseable JSON only drops the rebuilt call; the plugin bundle below is
                        // still restored.
                        BridgeLog.error(
                                "Unable to restore plugin call, unable to parse persisted JSON object",
                                ex
                        );
                    }
                }

                Bundle bundle =
                        bridgeConfig.instanceState.getBundle(
                                "capacitorLastPluginCallBundle"
                        );

                PluginEntry plugin =
                        newBridge.getPlugin(
                                pluginId
                        );

                // Restoring needs both the saved bundle and a plugin still registered under the
                // saved id. Otherwise only a warning is logged.
                if (bundle != null && plugin != null) {

                    plugin.instance
                            .restoreState(
                                    bundle
                            );

                } else {

                    BridgeLog.warn(
                            "Unable to restore last plugin call"
                    );
                }
            }
        }

        newBridge.eventHandlers.put(
                "message",
                new BridgeMessageHandler(newBridge)
        );

        newBridge.eventHandlers.put(
                "js.error",
                new JsErrorHandler()
        );

        // bridge is assigned only after restoring and handler setup, so the null checks elsewhere
        // see either nothing or a fully built bridge.
        bridge =
                newBridge;

        newBridge.getPlugin("__CordovaPlugin");

        // Delivers the launch intent to plugins by the same path as later intents. onNewIntent
        // also stores it with setIntent.
        onNewIntent(
                getIntent()
        );
    }

    /**
     * Runs super.onNewIntent, then passes the intent to every registered plugin. It does nothing
     * more while bridge is null.
     */
    public final void dispatchNewIntent(
            Intent intent
    ) {

        super.onNewIntent(
                intent
        );

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        for (PluginEntry plugin :
                currentBridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnNewIntent(
                            intent
                    );
        }
    }

    /**
     * A plugin registered for the request code receives the result. Otherwise the Cordova plugin,
     * if present, receives it, and the result counts as handled only when that plugin reports
     * hasRequiredPermissions. Unhandled results fall through to the superclass.
     */
    @Override
    public final void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        PluginEntry cordovaPlugin =
                null;

        boolean requestHandled =
                false;

        PluginEntry plugin =
                currentBridge.pluginForRequestCode(
                        requestCode
                );

        BridgePlugin pluginHandle =
                plugin == null
                        ? null
                        : plugin.instance;

        if (pluginHandle != null) {

            pluginHandle
                    .handleOnActivityResult(
                            requestCode,
                            resultCode,
                            data
                    );

            requestHandled = true;

        } else {

            BridgeLog.debug(
                    "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins "
                            + requestCode
            );

            cordovaPlugin =
                    currentBridge.getPlugin(
                            "__CordovaPlugin"
                    );
        }

        if (cordovaPlugin != null) {

            BridgePlugin cordovaPluginHandle =
                    cordovaPlugin.instance;

            cordovaPluginHandle
                    .handleOnActivityResult(
                            requestCode,
                            resultCode,
                            data
                    );

            requestHandled =
                    cordovaPluginHandle
                            .hasRequiredPermissions();
        }

        if (!requestHandled) {

            super.onActivityResult(
                    requestCode,
                    resultCode,
                    data
            );
        }
    }

    /**
     * super runs first, then every plugin gets the new configuration.
     */
    @Override
    public final void onConfigurationChanged(
            Configuration newConfig
    ) {

        super.onConfigurationChanged(
                newConfig
        );

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        for (PluginEntry plugin :
                currentBridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnConfigurationChanged(
                            newConfig
                    );
        }
    }

    /**
     * Plugins must be in bridgeConfig.plugins before initBridge builds the WebBridge from that
     * list. AppUpdatePlugin.prepare also runs before any bridge exists.
     */
    @Override
    public final void onCreate(
            Bundle savedInstanceState
    ) {

        bridgeConfig.plugins.add(
                ShareReceiverPlugin.class
        );

        bridgeConfig.plugins.add(
                AppUpdatePlugin.class
        );

        bridgeConfig.plugins.add(
                FileSharePlugin.class
        );

        AppUpdatePlugin.prepare(
                this
        );

        // 从最近任务启动或恢复状态时，分享内容视为已处理
        Intent intent =
                getIntent();

        // The flag is written into this activity's own intent before initBridge passes that intent
        // to plugins through onNewIntent.
        if (intent != null
                && (savedInstanceState != null
                || (intent.getFlags()
                & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                != 0)) {

            intent.putExtra(
                    ShareReceiverPlugin.EXTRA_HANDLED,
                    true
            );
        }

        // Must come before the window setup below, which reads bridge.webView to attach the drop
        // listener.
        initBridge(savedInstanceState);

        // 系统栏沉浸式设置
        BarStyle barTop =
                new BarStyle(
                        0,
                        0,
                        new DarkModeDetector()
                );

        // The top bar passes 0 for both colour arguments, while the bottom bar uses the default
        // light and dark scrims.
        BarStyle barBottom =
                new BarStyle(
                        EdgeToEdgeDefaults.defaultLightScrim,
                        EdgeToEdgeDefaults.defaultDarkScrim,
                        new DarkModeDetector()
                );

        View decorView =
                getWindow().getDecorView();

        // The SDK-specific implementation is chosen once and cached in a static field, so later
        // activities reuse it.
        EdgeToEdgeImpl impl =
                EdgeToEdgeDefaults.cachedImpl;

        if (impl == null) {

            int sdk =
                    Build.VERSION.SDK_INT;

            // Thresholds are checked from newest to oldest, so SDK 33 gets EdgeToEdgeImpl30 and
            // SDK 27 gets the base class.
            if (sdk >= 35) {
                impl = new EdgeToEdgeImpl35();
            } else if (sdk >= 30) {
                impl = new EdgeToEdgeImpl30();
            } else if (sdk >= 29) {
                impl = new EdgeToEdgeImpl29();
            } else if (sdk >= 28) {
                impl = new EdgeToEdgeImpl28();
            } else {
                impl = new EdgeToEdgeImpl();
            }

            EdgeToEdgeDefaults.cachedImpl =
                    impl;
        }

        DispatchRunnable setUp =
                new DispatchRunnable(
                        impl,
                        barTop,
                        barBottom,
                        this,
                        decorView
                );

        ViewGroup group =
                (ViewGroup) decorView;

        // 装饰视图中还没有带标记的隐藏视图时才添加
        boolean attached =
                false;

        // Scans the direct children of the decor view for one tagged with an EdgeToEdgeImpl, so
        // repeated setup on the same window adds at most one hidden view.
        for (int index = 0;
             index < group.getChildCount();
             index++) {

            View child =
                    group.getChildAt(index);

            if (child == null) {
                throw new IndexOutOfBoundsException();
            }

            if (child.getTag() instanceof EdgeToEdgeImpl) {

                attached = true;

                break;
            }
        }

        if (!attached) {

            View runner =
                    new RunnerView(
                            setUp,
                            group.getContext()
                    );

            // The tag is what the scan above looks for on the next pass.
            runner.setTag(impl);

            // The runner stays invisible and skips drawing; it only holds setUp.
            runner.setVisibility(View.GONE);

            runner.setWillNotDraw(true);

            group.addView(runner);
        }

        // setUp runs now whether or not the runner view was just added.
        setUp.run();

        impl.adjustWindow(getWindow());

        WebBridge currentBridge =
                bridge;

        View webView =
                currentBridge != null
                        ? currentBridge.webView
                        : null;

        // Drag and drop is attached only when the bridge was built; after the fallback layout,
        // bridge is null.
        if (webView != null) {

            webView.setOnDragListener(
                    new DropListener(this)
            );
        }

        backDispatcherLazy.get()
                .addCallback(
                        this,
                        new BackCallback(this)
                );
    }

    /**
     * super runs first, then each plugin's handleOnDestroy (FileSharePlugin stops its worker
     * there). Finally the bridge's handler thread quits after handling messages that are already
     * due.
     */
    @Override
    public final void onDestroy() {

        super.onDestroy();

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        for (PluginEntry plugin :
                currentBridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnDestroy();
        }

        currentBridge.handlerThread
                .quitSafely();

        BridgeLog.debug(
                "App destroyed"
        );
    }

    /**
     * The WebView is emptied and destroyed, but bridge stays assigned, so later lifecycle methods
     * still reach the plugins.
     */
    @Override
    public final void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        WebView webView =
                currentBridge.webView;

        webView.removeAllViews();

        webView.destroy();
    }

    /**
     * setIntent runs before dispatch, so getIntent on this activity already returns the new intent
     * while plugins handle it.
     */
    @Override
    public final void onNewIntent(
            Intent intent
    ) {

        setIntent(intent);

        dispatchNewIntent(
                intent
        );
    }

    @Override
    public final void onPause() {

        super.onPause();

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        for (PluginEntry plugin :
                currentBridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnPause();
        }

        BridgeLog.debug(
                "App paused"
        );
    }

    /**
     * When no plugin owns the request code, the Cordova plugin gets the result and the request
     * counts as handled if it has defined required permissions. In every other case, including
     * when a plugin owns the code, the superclass handler runs.
     */
    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        PluginEntry plugin =
                currentBridge.pluginForRequestCode(
                        requestCode
                );

        boolean requestHandled =
                false;

        if (plugin == null) {

            BridgeLog.debug(
                    "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins "
                            + requestCode
            );

            PluginEntry cordovaPlugin =
                    currentBridge.getPlugin(
                            "__CordovaPlugin"
                    );

            if (cordovaPlugin != null) {

                BridgePlugin handle =
                        cordovaPlugin.instance;

                handle
                        .handleRequestPermissionsResult(
                                requestCode,
                                permissions,
                                grantResults
                        );

                requestHandled =
                        handle
                                .hasDefinedRequiredPermissions();
            }
        }

        if (!requestHandled) {

            super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
            );
        }
    }

    @Override
    public final void onRestart() {

        super.onRestart();

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        for (PluginEntry plugin :
                currentBridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnRestart();
        }

        BridgeLog.debug(
                "App restarted"
        );
    }

    /**
     * Marks the app state active and calls AppPlugin.notifyAppStateChange with the status
     * listener's plugin and TRUE before any plugin's handleOnResume.
     */
    @Override
    public final void onResume() {

        super.onResume();

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        AppStateHolder appState =
                currentBridge.appState;

        appState.active = true;

        if (appState.statusListener != null) {

            AppPlugin.notifyAppStateChange(
                    appState.statusListener.plugin,
                    Boolean.TRUE
            );
        }

        for (PluginEntry plugin :
                bridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnResume();
        }

        BridgeLog.debug(
                "App resumed"
        );
    }

    /**
     * Only the pending savedCall is persisted, and only when its plugin returns a non-null bundle.
     * The four keys written here are the ones initBridge reads back.
     */
    @Override
    public final void onSaveInstanceState(
            Bundle outState
    ) {

        super.onSaveInstanceState(
                outState
        );

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        BridgeLog.debug(
                "Saving instance state!"
        );

        BridgeCall call =
                currentBridge.savedCall;

        if (call == null) {
            return;
        }

        String pluginId =
                call.pluginId;

        String methodName =
                call.methodName;

        PluginEntry plugin =
                currentBridge.getPlugin(
                        pluginId
                );

        if (plugin == null) {
            return;
        }

        Bundle bundle =
                plugin.instance
                        .saveInstanceState();

        if (bundle == null) {

            BridgeLog.warn(
                    "Couldn't save last "
                            + pluginId
                            + "'s Plugin "
                            + methodName
                            + " call"
            );

            return;
        }

        outState.putString(
                "capacitorLastActivityPluginId",
                pluginId
        );

        outState.putString(
                "capacitorLastActivityPluginMethod",
                methodName
        );

        outState.putString(
                "capacitorLastPluginCallOptions",
                call.options
                        .toString()
        );

        outState.putBundle(
                "capacitorLastPluginCallBundle",
                bundle
        );
    }

    @Override
    public final void onStart() {

        super.onStart();

        // Incremented before the null check, so starts are counted even before a bridge exists.
        startedCount++;

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        for (PluginEntry plugin :
                currentBridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnStart();
        }

        BridgeLog.debug(
                "App started"
        );
    }

    @Override
    public final void onStop() {

        super.onStop();

        WebBridge currentBridge =
                bridge;

        if (currentBridge == null) {
            return;
        }

        // Kept at zero or above. Going from 1 to 0 marks the app inactive, while going from 2 to 1
        // leaves it active.
        startedCount =
                Math.max(
                        0,
                        startedCount - 1
                );

        // Only the step to zero sets appState.active to false and calls
        // AppPlugin.notifyAppStateChange with FALSE.
        if (startedCount == 0) {

            AppStateHolder appState =
                    currentBridge.appState;

            appState.active = false;

            if (appState.statusListener != null) {

                AppPlugin.notifyAppStateChange(
                        appState.statusListener.plugin,
                        Boolean.FALSE
                );
            }
        }

        for (PluginEntry plugin :
                bridge.pluginEntries.values()) {

            plugin.instance
                    .handleOnStop();
        }

        BridgeLog.debug(
                "App stopped"
        );
    }
}
