/*
 * Drives the plans tab of FrameActivity and the PlanViewActivity editor as a user would, then
 * checks the stored LessonPlan records and the list. open() starts the editor from the add menu or
 * from a row. attach() runs the material picker and then the details dialog. save() taps the save
 * menu and hands control back to the frame with TestApp.finishInto. The static db() and seedPlan()
 * are also used by the other tests in this package. Plans take ids in the order they are stored,
 * starting at 1 in each test, and the assertions on getLessonPlan(1) and getLessonPlan(2) depend
 * on that.
 */
package ua.lanrovia.materialplan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.effects.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import ua.lanrovia.*;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.planviewactivity.PlanViewActivity;
import ua.lanrovia.customadapters.StudentPlanGroupsRecyclerViewAdapter;
import ua.lanrovia.customviews.EditorToolbarView;
import ua.lanrovia.customviews.ScrollableViewHelper;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.*;
import ua.lanrovia.utils.DateUtils;

import static org.junit.Assert.*;
import static ua.lanrovia.materialplan.Screens.*;

/** The plans tab of FrameActivity and the plan editor (PlanViewActivity), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

    /**
     * The plans list in FrameActivity; the plan picker uses the same id.
     */
    private static final int LIST = R.id.recycler_view_plans;
    /**
     * The list of materials attached to the plan inside PlanViewActivity.
     */
    private static final int MATERIALS = R.id.recycler_view_lesson_materials;

    /**
     * The application's database helper, used both to seed records and to read results back.
     */
    static DataBaseHelper db() {
        return LanroViaApplication.getInstance().getDataBaseHelper();
    }

    /** Stores a plan holding the seeded materials with these ids, with details "about " + id. */
    static int seedPlan(String title, String text, boolean favourite, int... materialIds) {
        LessonPlan plan = new LessonPlan(title, "<p dir=\"ltr\">" + text + "</p>", text);
        plan.setFavourite(favourite);
        for (int id : materialIds) {
            plan.getLessonPlanMaterials().add(new LessonPlanMaterial(db().getMaterial(id), "about " + id, -1, -1));
        }
        return db().addLessonPlan(plan);
    }

    static RTEditText editor(Activity activity) {
        return activity.findViewById(R.id.rtEditText);
    }

    /** Attaches the material at this row of the material picker, with these details. */
    static void attach(Activity host, int pickerRow, String details) {
        // The picker row is a child index in the picker's list. After finishInto, the details
        // dialog is expected to be the latest dialog.
        host.findViewById(R.id.button_add_plan_material).performClick();
        Activity picker = TestApp.next(host);
        // Settling lets the picker's list load before its row is tapped.
        settle();
        tap(picker, R.id.recycler_view_materials, pickerRow, R.id.card_view_material);
        TestApp.finishInto(host, picker);
        type(dialog(), R.id.edit_text_materials_details, details);
        click(dialog(), R.id.button_plan_material_edit_complete);
    }

    private static String titles(Activity activity) {
        return shown(activity, LIST, R.id.text_view_plan_card_title);
    }

    private static PlanViewActivity open(FrameActivity frame, int row) {
        // A negative row means a new plan from the add menu; otherwise the row's card opens the
        // stored plan.
        if (row < 0) {
            menu(frame, R.id.action_add);
        } else {
            tap(frame, LIST, row, R.id.card_view_plan_item);
        }
        PlanViewActivity plan = TestApp.next(frame);
        settle();
        return plan;
    }

    private static void save(FrameActivity frame, PlanViewActivity plan) {
        menu(plan, R.id.action_save_plan);
        // The save action must finish the editor before the result is handed back; settle() then
        // lets the frame reload its list.
        assertTrue(plan.isFinishing());
        TestApp.finishInto(frame, plan);
        settle();
    }

    @Test
    public void newPlanIsStoredListedAndKeepsBold() {
        FrameActivity frame = openTab(R.id.nav_plans);
        PlanViewActivity plan = open(frame, -1);
        ((EditText) plan.findViewById(R.id.edit_text_plan_title)).setText("Past simple");
        // Focus is given before typing, as a user's tap on the editor would.
        editor(plan).requestFocus();
        editor(plan).setText("Read the text");
        // Characters 0 to 4 are "Read", which the bold item then wraps, giving the stored
        // "<b>Read</b> the text".
        editor(plan).setSelection(0, 4);
        ((EditorToolbarView) plan.findViewById(R.id.editor_toolbar_view)).getItem(Effects.BOLD).performClick();
        // Picker row 1 is material id 2, as the assertion on getMaterial().getId() below checks.
        attach(plan, 1, "Episode 1");
        save(frame, plan);

        assertEquals("Past simple|", titles(frame));
        LessonPlan stored = db().getLessonPlan(1);
        assertEquals("<p dir=\"ltr\"><b>Read</b> the text</p>", stored.getPlanText());
        assertEquals("Read the text", stored.getPlanNoHtml());
        assertEquals("Episode 1", stored.getLessonPlanMaterials().get(0).getDetails());
        assertEquals(2, stored.getLessonPlanMaterials().get(0).getMaterial().getId());
        // Reopening row 0 loads the stored markup back into the editor with the bold kept.
        assertTrue(editor(open(frame, 0)).getText(RTFormat.HTML).contains("<b>Read</b> the text"));
    }

    @Test
    public void toolbarFormatsTextWithUndoAndRedo() {
        FrameActivity frame = openTab(R.id.nav_plans);
        PlanViewActivity plan = open(frame, -1);
        editor(plan).requestFocus();
        editor(plan).setText("Write");
        editor(plan).selectAll();
        EditorToolbarView toolbar = plan.findViewById(R.id.editor_toolbar_view);
        // Each effect is applied to the whole word "Write", so the stored markup nests them around
        // it.
        for (Effect effect : new Effect[]{Effects.ITALIC, Effects.UNDERLINE, Effects.STRIKETHROUGH,
                Effects.FONTCOLOR, Effects.BULLET}) {
            toolbar.getItem(effect).performClick();
        }
        // Center alignment is found by its icon resource instead of by an Effect.
        toolbar.getItem(R.drawable.ic_format_align_center_white_36dp).performClick();
        toolbar.getItem(Effects.NUMBER).performClick();
        plan.findViewById(R.id.image_view_undo).performClick();
        assertTrue(editor(plan).getText().toString().startsWith("\u2022 "));
        plan.findViewById(R.id.image_view_redo).performClick();
        save(frame, plan);

        assertEquals("<div align=\"center\"  ><p dir=\"ltr\">1. <i><u><span style=\"text-decoration:line-through;\">"
                + "<span style=\"color:#0000FF;\">Write</span></span></u></i></p>\n</div>", db().getLessonPlan(1).getPlanText());
    }

    /** The stored title is cleared too, so the plan is saved under the default title. */
    @Test
    public void openedPlanIsChangedAndSaved() {
        seedPlan("Past simple", "Read", false, 2);
        FrameActivity frame = openTab(R.id.nav_plans);
        PlanViewActivity plan = open(frame, 0);
        EditText title = plan.findViewById(R.id.edit_text_plan_title);
        assertEquals("Past simple", title.getText().toString());
        // Clearing the title makes the save use the default title built from the current date.
        title.setText("");
        // The long press selects the only material row, and the delete button removes it before
        // saving.
        longPress(plan, MATERIALS, 0, R.id.card_view_material);
        plan.findViewById(R.id.button_delete_plan_materials).performClick();
        save(frame, plan);

        // Built the same way from today's date, so both the list row and the record must show it.
        String defaultTitle = DateUtils.dateToLocalString(new Date());
        assertEquals(defaultTitle + "|", titles(frame));
        assertEquals(defaultTitle, db().getLessonPlan(1).getTitle());
        assertTrue(db().getLessonPlan(1).getLessonPlanMaterials().isEmpty());
    }

    @Test
    public void starIsStoredAndFavouritesOnlyShowsStarred() {
        seedPlan("Past simple", "Read", false);
        seedPlan("Verbs", "Learn", false);
        FrameActivity frame = openTab(R.id.nav_plans);
        // Row 1 is "Verbs", id 2; the favourites checkbox must then hide the unstarred plan.
        tap(frame, LIST, 1, R.id.image_view_plan_star);
        assertTrue(db().getLessonPlan(2).isFavourite());
        frame.findViewById(R.id.checkbox_is_favourite).performClick();
        settle();
        assertEquals("Verbs|", titles(frame));
    }

    @Test
    public void searchShowsMatches() {
        seedPlan("Past simple", "Read", false);
        seedPlan("Verbs", "Learn", false);
        FrameActivity frame = openTab(R.id.nav_plans);
        menu(frame, R.id.action_search);
        // The lowercase "verb" matches the title "Verbs".
        search(frame, "verb");
        assertEquals("Verbs|", titles(frame));
    }

    @Test
    public void groupByStudentsIsKeptAsSetting() {
        seedPlan("Past simple", "Read", false);
        // Tapping the label flips the switch and stores the setting.
        openTab(R.id.nav_plans).findViewById(R.id.text_view_group_by_students).performClick();
        settle();
        assertTrue(LanroViaApplication.getInstance().getSettings().isGroupByStudents());

        // A freshly started frame must read the setting back, showing the switch on and using the
        // student-groups adapter.
        FrameActivity again = openTab(R.id.nav_plans);
        assertTrue(((Switch) again.findViewById(R.id.check_box_group_by_students)).isChecked());
        assertTrue(((RecyclerView) again.findViewById(LIST)).getAdapter() instanceof StudentPlanGroupsRecyclerViewAdapter);
    }

    @Test
    public void longPressSelectAndDelete() {
        // Both rows are selected, deleted after confirmation, and the empty view appears.
        seedPlan("Past simple", "Read", false);
        seedPlan("Verbs", "Learn", false);
        FrameActivity frame = openTab(R.id.nav_plans);
        longPress(frame, LIST, 0, R.id.card_view_plan_item);
        tap(frame, LIST, 1, R.id.card_view_plan_item);
        menu(frame, R.id.action_delete);
        confirm();
        assertTrue(db().getLessonPlans("", false).isEmpty());
        assertTrue(frame.findViewById(R.id.text_view_no_results).isShown());
    }

    /** Importing into a stored plan copies the materials and leaves the source whole. */
    @Test
    public void importedPlanIsCopiedAndSourceKeepsItsMaterials() {
        seedPlan("Past simple", "Read", false, 2);
        seedPlan("Verbs", "Learn", true, 1);
        FrameActivity frame = openTab(R.id.nav_plans);
        // Row 1 is the favourite "Verbs" plan, id 2, holding material 1. The clone link opens the
        // plan picker, where row 0 is "Past simple".
        PlanViewActivity plan = open(frame, 1);
        plan.findViewById(R.id.text_view_clone_plan).performClick();
        Activity picker = TestApp.next(plan);
        tap(picker, LIST, 0, R.id.card_view_plan_item);
        TestApp.finishInto(plan, picker);
        // The imported plan's markup replaces the editor text.
        assertEquals("<p dir=\"ltr\">Read</p>\n", editor(plan).getText(RTFormat.HTML));
        save(frame, plan);

        // Plan 2 takes the source's title and material but keeps its own favourite flag, and its
        // own material 1 entry is gone.
        LessonPlan copy = db().getLessonPlan(2);
        assertEquals("Past simple", copy.getTitle());
        assertTrue(copy.isFavourite());
        assertEquals(1, copy.getLessonPlanMaterials().size());
        assertEquals("about 2", copy.getLessonPlanMaterials().get(0).getDetails());
        // The source plan still holds its one material after the import.
        assertEquals(1, db().getLessonPlan(1).getLessonPlanMaterials().size());
    }

    /** Editing the details of one unsaved material leaves the other's alone. */
    @Test
    public void detailsOfOneUnsavedMaterialStayOnIt() {
        FrameActivity frame = openTab(R.id.nav_plans);
        PlanViewActivity plan = open(frame, -1);
        editor(plan).setText("Lesson");
        // Rows 0 and 1 are the two seeded materials. Neither is stored yet when the second one's
        // details are edited.
        attach(plan, 0, "chapter 1");
        attach(plan, 1, "episode 1");
        tap(plan, MATERIALS, 1, R.id.card_view_material);
        type(dialog(), R.id.edit_text_materials_details, "episode 2");
        click(dialog(), R.id.button_plan_material_edit_complete);
        save(frame, plan);

        List<LessonPlanMaterial> stored = db().getLessonPlan(1).getLessonPlanMaterials();
        assertEquals("chapter 1", stored.get(0).getDetails());
        assertEquals("episode 2", stored.get(1).getDetails());
    }

    /** Clearing a material's details clears its row, which showed them before. */
    @Test
    public void clearedDetailsLeaveTheRow() {
        FrameActivity frame = openTab(R.id.nav_plans);
        PlanViewActivity plan = open(frame, -1);
        attach(plan, 0, "chapter 1");
        tap(plan, MATERIALS, 0, R.id.card_view_material);
        type(dialog(), R.id.edit_text_materials_details, "");
        click(dialog(), R.id.button_plan_material_edit_complete);
        // One row whose description text is empty gives "|".
        assertEquals("|", shown(plan, MATERIALS, R.id.text_view_material_description));
    }

    /** With no editor listening (its manager lets go of the toolbar when the screen goes), a colour
     *  picked for the selected font colour only tints the item. */
    @Test
    public void colourPickedWhileNoEditorListensOnlyTintsTheItem() {
        PlanViewActivity plan = open(openTab(R.id.nav_plans), -1);
        EditorToolbarView toolbar = plan.findViewById(R.id.editor_toolbar_view);
        toolbar.getItem(Effects.FONTCOLOR).performClick();
        // After this call no editor listens to the toolbar, so the colour pick below has only the
        // toolbar item to act on.
        toolbar.removeToolbarListener();
        // A long click on the font colour item opens the colour picker dialog.
        toolbar.getItem(Effects.FONTCOLOR).performLongClick();
        Dialog picker = dialog();
        // The palette is the first child of the dialog's custom frame. The click hits the first
        // swatch of its first row.
        ViewGroup palette = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.custom)).getChildAt(0);
        ((ViewGroup) palette.getChildAt(0)).getChildAt(0).performClick();
        // Picking a colour closes the dialog and tints the item's icon with that colour in
        // SRC_ATOP mode.
        assertFalse(picker.isShowing());
        assertEquals(new PorterDuffColorFilter(0xFFF44336, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) toolbar.getItem(Effects.FONTCOLOR).findViewById(R.id.image_view_editor_toolbar)).getColorFilter());
    }

    /** The plan's materials list, scrolled to its end, has nothing left to its bottom. */
    @Test
    public void materialsListScrolledToItsEndHasNoDistanceLeft() {
        // Ten entries alternate materials 1 and 2, which is more than fit on screen.
        seedPlan("Past simple", "Read", false, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2);
        PlanViewActivity plan = open(openTab(R.id.nav_plans), 0);
        RecyclerView list = plan.findViewById(MATERIALS);
        list.scrollToPosition(9);
        settle();
        // The list starts below other content and shows fewer than ten rows, so reaching the end
        // needed a real scroll.
        assertTrue(list.getTop() > 0 && list.getChildCount() < 10);
        // At the end of the list, the helper reports no distance left to scroll.
        assertEquals(0, new ScrollableViewHelper().getScrollableViewScrollPosition(list, false));
    }
}
