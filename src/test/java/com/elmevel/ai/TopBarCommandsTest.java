/*
 * These Robolectric tests check the launcher's top bar by driving MainActivity through
 * LauncherRun. The player stub serves one live channel, and an app labelled "Radio Star" is
 * installed. Any package manager entries or permissions a test needs are added before start(). The
 * helpers work together: key sends a full press, type steers focus to the text input and submits
 * it, say feeds a recognition result, and started pops the next launched intent so that each
 * assertion uses up one launch.
 */
package com.elmevel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elmevel.ai.core.MainActivity;
import com.elmevel.ai.stubs.StubPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Typed and voice commands, D-pad and media keys, the network icon, driven on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TopBarCommandsTest {

    /**
     * The one channel that "play Live One" (or "play live one") and "find live" match, which is
     * why the find toast reports exactly 1 result.
     */
    private static final String CHANNELS =
            "[{\"id\":\"c1\",\"name\":\"Live One\",\"streamType\":\"live\",\"streamUrl\":\"http://127.0.0.1:1/a\"}]";

    private static LauncherRun start() throws Exception {
        LauncherRun.installApp("com.example.radio", "Radio Star");
        LauncherRun run = LauncherRun.start(new StubPlayerService(CHANNELS));
        // getNextStartedActivity returns null once the queue is empty, so this loop throws away
        // intents queued during startup. Later started() calls then see only what the test's own
        // actions launch.
        while (started(run) != null) { /* drain what the start itself opened */ }
        return run;
    }

    private static Intent started(LauncherRun run) {
        return shadowOf(run.activity).getNextStartedActivity();
    }

    private static void key(LauncherRun run, int code) {
        // Sends both halves of a press, as a remote does, then settles so that queued main-thread
        // work such as focus changes and command handling finishes before the caller asserts.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run.settle();
    }

    /** UP into the top bar and the keyboard button (unless the input is open), the text, IME search. */
    private static void type(LauncherRun run, String text) {
        EditText input = run.activity.findViewById(R.id.search_input);
        // When the input already has focus, it is reused as is. Otherwise one UP from the rows
        // lands on the mic, as the focus test shows, so UP is skipped when the mic already holds
        // focus.
        if (!input.isFocused()) {
            if (!run.activity.findViewById(R.id.mic_wrapper).isFocused()) key(run, KeyEvent.KEYCODE_DPAD_UP);
            View keyboard = run.activity.findViewById(R.id.keyboard_button);
            assertEquals(View.VISIBLE, keyboard.getVisibility());
            keyboard.performClick();
        }
        input.setText(text);
        // Submits the text the way the keyboard's search action would, which is what starts
        // command handling.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.settle();
    }

    private static void say(String text) {
        Bundle b = new Bundle();
        // A single-candidate result list. triggerOnResults reaches only the most recently created
        // recognizer, so a mic click or search key press must come first.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    private static ShadowPackageManager pm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static boolean islandShown(LauncherRun run) {
        // isShown is true only when the view and all of its ancestors are visible, so a hidden
        // parent also counts as "not shown".
        return run.activity.findViewById(R.id.island_label).isShown();
    }

    @Test
    public void typedCommandsReachTheirTargets() throws Exception {
        // Registers a TV settings activity for ACTION_SETTINGS before start. The intent for "open
        // settings" should then name this package.
        ComponentName settings = new ComponentName("com.android.tv.settings", "com.android.tv.settings.Main");
        pm().addActivityIfNotPresent(settings);
        pm().addIntentFilterForActivity(settings, new IntentFilter(Settings.ACTION_SETTINGS));
        LauncherRun run = start();

        type(run, "open settings");
        Intent i = started(run);
        assertEquals(Settings.ACTION_SETTINGS, i.getAction());
        assertEquals("com.android.tv.settings", i.getPackage());

        type(run, "open radio star");
        assertEquals("com.example.radio", started(run).getComponent().getPackageName());

        type(run, "play Live One");
        // Playing a channel puts it into the "continue" row, and that row is read back here.
        assertEquals(Collections.singletonList("Live One"), LauncherRun.names(run.row("continue")));
        // "Searching…" goes away after the command.
        assertFalse(islandShown(run));

        type(run, "find live");
        // A find command reports its hit count in a toast rather than launching anything.
        assertEquals("Found 1 for \"live\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceResultsFromMicAndSearchKeyReachTheirTargets() throws Exception {
        // A recognition service plus the RECORD_AUDIO grant, both in place before start, are what
        // the voice path in this test relies on.
        ComponentName asr = new ComponentName("com.example.asr", "com.example.asr.Recognizer");
        pm().addServiceIfNotPresent(asr);
        pm().addIntentFilterForService(asr, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LauncherRun run = start();

        key(run, KeyEvent.KEYCODE_DPAD_UP);
        run.activity.findViewById(R.id.mic_wrapper).performClick();
        run.settle();
        assertTrue(islandShown(run));
        say("open Radio Star");
        run.settle();
        // The spoken "open Radio Star" resolves the same installed app that the typed lower-case
        // "open radio star" did.
        assertEquals("com.example.radio", started(run).getComponent().getPackageName());

        // The search key also starts listening, and the next say() reaches the recognizer it
        // created.
        key(run, KeyEvent.KEYCODE_SEARCH);
        say("play live one");
        run.settle();
        assertEquals(Collections.singletonList("Live One"), LauncherRun.names(run.row("continue")));
    }

    @Test
    public void commandErrorPaths() throws Exception {
        LauncherRun run = start();

        // Input that is only spaces launches nothing and shows no toast.
        type(run, "   ");
        assertNull(started(run));
        assertEquals(0, ShadowToast.shownToastCount());

        type(run, "open Nobody Here");
        assertNull(started(run));
        assertEquals(run.activity.getString(R.string.app_not_found, "Nobody Here"), ShadowToast.getTextOfLatestToast());

        // An SMB link is taken as one even with "movies" in it, not as a film search.
        type(run, "play smb://nas/movies/a.mkv");
        assertEquals("Network storage is not available", ShadowToast.getTextOfLatestToast());

        type(run, "play Nowhere TV");
        assertEquals("No results for \"Nowhere TV\"", ShadowToast.getTextOfLatestToast());
        // A failed play leaves no "continue" row at all, so row() returns null.
        assertNull(run.row("continue"));
    }

    @Test
    public void upFromFirstRowEntersTopBarAndDownOrBackReturns() throws Exception {
        LauncherRun run = start();
        View decor = run.activity.getWindow().getDecorView();
        View card = decor.findFocus();
        View mic = run.activity.findViewById(R.id.mic_wrapper);
        // At start the focus sits on an app card in the first row, and UP from there enters the
        // bar.
        assertEquals(R.id.app_card_root, card.getId());

        key(run, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(mic.isFocused());
        key(run, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(card, decor.findFocus());

        key(run, KeyEvent.KEYCODE_DPAD_UP);
        // BACK inside the bar returns focus to the card. A second BACK on the home screen must not
        // finish the activity.
        key(run, KeyEvent.KEYCODE_BACK);
        assertEquals(card, decor.findFocus());
        key(run, KeyEvent.KEYCODE_BACK);
        assertFalse(run.activity.isFinishing());

        // A search refreshes the rows, which take the focus back; UP from there still enters the bar.
        type(run, "find live");
        assertEquals(card, decor.findFocus());
        key(run, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(mic.isFocused());

        // Media keys open the player app a recognised device names.
        MainActivity.STALKER_PACKAGE = "com.example.radio";
        // With STALKER_PACKAGE naming an installed app, MEDIA_NEXT starts that package. The next
        // line resets the static so other tests see the empty value.
        key(run, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("com.example.radio", started(run).getComponent().getPackageName());
        MainActivity.STALKER_PACKAGE = "";
    }

    @Test
    public void networkChangeShowsMatchingIcon() throws Exception {
        LauncherRun run = start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ImageView icon = run.activity.findViewById(R.id.network_status);
        // Before any network callback the icon is the generic one. getCreatedFromResId tells which
        // drawable resource was set.
        assertEquals(R.drawable.ic_network_other, shadowOf(icon.getDrawable()).getCreatedFromResId());

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Stores the Wi-Fi capabilities for the active network, then calls every registered
        // callback directly, as the system would on a change.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        run.settle();
        assertEquals(R.drawable.icon_network_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());
        run.activity.findViewById(R.id.settings_icon).performClick();
        run.settle();
        // The settings dialog's network row is checked as well, and it stays open so the later
        // onLost can be seen updating it.
        TextView row = ((DialogFragment) run.activity.getSupportFragmentManager().findFragmentByTag("settings_dialog"))
                .requireDialog().findViewById(R.id.item_network_settings_text);
        assertEquals(run.activity.getString(R.string.wi_fi), row.getText().toString());

        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onLost(cm.getActiveNetwork());
        run.settle();
        assertEquals(R.drawable.icon_network_offline, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(run.activity.getString(R.string.no_network_connected), row.getText().toString());

        run.controller.pause().stop().destroy();
        // After destroy no callbacks remain registered, so the activity unregisters what it
        // registered.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
