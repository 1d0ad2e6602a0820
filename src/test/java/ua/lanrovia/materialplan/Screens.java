/*
 * Shared user steps for the materials and plans tests. Each action on a view is followed by
 * settle(), which advances the Robolectric main looper so posted work, timers and background
 * loading finish before the caller asserts. Rows are found by child index in a RecyclerView,
 * dialogs through Robolectric's latest-dialog record, and menu actions through the activity's
 * Toolbar.
 */
package ua.lanrovia.materialplan;

import android.app.*;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ua.lanrovia.*;
import ua.lanrovia.activity.frameactivity.FrameActivity;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the materials and plans screens, shared by this package's tests. */
final class Screens {

    /**
     * Holds only static steps, so it is never instantiated.
     */
    private Screens() {
    }

    /** Runs the main looper past delayed posts, the 100 ms search timer and the list's AsyncTask. */
    static void settle() {
        // Ten rounds of 300 ms give 3 s of looper time. The 50 ms real sleeps, 500 ms in all, let
        // background threads post their results so a later round can run them.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
        TestApp.idle();
    }

    static FrameActivity openTab(int navId) {
        // Each call starts a new main screen through TestApp and switches its bottom bar to the
        // tab.
        FrameActivity frame = TestApp.startSchedule();
        ((BottomNavigationView) frame.findViewById(R.id.bottom_navigation_bar)).setSelectedItemId(navId);
        settle();
        return frame;
    }

    /** Taps a toolbar item of the menu as rebuilt after the last action. */
    static void menu(Activity activity, int itemId) {
        settle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    static void search(Activity activity, String query) {
        // The query field is the first child of the search view's first child. settle() outlasts
        // the search delay before results are read.
        ViewGroup bar = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.search_view)).getChildAt(0);
        ((EditText) bar.getChildAt(0)).setText(query);
        settle();
    }

    static View row(Activity activity, int listId, int position) {
        // position is a child index, so after scrolling it counts from the first row on screen,
        // not from adapter item 0.
        return ((RecyclerView) activity.findViewById(listId)).getChildAt(position);
    }

    static void tap(Activity activity, int listId, int position, int viewId) {
        row(activity, listId, position).findViewById(viewId).performClick();
        settle();
    }

    static void longPress(Activity activity, int listId, int position, int cardId) {
        row(activity, listId, position).findViewById(cardId).performLongClick();
        settle();
    }

    /** The texts of a view in the rows of a list, each followed by '|'; "" while the list is hidden. */
    static String shown(Activity activity, int listId, int textId) {
        RecyclerView list = activity.findViewById(listId);
        StringBuilder texts = new StringBuilder();
        // Child i is read for adapter item i, so every item needs a laid-out row from the top
        // down.
        for (int i = 0; list.isShown() && i < list.getAdapter().getItemCount(); i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(textId)).getText()).append('|');
        }
        return texts.toString();
    }

    static Dialog dialog() {
        // Whatever dialog was shown last, such as an add, edit or picker dialog.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Does not settle; the click or save that follows does.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        settle();
    }

    static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
