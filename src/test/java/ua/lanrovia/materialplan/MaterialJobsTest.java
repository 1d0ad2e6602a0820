/*
 * Drives the materials tab of FrameActivity through its views under Robolectric, then checks what
 * the list shows and what the database helper stored. Each test opens the tab with openTab and
 * acts through the shared Screens steps (menu, tap, type, click, confirm), each of which settles
 * the main looper. It then reads row titles off the RecyclerView or reads records back through
 * db(). Expected strings join the titles, each closed by '|', so one assertion compares both the
 * order and the count of rows. The tests expect two stored materials at the start, id 1 "English
 * for you" and id 2 "Learning English BBC", shown in that order.
 */
package ua.lanrovia.materialplan;

import android.app.*;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import ua.lanrovia.*;
import ua.lanrovia.activity.MaterialPickerActivity;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.structure.Material;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.materialplan.PlanJobsTest.db;
import static ua.lanrovia.materialplan.Screens.*;

/** The materials tab of FrameActivity, run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MaterialJobsTest {

    /**
     * Resource id of the materials RecyclerView that every list helper in this class reads.
     */
    private static final int LIST = R.id.recycler_view_materials;
    /**
     * The titles shown before any change, in list order, in the joined form that shown() builds.
     */
    private static final String SEEDED = "English for you|Learning English BBC|";

    /**
     * Returns "" while the list is hidden, because shown() checks isShown() before reading any
     * row.
     */
    private static String titles(Activity activity) {
        return shown(activity, LIST, R.id.text_view_material_title);
    }

    /**
     * The click runs the control's own listener as a user tap would. settle() is needed before
     * reading because the list reloads after the click.
     */
    private static String filtered(FrameActivity frame, int filterId) {
        frame.findViewById(filterId).performClick();
        settle();
        return titles(frame);
    }

    /** The titles of the rows on screen that show the selection mark. */
    private static String marked(Activity activity) {
        // Only rows attached as children are checked, so rows scrolled off screen never count as
        // marked.
        RecyclerView list = activity.findViewById(LIST);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // isShown() is false when the mark or any view above it is not visible, so a hidden
            // mark leaves its row out.
            if (row.findViewById(R.id.image_view_selection).isShown()) {
                // Two marked rows give "A|B|", in child order from the top of the screen.
                texts.append(((TextView) row.findViewById(R.id.text_view_material_title)).getText()).append('|');
            }
        }
        return texts.toString();
    }

    /** Scrolls the list by dy pixels 40 times and gathers the marked rows seen on the way. */
    private static String markedWhileScrolling(Activity activity, int dy) {
        // A mark that moved to another material while scrolling would add that material's title,
        // and the equality check would then fail.
        StringBuilder seen = new StringBuilder();
        // Forty steps of 50 pixels ask for 2000 pixels in all; once the list reaches its end,
        // RecyclerView scrolls no further, so the remaining steps only re-read the same rows.
        for (int i = 0; i < 40; i++) {
            ((RecyclerView) activity.findViewById(LIST)).scrollBy(0, dy);
            // marked() is read twice, once to test and once to append. indexOf finds "" at 0, so a
            // step with no visible mark adds nothing, and a title already gathered is not added
            // again.
            if (seen.indexOf(marked(activity)) < 0) {
                seen.append(marked(activity));
            }
        }
        return seen.toString();
    }

    /**
     * createNewFile returns false when the name already exists, so a leftover file fails the test
     * instead of being reused.
     */
    private static File newFile(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * The BBC material is the only link and "English for you" the only book. The All button brings
     * both back in their stored order.
     */
    @Test
    public void listShowsSeededMaterialsAndFiltersByType() {
        FrameActivity frame = openTab(R.id.nav_materials);
        assertEquals(SEEDED, titles(frame));
        assertEquals("Learning English BBC|", filtered(frame, R.id.radio_button_links));
        assertEquals("English for you|", filtered(frame, R.id.radio_button_books));
        assertEquals(SEEDED, filtered(frame, R.id.radio_button_all));
    }

    /**
     * The lowercase query "bbc" matches the uppercase title, and the coloured span covers the
     * title's own "BBC".
     */
    @Test
    public void searchShowsMatchesMarked() {
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_search);
        search(frame, "bbc");
        assertEquals("Learning English BBC|", titles(frame));
        Spanned title = (Spanned) ((TextView) row(frame, LIST, 0).findViewById(R.id.text_view_material_title)).getText();
        // Indexing [0] expects at least one ForegroundColorSpan, so a title with no highlight
        // throws here.
        ForegroundColorSpan mark = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals("BBC", title.subSequence(title.getSpanStart(mark), title.getSpanEnd(mark)).toString());
        // Back closes the search, and the unfiltered list must return.
        frame.onBackPressed();
        settle();
        assertEquals(SEEDED, titles(frame));
    }

    /**
     * Row 1 holds material id 2, so its star must be stored on that record, and the favourites
     * filter then keeps only that row.
     */
    @Test
    public void starIsStoredAndFavouritesOnlyShowsStarred() {
        FrameActivity frame = openTab(R.id.nav_materials);
        tap(frame, LIST, 1, R.id.image_view_material_star);
        assertTrue(db().getMaterial(2).isFavourite());
        assertEquals("Learning English BBC|", filtered(frame, R.id.checkbox_is_favourite));
    }

    /**
     * TestApp.setPro(true) is not called here, so the URL field is expected to stay disabled.
     */
    @Test
    public void addMaterialOnceTitleTypedButUrlOnlyForPro() {
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_add);
        // Save stays disabled until a title is typed.
        assertFalse(dialog().findViewById(R.id.button_material_alert_save).isEnabled());
        assertFalse(dialog().findViewById(R.id.edit_text_material_alert_url).isEnabled());
        type(dialog(), R.id.edit_text_material_alert_title, "Phrasal verbs");
        assertTrue(dialog().findViewById(R.id.button_material_alert_save).isEnabled());
        click(dialog(), R.id.button_material_alert_save);
        assertEquals(SEEDED + "Phrasal verbs|", titles(frame));
        // The new material gets id 3. It was saved with no author typed and is stored as "Unknown
        // author".
        assertEquals("Unknown author", db().getMaterial(3).getAuthor());

        menu(frame, R.id.action_add);
        Dialog dialog = dialog();
        // The upgrade link closes the add dialog and opens an alert that carries the
        // purchases-unavailable message.
        click(dialog, R.id.text_view_upgrade_to_pro);
        assertFalse(dialog.isShowing());
        assertEquals(frame.getString(R.string.message_purchases_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Tapping row 0 opens the edit dialog for material 1. Save stays disabled until the text
     * changes, and the author is kept after the title is edited.
     */
    @Test
    public void tapEditsMaterial() {
        FrameActivity frame = openTab(R.id.nav_materials);
        tap(frame, LIST, 0, R.id.card_view_material);
        assertEquals("English for you", ((EditText) dialog().findViewById(R.id.edit_text_material_alert_title)).getText().toString());
        assertFalse(dialog().findViewById(R.id.button_material_alert_save).isEnabled());
        type(dialog(), R.id.edit_text_material_alert_title, "English for all");
        click(dialog(), R.id.button_material_alert_save);
        assertEquals("English for all|Learning English BBC|", titles(frame));
        assertEquals("Tom Aldern", db().getMaterial(1).getAuthor());
    }

    @Test
    public void linkAndFileOpenWithViewIntents() throws Exception {
        // Pro mode enables the URL field, so a local file path can be saved as the material's
        // address.
        TestApp.setPro(true);
        File file = newFile("unit1.pdf");
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_add);
        type(dialog(), R.id.edit_text_material_alert_title, "Unit 1");
        type(dialog(), R.id.edit_text_material_alert_url, file.getPath());
        click(dialog(), R.id.button_material_alert_save);

        // Row 1 is the BBC link, which opens as ACTION_VIEW on its web address.
        tap(frame, LIST, 1, R.id.image_view_go_to_web_site);
        Intent link = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.bbc.co.uk/learningenglish/", link.getDataString());
        tap(frame, LIST, 2, R.id.image_view_go_to_web_site);
        Intent open = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + file.getPath(), open.getDataString());
        assertEquals("application/pdf", open.getType());
    }

    /**
     * The long press starts selection on row 0 and the tap adds row 1. Delete plus confirm removes
     * both records and shows the empty view.
     */
    @Test
    public void longPressSelectAndDelete() {
        FrameActivity frame = openTab(R.id.nav_materials);
        longPress(frame, LIST, 0, R.id.card_view_material);
        tap(frame, LIST, 1, R.id.card_view_material);
        menu(frame, R.id.action_delete);
        confirm();
        assertTrue(db().getAllMaterials().isEmpty());
        assertEquals("", titles(frame));
        assertTrue(frame.findViewById(R.id.text_view_no_results).isShown());
    }

    /** In selection mode the mark stays with the selected material while the list scrolls. */
    @Test
    public void selectionMarkStaysWithItsMaterialWhileScrolling() {
        // Twelve more materials make fourteen, so the list has to scroll and rows are rebound to
        // other materials.
        for (int i = 1; i <= 12; i++) {
            db().addMaterial(new Material("Ann Lee", "Unit " + i, ""));
        }
        FrameActivity frame = openTab(R.id.nav_materials);
        longPress(frame, LIST, 0, R.id.card_view_material);
        // The first pass scrolls down and the second back up; each must see only the first
        // material marked.
        assertEquals("English for you|", markedWhileScrolling(frame, 50));
        assertEquals("English for you|", markedWhileScrolling(frame, -50));
    }

    /** A file picked inside the material picker reaches its add dialog. */
    @Test
    public void fileChosenInMaterialPickerFillsThePath() throws Exception {
        TestApp.setPro(true);
        File file = newFile("notes.pdf");
        // The picker hosts the same add dialog as the materials tab.
        MaterialPickerActivity picker = Robolectric.buildActivity(MaterialPickerActivity.class).setup().get();
        menu(picker, R.id.action_add);
        Dialog dialog = dialog();
        type(dialog, R.id.edit_text_material_alert_title, "Notes");
        dialog.findViewById(R.id.image_view_file_search).performClick();
        Activity files = TestApp.next(picker);
        // The chooser's list is the first child of its content root. Position 0 is expected to be
        // notes.pdf, the only file created.
        ViewGroup root = (ViewGroup) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) root.getChildAt(0)).performItemClick(null, 0, 0);
        // Hands the chooser's result back to the picker, which must write the path into the
        // still-open dialog.
        TestApp.finishInto(picker, files);
        assertEquals(file.getPath(), ((EditText) dialog.findViewById(R.id.edit_text_material_alert_url)).getText().toString());
        click(dialog, R.id.button_material_alert_save);
        // The added material is id 3, after the two stored at the start.
        assertEquals(file.getPath(), db().getMaterial(3).getUrl());
    }
}
