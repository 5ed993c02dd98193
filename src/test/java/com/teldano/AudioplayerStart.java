/*
 * Drives the app by hand under Robolectric: start() installs a media-info provider that reads each
 * WAV's length, builds the main activity, then for each comma-separated step in the steps system
 * property calls run, settle and show in that order. run acts on the top activity or on a showing
 * dialog, then pushes any activity the app started onto the screens stack or pops a finishing one.
 * settle lets the shared ServiceHost carry out started services, and show prints the visible texts
 * and player state and writes a PNG. screens is the back stack all three share, and its last entry
 * is what is on screen.
 */
package com.teldano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as a device would, for a person to try (not a test: surefire's patterns skip it).
 * It does the host's part only: it starts AudioplayerMainActivity, lets ServiceHost hand
 * AudioCacheService's binder to bindService and run every started service intent, gives the media
 * player the length of each file, and runs the steps of -Dsteps (tap:N, hold:N, menu:TITLE, click:TEXT, back).
 * After each step it prints the texts on the screen and saves a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerStart {

    /**
     * Created before the test method runs, so its constructor has already bound AudioCacheService
     * and set its own media-info provider by the time start() begins.
     */
    private final ServiceHost host = new ServiceHost();
    private final Application app = host.app;
    /**
     * Back stack of activity controllers; the last one is the screen every step acts on, and the
     * first is never removed.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Counts saved screenshots so file names sort in step order: 00-start.png, then 01-...,
     * 02-....
     */
    private int shot;

    /**
     * The provider set here replaces the one ServiceHost installed, so host.played is not filled
     * during this run and each player reports the length durationMillis reads from the matching
     * cached file.
     */
    @Test
    public void start() throws Exception {
        // The device decodes: a file plays for as long as the WAV says
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(durationMillis(source), 0));
        screens.add(Robolectric.buildActivity(AudioplayerMainActivity.class).setup());
        settle();
        show("start");
        // A missing or empty property runs no steps; "tap:0,,back" splits into "tap:0", an empty
        // piece that is skipped, and "back".
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            run(step);
            settle();
            show(step);
        }
    }

    /**
     * A step that matches none of the known forms does nothing itself, but the looper is still
     * idled and activity starts and finishes are still checked.
     */
    private void run(String step) {
        // Everything after the first colon is the argument, so "menu:Save as" gives "Save as" and
        // "back" gives an empty one.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity screen = screen();
        Dialog dialog = dialog();
        // The row must already be bound in the first RecyclerView found, since
        // findViewHolderForAdapterPosition only returns holders for laid-out rows.
        if (step.startsWith("tap:") || step.startsWith("hold:")) {
            RecyclerView list = (RecyclerView) find(screen.getWindow().getDecorView(),
                    v -> v instanceof RecyclerView);
            View row = list.findViewHolderForAdapterPosition(Integer.parseInt(arg)).itemView;
            if (step.startsWith("tap:")) {
                row.performClick();
            } else {
                row.performLongClick();
            }
        } else if (step.startsWith("menu:")) {
            // Titles are matched case-insensitively by substring, and every matching item is
            // selected, not just the first.
            Menu menu = shadowOf(screen).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle().toString().toLowerCase().contains(arg.toLowerCase())) {
                    screen.onOptionsItemSelected(item);
                }
            }
        } else if (step.startsWith("click:")) {
            // A showing dialog takes the click instead of the screen beneath it.
            View root = dialog != null ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
            View view = find(root, v -> v instanceof TextView
                    && ((TextView) v).getText().toString().toLowerCase().contains(arg.toLowerCase()));
            // Text usually sits inside a clickable row or button, so this climbs parents until one
            // is clickable; if none is, or no text matched, nothing is clicked.
            while (view != null && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) {
                view.performClick();
            }
        } else if (step.equals("back")) {
            // Back closes a showing dialog first and only reaches the activity when no dialog is
            // showing.
            if (dialog != null) {
                dialog.dismiss();
            } else {
                screen.onBackPressed();
            }
        }
        // Runs what the step posted to the main thread before looking for activity starts or
        // finishes.
        shadowOf(Looper.getMainLooper()).idle();
        // At most one started activity is taken per step; it is built with its own intent, brought
        // to resumed state and becomes the top of the stack.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            screens.add(Robolectric.buildActivity(activityClass(next), next).setup());
        }
        // The root activity is never popped; when the top one finishes it is destroyed and the one
        // below is brought back through restart, start and resume.
        if (screens.size() > 1 && screen().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            ActivityController<? extends Activity> previous = screens.get(screens.size() - 1);
            previous.restart().start().resume();
        }
    }

    /** Runs every service intent the app starts, until the work of other threads is done too. */
    private void settle() throws InterruptedException {
        // Five rounds 40 ms apart give background threads time to post their results, which the
        // next host.settle then runs on the main looper.
        for (int round = 0; round < 5; round++) {
            host.settle();
            Thread.sleep(40);
        }
    }

    /**
     * The text dump lists the screen, then a showing dialog, then the latest toast and, if
     * AudioService exists and is playing, the duration and the cached file it plays.
     */
    private void show(String step) throws Exception {
        Activity screen = screen();
        Dialog dialog = dialog();
        StringBuilder out = new StringBuilder("== " + step + " ==\n");
        texts(screen.getWindow().getDecorView(), out);
        if (dialog != null) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        // The service exposes no getter for its player, so playerOf reads the private player
        // field; the result is null when the host never started AudioService.
        MediaPlayer player = playerOf(host.service(AudioService.class));
        if (player != null && player.isPlaying()) {
            // A question mark is printed when no file under the cache directory matches the
            // player's data source.
            File file = fileOf(shadowOf(player).getDataSource(), app.getCacheDir());
            out.append("-- speaker: playing ").append(player.getDuration()).append(" ms of ")
                    .append(file != null ? file.getPath() : "?").append('\n');
        }
        System.out.print(out);

        View root = screen.getWindow().getDecorView();
        // Width and height are held at least 1, since a bitmap cannot have a zero side before the
        // first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.jumpDrawablesToCurrentState(); // the state a screen shows once its animations end
        root.draw(canvas);
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen after a dim layer of alpha 96 of 255; a
            // 900-wide box on a 1080-wide screen is shifted 90 pixels right.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Characters other than letters and digits become underscores, so step hold:2 saved as
        // shot 3 becomes 03-hold_2.png.
        File png = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]", "_")));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("-- screen saved to " + png.getPath());
    }

    private static MediaPlayer playerOf(AudioService audioService) throws Exception {
        if (audioService == null) {
            return null;
        }
        // Throws if AudioService has no field named player, and the exception ends the run through
        // show.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(audioService);
    }

    /** The file under dir that the player was given. */
    private static File fileOf(DataSource source, File dir) {
        // listFiles gives null when dir is not a readable directory, which is treated as empty;
        // subdirectories are searched depth first and the first match wins.
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            File found = file.isDirectory() ? fileOf(source, file)
                    : DataSource.toDataSource(file.getPath()).equals(source) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int durationMillis(DataSource source) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(fileOf(source, app.getCacheDir()));
            // Frames times 1000 over frames per second: 88200 frames at 44100 per second give 2000
            // ms; the long product keeps long files from overflowing an int.
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            // Any failure, such as a file Java Sound cannot read, falls back to one second.
            return 1000;
        }
    }

    private Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    private static Dialog dialog() {
        // The latest dialog counts only while it is showing, so once dismissed it no longer takes
        // clicks or back.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name its component explicitly, since the class is loaded from that
            // name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Skips any view that is not VISIBLE together with its whole subtree; a checkable view prints
     * its box before its text, so a checked CheckBox labelled Loop prints [x] and then Loop.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Checkable) {
            out.append(((Checkable) view).isChecked() ? "[x]\n" : "[ ]\n");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view under view, itself included, that passes test. */
    private static View find(View view, Predicate<View> test) {
        // Pre-order and depth first: a parent that passes is returned before any of its children
        // are tried.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
