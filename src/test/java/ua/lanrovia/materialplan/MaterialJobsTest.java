package ua.lanrovia.materialplan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.MaterialPickerActivity;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Material;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.materialplan.Screens.*;

/**
 * The materials tab of FrameActivity, run as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialJobsTest {

    private static final int LIST = R.id.recycler_view_materials;

    private static String titles(Activity activity) {
        return shown(activity, LIST, R.id.text_view_material_title);
    }

    private static DataBaseHelper db() {
        return LanroViaApplication.getInstance().getDataBaseHelper();
    }

    @Test
    public void listShowsSeededMaterialsAndFiltersByType() {
        FrameActivity frame = openTab(R.id.nav_materials);
        assertEquals("English for you|Learning English BBC|", titles(frame));
        frame.findViewById(R.id.radio_button_links).performClick();
        settle();
        assertEquals("Learning English BBC|", titles(frame));
        frame.findViewById(R.id.radio_button_books).performClick();
        settle();
        assertEquals("English for you|", titles(frame));
        frame.findViewById(R.id.radio_button_all).performClick();
        settle();
        assertEquals("English for you|Learning English BBC|", titles(frame));
    }

    @Test
    public void searchShowsMatchesMarked() {
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_search);
        search(frame, "bbc");
        assertEquals("Learning English BBC|", titles(frame));
        Spanned title = (Spanned) ((TextView) row(frame, LIST, 0)
                .findViewById(R.id.text_view_material_title)).getText();
        ForegroundColorSpan[] marks = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("BBC", title.subSequence(title.getSpanStart(marks[0]), title.getSpanEnd(marks[0])).toString());
        frame.onBackPressed();
        settle();
        assertEquals("English for you|Learning English BBC|", titles(frame));
    }

    @Test
    public void starIsStoredAndFavouritesOnlyShowsStarred() {
        FrameActivity frame = openTab(R.id.nav_materials);
        tap(frame, LIST, 1, R.id.image_view_material_star);
        assertTrue(db().getMaterial(2).isFavourite());
        frame.findViewById(R.id.checkbox_is_favourite).performClick();
        settle();
        assertEquals("Learning English BBC|", titles(frame));
    }

    @Test
    public void addMaterialWhenTitleTyped() {
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_add);
        Dialog dialog = dialog();
        assertFalse(dialog.findViewById(R.id.button_material_alert_save).isEnabled());
        type(dialog, R.id.edit_text_material_alert_title, "Phrasal verbs");
        assertTrue(dialog.findViewById(R.id.button_material_alert_save).isEnabled());
        dialog.findViewById(R.id.button_material_alert_save).performClick();
        settle();
        assertEquals("English for you|Learning English BBC|Phrasal verbs|", titles(frame));
        assertEquals("Unknown author", db().getMaterial(3).getAuthor());
    }

    @Test
    public void freeUserCannotSetUrlAndUpgradeTextRunsBilling() {
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_add);
        Dialog dialog = dialog();
        assertFalse(dialog.findViewById(R.id.edit_text_material_alert_url).isEnabled());
        dialog.findViewById(R.id.text_view_upgrade_to_pro).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(frame.getString(R.string.message_purchases_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tapEditsMaterial() {
        FrameActivity frame = openTab(R.id.nav_materials);
        tap(frame, LIST, 0, R.id.card_view_material);
        Dialog dialog = dialog();
        assertEquals("English for you", ((EditText) dialog.findViewById(R.id.edit_text_material_alert_title)).getText().toString());
        assertFalse(dialog.findViewById(R.id.button_material_alert_save).isEnabled());
        type(dialog, R.id.edit_text_material_alert_title, "English for all");
        dialog.findViewById(R.id.button_material_alert_save).performClick();
        settle();
        assertEquals("English for all|Learning English BBC|", titles(frame));
        assertEquals("Tom Aldern", db().getMaterial(1).getAuthor());
    }

    @Test
    public void linkAndFileOpenWithViewIntents() throws Exception {
        TestApp.setPro(true);
        File file = new File(Environment.getExternalStorageDirectory(), "unit1.pdf");
        assertTrue(file.createNewFile());
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_add);
        type(dialog(), R.id.edit_text_material_alert_title, "Unit 1");
        type(dialog(), R.id.edit_text_material_alert_url, file.getPath());
        dialog().findViewById(R.id.button_material_alert_save).performClick();
        settle();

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

    /** GAPS C4: a file picked inside the material picker reaches its add dialog. */
    @Test
    public void fileChosenInMaterialPickerFillsThePath() throws Exception {
        TestApp.setPro(true);
        File file = new File(Environment.getExternalStorageDirectory(), "notes.pdf");
        assertTrue(file.createNewFile());
        MaterialPickerActivity picker = Robolectric.buildActivity(MaterialPickerActivity.class).setup().get();
        menu(picker, R.id.action_add);
        Dialog dialog = dialog();
        type(dialog, R.id.edit_text_material_alert_title, "Notes");
        dialog.findViewById(R.id.image_view_file_search).performClick();
        Activity files = TestApp.next(picker);
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        TestApp.finishInto(picker, files);
        assertEquals(file.getPath(), ((EditText) dialog.findViewById(R.id.edit_text_material_alert_url)).getText().toString());
        dialog.findViewById(R.id.button_material_alert_save).performClick();
        settle();
        List<Material> stored = db().getAllMaterials();
        assertEquals(file.getPath(), stored.get(2).getUrl());
    }
}
