package it.gemini.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AdbStandIn;
import standin.PhoneStandIn;

/**
 * Starts the app from its launcher as the watch would and plays a script of what a person does,
 * one step a line: {@code tap [twice] TEXT|X,Y}, {@code hold TEXT|X,Y}, {@code swipe left|right|up|down},
 * {@code type TEXT}, {@code enter}, {@code speak FILE.wav}, {@code back}, {@code wait MS},
 * {@code push msg WHO | TEXT [| APP]}, {@code push notif APP | TITLE | TEXT [| reply] [| photo]}, {@code push gone}
 * (that notification removed), {@code push find} (find my watch), {@code notification TEXT [| ACTION]},
 * {@code wifi on|off}, {@code bluetooth on|off}, {@code gps LAT,LON}, {@code reboot}, {@code broadcast JSON} (to AvvisoReceiver),
 * {@code launch} (from the launcher). Alarms fire when their time comes; the speaker plays in real time.
 * After each step it prints the screen's texts ([..] can be tapped) and saves target/screens/NN.png.
 * Run: {@code mvn -q test -Dtest=WatchRun -Dsurefire.failIfNoSpecifiedTests=false -Dscript=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchRun {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    Application app;
    private ShadowActivity.PermissionsRequest answered;
    private int step;
    private int toasts;
    private long heard;
    private int dpi;
    private final Set<Notification> notes = Collections.newSetFromMap(new IdentityHashMap<>());
    private String notice;
    private EditText typing;

    @Test
    public void run() throws Exception {
        WatchHost.setUp();
        WatchHost.speakerInRealTime();
        app = RuntimeEnvironment.getApplication();
        File script = new File(System.getProperty("script", "src/test/resources/start-example.txt"));
        new Prefs(app).p.edit().putString("adb", "127.0.0.1:" + AdbStandIn.start()).commit();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pass(1000);
        show("start");
        for (String line : Files.readAllLines(script.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            if (stack.isEmpty() && w[0].matches("tap|hold|swipe|type|enter|back")) {
                // The app shows no screen: the step reaches the watch face, not the app.
            } else if (w[0].equals("tap") || w[0].equals("hold")) {
                boolean twice = arg.startsWith("twice ");
                float[] at = point(twice ? arg.substring(6) : arg);
                // A finger's double tap: two short touches, the second well inside the 300 ms double-tap limit.
                for (int i = twice ? 2 : 1; i > 0; i--) {
                    drag(at[0], at[1], 0, 0, w[0].equals("hold") ? 1000 : twice ? 48 : 120, i == 2 ? 60 : 150);
                }
            } else if (w[0].equals("swipe")) {
                View root = top().getWindow().getDecorView();
                float span = root.getWidth() * 0.6f;
                float dx = arg.equals("right") ? span : arg.equals("left") ? -span : 0;
                float dy = arg.equals("down") ? span : arg.equals("up") ? -span : 0;
                drag(root.getWidth() / 2f - dx / 2, root.getHeight() / 2f - dy / 2, dx, dy, 120, 150);
            } else if (w[0].equals("type")) {
                EditText f = field();
                f.setText(arg);
                f.setSelection(arg.length());
            } else if (w[0].equals("enter")) {
                int action = field().getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field().onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
            } else if (w[0].equals("speak")) {
                File wav = new File(script.getAbsoluteFile().getParentFile(), arg);
                pass(WatchHost.speak(wav.exists() ? wav : new File(arg)) + 300);
                WatchHost.silence();
            } else if (w[0].equals("back")) {
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    top().onBackPressed();
                }
            } else if (w[0].equals("wait")) {
                pass(Long.parseLong(arg));
            } else if (w[0].equals("push")) {
                String[] p = (arg.replaceFirst("^\\S+\\s*", "") + "||||").split("\\s*\\|\\s*", -1);
                List<String> flags = Arrays.asList(p).subList(3, p.length);
                if (arg.startsWith("msg")) {
                    PhoneStandIn.get().pushMessage(p[2].isEmpty() ? "WhatsApp" : p[2], p[0], p[1]);
                } else if (arg.startsWith("notif")) {
                    notice = PhoneStandIn.get().pushNotification(p[0], p[1], p[2], flags.contains("reply"),
                            flags.contains("photo") ? firstPhoto() : null);
                } else if (arg.startsWith("gone")) {
                    PhoneStandIn.get().removeNotification(notice);
                } else if (arg.startsWith("find")) {
                    PhoneStandIn.get().findWatch();
                } else {
                    throw new IllegalArgumentException("unknown push: " + line);
                }
            } else if (w[0].equals("notification")) {
                tapNotification((arg + "|").split("\\s*\\|\\s*", -1));
            } else if (w[0].equals("wifi")) {
                WatchHost.wifi(arg.equals("on"));
            } else if (w[0].equals("bluetooth")) {
                WatchHost.bluetooth(arg.equals("on"));
            } else if (w[0].equals("gps")) {
                String[] at = arg.split("\\s*,\\s*");
                WatchHost.gps(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            } else if (w[0].equals("broadcast")) {
                // What another app's `am broadcast -n it.gemini.watch/.AvvisoReceiver --es m BASE64` sends.
                app.sendBroadcast(new Intent().setClassName(app, AvvisoReceiver.class.getName())
                        .putExtra("m", Base64.getEncoder().encodeToString(arg.getBytes(StandardCharsets.UTF_8))));
            } else if (w[0].equals("launch")) {
                // The watch's launcher: the app starts again when it shows no screen, else it is already in front.
                if (stack.isEmpty()) {
                    open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
                }
            } else if (w[0].equals("reboot")) {
                // The system forgets the alarms at a reboot; the boot broadcast lets the app set them again.
                app.getSystemService(AlarmManager.class).cancelAll();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            } else {
                throw new IllegalArgumentException("unknown step: " + line);
            }
            pass(500);
            show(line);
        }
    }

    /** Lets ms go by: background threads run in real time and the main looper's clock keeps up. */
    void pass(long ms) throws InterruptedException {
        long start = System.nanoTime();
        for (long done = 0; done < ms;) {
            Thread.sleep(Math.min(20, ms - done));
            long now = Math.min(ms, (System.nanoTime() - start) / 1000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            follow();
        }
    }

    /**
     * Does what the system does meanwhile: fires alarms that are due, starts, resumes and ends
     * activities, grants what is asked, gives a shown video view its surface, makes the activities
     * again once `wm density` has changed the display's density.
     */
    private void follow() {
        WatchHost.fireDueAlarms();
        int now = app.getResources().getConfiguration().densityDpi;
        for (int i = 0; dpi > 0 && dpi != now && i < stack.size(); i++) {
            stack.get(i).recreate();
        }
        dpi = now;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
            open(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
                if (i == stack.size() && i > 0) {
                    top(0).restart().resume();
                }
            }
        }
        ShadowActivity.PermissionsRequest asked = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            System.out.println("  (permissions granted: " + String.join(", ", asked.requestedPermissions) + ")");
            top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        TextureView video = stack.isEmpty() ? null : (TextureView) search(top().getWindow().getDecorView(),
                c -> c instanceof TextureView && c.getWidth() > 0 && !((TextureView) c).isAvailable());
        if (video != null && video.getSurfaceTextureListener() != null) {
            SurfaceTexture surface = new SurfaceTexture(false);
            video.setSurfaceTexture(surface);
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, video.getWidth(), video.getHeight());
        }
    }

    /** Taps the shown notification whose title or text holds what[0], or its action titled what[1]; the system then drops an auto-cancel one. */
    private void tapNotification(String[] what) throws PendingIntent.CanceledException {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            if (!(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .toLowerCase().contains(what[0].toLowerCase())) {
                continue;
            }
            for (Notification.Action a : what[1].isEmpty() || n.actions == null ? new Notification.Action[0] : n.actions) {
                if (String.valueOf(a.title).contains(what[1])) {
                    a.actionIntent.send();
                    return;
                }
            }
            n.contentIntent.send();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                nm.cancel(s.getTag(), s.getId());
            }
            return;
        }
        throw new IllegalArgumentException("no notification reads \"" + what[0] + "\"");
    }

    /** The id of the first photo among the phone's media. */
    private static String firstPhoto() {
        JSONObject media = PhoneStandIn.get().state().optJSONObject("media");
        for (Iterator<String> ids = media.keys(); ids.hasNext();) {
            String id = ids.next();
            if ("foto".equals(media.optJSONObject(id).optString("tipo"))) {
                return id;
            }
        }
        return null;
    }

    /** Ends the activity at i; only the top one is resumed, and the others are stopped. */
    private void close(int i) {
        (i == stack.size() - 1 ? stack.get(i).pause().stop() : stack.get(i)).destroy();
        stack.remove(i);
    }

    /**
     * Starts an activity of the app, or hands the intent to the one it reaches (clear top, single
     * top over activities that are finishing). All activities share one back stack.
     */
    void open(Intent intent) {
        ResolveInfo r = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (r == null || !r.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("  (outside the app: " + intent + ")");
            return;
        }
        int live = stack.size() - 1;
        while (live >= 0 && stack.get(live).get().isFinishing()) {
            live--;
        }
        int at = live;
        while (at >= 0 && !stack.get(at).get().getClass().getName().equals(r.activityInfo.name)) {
            at--;
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || r.activityInfo.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || r.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        if (at >= 0 && (clearTop || singleTop && at == live)) {
            if (at == stack.size() - 1) {
                top(0).pause().newIntent(intent).resume();
                return;
            }
            while (stack.size() > at + 1) {
                close(stack.size() - 1);
            }
            top(0).newIntent(intent).restart().resume();
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(r.activityInfo.name).asSubclass(Activity.class);
            if (!stack.isEmpty()) {
                top(0).pause();
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (stack.size() > 1) {
            top(1).stop();
        }
    }

    private ActivityController<? extends Activity> top(int below) {
        return stack.get(stack.size() - 1 - below);
    }

    Activity top() {
        return top(0).get();
    }

    /** The window on top: a dialog the activity shows, or the activity's own. */
    private View[] roots() {
        Dialog d = dialog();
        View screen = top().getWindow().getDecorView();
        return d != null ? new View[] {d.getWindow().getDecorView(), screen} : new View[] {screen};
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top()) ? d : null;
    }

    /** A finger down at (x, y), moved by (dx, dy) over ms, and lifted; then after ms go by. */
    private void drag(float x, float y, float dx, float dy, long ms, long after) throws InterruptedException {
        Dialog d = dialog();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x + dx * i / 6, y + dy * i / 6, 0);
            if (d != null) {
                d.dispatchTouchEvent(e);
            } else {
                top().dispatchTouchEvent(e);
            }
            e.recycle();
            if (i < 6) {
                pass(ms / 6);
            }
        }
        pass(after);
    }

    /** Where a finger goes for X,Y or for what reads TEXT (brought into view; a field is the one then typed into). */
    private float[] point(String where) {
        if (where.matches("\\d+,\\d+")) {
            String[] xy = where.split(",");
            return new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
        }
        View v = find(where);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v instanceof EditText) {
            v.requestFocus();
            typing = (EditText) v;
        }
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** The visible view showing this text or hint (exactly, else in part), topmost window first. */
    View find(String text) {
        String t = text.toLowerCase();
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots()) {
                View v = search(root, c -> {
                    CharSequence[] says = c instanceof TextView ? new CharSequence[] {((TextView) c).getText(), ((TextView) c).getHint()}
                            : new CharSequence[] {c.getContentDescription()};
                    for (CharSequence say : says) {
                        String s = String.valueOf(say).toLowerCase();
                        if (exact ? s.equals(t) : s.contains(t)) {
                            return true;
                        }
                    }
                    return false;
                });
                if (v != null) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("nothing on screen reads \"" + text + "\"");
    }

    /** The field being typed into, in the top window: the one last tapped, else the focused one, else the first. */
    private EditText field() {
        View root = roots()[0];
        if (typing != null && typing.isShown() && typing.getRootView() == root) {
            return typing;
        }
        View focus = root.findFocus();
        return (EditText) (focus instanceof EditText ? focus : search(root, c -> c instanceof EditText));
    }

    private static View search(View v, Predicate<View> match) {
        if (!v.isShown() || match.test(v)) {
            return v.isShown() ? v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = search(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Prints what the screen shows, with what appeared since the last step, and saves its picture. */
    private void show(String label) throws Exception {
        step++;
        System.out.printf("%n== %02d  %s   [%s]%n", step, label, stack.isEmpty() ? "no activity" : top().getClass().getSimpleName());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (WatchHost.played.get() > heard) {
            System.out.printf(Locale.ROOT, "  speaker: %.1f s played%n", (WatchHost.played.get() - heard) / 1000.0);
            heard = WatchHost.played.get();
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notes.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (stack.isEmpty()) {
            System.out.println("  (the app shows no screen)");
            return;
        }
        View[] roots = roots();
        for (View root : roots) {
            print(root, false);
        }
        View screen = roots[roots.length - 1];
        Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (int i = roots.length - 1; i >= 0; i--) {
            canvas.save();
            canvas.translate((screen.getWidth() - roots[i].getWidth()) / 2f, (screen.getHeight() - roots[i].getHeight()) / 2f);
            roots[i].draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screens", String.format("%02d.png", step));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the texts under v; [..] marks what can be tapped (itself or through what holds it). */
    private static void print(View v, boolean tappable) {
        if (!v.isShown()) {
            return;
        }
        tappable |= v.isClickable();
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        String s = text == null ? "" : text.toString().replace("\n", "\n    ");
        if (v instanceof EditText) {
            System.out.println("  [field: " + s + "]" + (s.isEmpty() && ((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : ""));
        } else if (v instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) v).isChecked() ? "on" : "off") + "] " + s);
        } else if (!s.isEmpty()) {
            System.out.println(tappable ? "  [" + s + "]" : "  " + s);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i), tappable);
        }
    }
}
