/*
 * Checks the database rules behind the materials and plans screens, mostly by calling the helper
 * from PlanJobsTest.db() directly. find() joins the material titles that getMaterials returns for
 * a query, a type filter and a favourites flag. details() joins each plan material's details with
 * the plan id it belongs to, so an entry that lands on the wrong plan shows up in the string. One
 * test goes through the add dialog to show how a chosen link is stored and reopened.
 */
package ua.lanrovia.materialplan;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import ua.lanrovia.R;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.database.DataBaseHelper.MaterialsFilterType;
import ua.lanrovia.structure.*;

import static org.junit.Assert.*;
import static ua.lanrovia.database.DataBaseHelper.MaterialsFilterType.*;
import static ua.lanrovia.materialplan.PlanJobsTest.*;
import static ua.lanrovia.materialplan.Screens.*;

/**
 * The rules the material and plan jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialPlanRulesTest {

    /**
     * Titles come in the order getMaterials returns them, each closed by '|'.
     */
    private static String find(String query, MaterialsFilterType type, boolean favourites) {
        StringBuilder titles = new StringBuilder();
        for (Material m : db().getMaterials(query, type, favourites)) titles.append(m.getTitle()).append('|');
        return titles.toString();
    }

    /**
     * Each entry reads details@planId, e.g. "about 1@1|" for material 1 seeded into plan 1.
     */
    private static String details(int planId) {
        StringBuilder details = new StringBuilder();
        for (LessonPlanMaterial m : db().getLessonPlan(planId).getLessonPlanMaterials()) {
            details.append(m.getDetails()).append('@').append(m.getPlanId()).append('|');
        }
        return details.toString();
    }

    @Test
    public void materialTypeComesFromAuthorAsTheFiltersCountIt() {
        // An author of one space still makes a book (id 3), while a null author makes a link (id
        // 4), and the two filters agree with getType.
        db().addMaterial(new Material(" ", "Spaces", ""));
        db().addMaterial(new Material(null, "No author", ""));
        assertEquals(Material.MaterialType.MATERIAL_BOOK, db().getMaterial(3).getType());
        assertEquals(Material.MaterialType.MATERIAL_LINK, db().getMaterial(4).getType());
        assertEquals("Learning English BBC|No author|", find("", FILTER_TYPE_LINKS, false));
        assertEquals("English for you|Spaces|", find("", FILTER_TYPE_BOOKS, false));
    }

    @Test
    public void linkChosenInDialogIsStoredWithEmptyAuthorAndStaysALink() {
        FrameActivity frame = openTab(R.id.nav_materials);
        menu(frame, R.id.action_add);
        type(dialog(), R.id.edit_text_material_alert_title, "Site");
        type(dialog(), R.id.edit_text_material_alert_author, "Someone");
        // The link icon turns the entry into a link, so the author typed before it does not make
        // "Site" a book.
        dialog().findViewById(R.id.image_view_material_alert_link).performClick();
        dialog().findViewById(R.id.button_material_alert_save).performClick();
        settle();
        // Row 1 is the BBC link. Its author field is disabled, and after being renamed to "BBC" it
        // is still listed as a link beside "Site".
        tap(frame, R.id.recycler_view_materials, 1, R.id.card_view_material);
        assertFalse(dialog().findViewById(R.id.edit_text_material_alert_author).isEnabled());
        type(dialog(), R.id.edit_text_material_alert_title, "BBC");
        dialog().findViewById(R.id.button_material_alert_save).performClick();
        settle();
        assertEquals("BBC|Site|", find("", FILTER_TYPE_LINKS, false));
    }

    @Test
    public void materialSearchTypeAndFavouritesCombine() {
        Material bbc = db().getMaterial(2);
        bbc.setFavourite(true);
        db().updateMaterial(bbc);
        // Matching ignores case. "aldern" hits the book's author, and "bbc.co" hits only the
        // link's address, since no title contains it.
        assertEquals("English for you|Learning English BBC|", find("ENGLISH", FILTER_TYPE_ALL, false));
        assertEquals("English for you|", find("aldern", FILTER_TYPE_BOOKS, false));
        assertEquals("Learning English BBC|", find("bbc.co", FILTER_TYPE_LINKS, false));
        assertEquals("Learning English BBC|", find("english", FILTER_TYPE_ALL, true));
        assertEquals("Learning English BBC|", find("", FILTER_TYPE_ALL, true));
        // The only favourite is a link, so favourites combined with the books filter finds
        // nothing.
        assertEquals("", find("", FILTER_TYPE_BOOKS, true));
    }

    @Test
    public void planMaterialsAreKeptWithTheirPlan() {
        // Plan 1 holds materials 1 and 2, and plan 2 holds material 1.
        seedPlan("A", "a", false, 1, 2);
        seedPlan("B", "b", false, 1);
        assertEquals("about 1@1|about 2@1|", details(1));

        LessonPlan plan = db().getLessonPlan(1);
        List<LessonPlanMaterial> materials = new ArrayList<>(plan.getLessonPlanMaterials());
        // Dropping the first entry leaves material 2 at index 0, which then gets new details, and
        // a second entry for material 1 is added.
        materials.remove(0);
        materials.get(0).setDetails("changed");
        materials.add(new LessonPlanMaterial(db().getMaterial(1), "new", -1, -1));
        plan.setLessonPlanMaterials(materials);
        db().updateLessonPlan(plan);
        assertEquals("changed@1|new@1|", details(1));
        // Plan 2's row for material 1 is untouched by the update to plan 1.
        assertEquals("about 1@2|", details(2));

        // Deleting material 1 removes its entries from both plans. Plan 1 keeps only the material
        // 2 row, "changed".
        db().deleteMaterial(1);
        assertEquals("changed@1|", details(1));
        assertEquals("", details(2));
    }

    @Test
    public void planSearchReadsTitleAndPlainTextNotMarkup() {
        seedPlan("Past simple", "Read", false);
        seedPlan("Verbs", "Learn", true);
        // "ltr" occurs only in the stored markup, so searching it finds no plan.
        assertEquals(0, db().getLessonPlans("ltr", false).size());
        assertEquals("Past simple", db().getLessonPlans("READ", false).get(0).getTitle());
        // The true flag limits results to favourites, so "past" finds nothing while "verb" finds
        // the starred plan.
        assertEquals(1, db().getLessonPlans("verb", true).size());
        assertEquals(0, db().getLessonPlans("past", true).size());
        // The search menu counts the plans stored.
        assertEquals(2, db().getTableElementsCount("lesson_plans"));

        // A copy of the favourite plan, saved, keeps it a favourite.
        db().updateLessonPlan(new LessonPlan(db().getLessonPlans("verb", true).get(0)));
        // Saving the copy updates the existing record, so there is still one favourite "Verbs"
        // plan.
        assertEquals(1, db().getLessonPlans("verb", true).size());
    }
}
