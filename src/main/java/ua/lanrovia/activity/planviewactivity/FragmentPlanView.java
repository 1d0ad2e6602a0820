/*
 * Hosts the editor for one lesson plan: a title field, a rich-text body with undo and redo, and a
 * sliding panel that lists the plan's materials. Materials can be added, edited in a dialog or
 * multi-selected for deletion. newInstance packs the mode, the import flag, the student name and a
 * JSON form of the plan into arguments. onCreate unpacks them into a working plan plus a second
 * plan built from it at start. Every edit to the title, text or materials changes the working plan
 * and then compares it with that snapshot, telling the host through LessonFragmentPlanListener
 * whether the data now differs or matches again. The host must implement that interface, route
 * back presses to onBackPressed, pass picker results to onMaterialPicked and
 * onExistingLessonPlanPicked, and read the finished plan with getFormedLessonPlan.
 */
package ua.lanrovia.activity.planviewactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.RTManager;
import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.RTProxyImpl;
import com.onegravity.rteditor.api.format.RTFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customadapters.LessonMaterialsRecyclerViewAdapter;
import ua.lanrovia.customviews.EditorToolbarView;
import ua.lanrovia.customviews.SlidingUpPanelLayout;
import ua.lanrovia.structure.LessonPlan;
import ua.lanrovia.structure.LessonPlanMaterial;
import ua.lanrovia.structure.Material;
import ua.lanrovia.utils.CustomRTManager;
import ua.lanrovia.utils.DateUtils;
import ua.lanrovia.utils.FileLaunchUtils;
import ua.lanrovia.utils.WebLaunchUtils;

public class FragmentPlanView extends Fragment {

    /**
     * Public mode value that callers can pass to newInstance as fragmentMode.
     */
    public static final String MODE_CREATE_NEW = "mode_create_new";

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back;
     * both sides must use the same constants.
     */
    private static final String KEY_FRAGMENT_MODE = "key_fragment_mode";
    private static final String KEY_ALLOW_PLAN_IMPORT = "key_allow_plan_import";
    private static final String KEY_SERIALIZED_PLAN = "key_serialized_plan";
    private static final String KEY_STUDENT_NAME = "key_student_name";

    /**
     * Starts as true but onCreate overwrites it from the arguments; when false,
     * initLayoutComponents hides the clone-plan link.
     */
    private boolean allowImport = true;

    //Основное View фрагмента:
    private View inflatedView;

    //Интерфейс для связи с хостящим Activity:
    private LessonFragmentPlanListener listener;

    //Поля с входными аргументами:
    private String mode;
    /**
     * Working plan that every title, text and material edit changes; onExistingLessonPlanPicked
     * replaces it as a whole, and getFormedLessonPlan returns it.
     */
    private LessonPlan formedLessonPlan;
    /**
     * Snapshot built in onCreate from the working plan and never reassigned, so every change check
     * compares against the plan this screen opened with.
     */
    private LessonPlan originalLessonCopy;
    /**
     * Used only for the default title; it must be non-null because getDefaultTitle trims it.
     */
    private String studentName;

    //Поля с Views frагмента:
    private EditText titleEditText;
    /**
     * The undo and redo images call this toolbar's undo() and redo().
     */
    private EditorToolbarView toolbarView;
    private TextView clonePlanTextView;
    private ImageView undoImageView;
    private ImageView redoImageView;

    //Other
    private InputMethodManager inputMethodManager;
    /**
     * Created in initEditor; onDestroy and onSaveInstanceState check it for null because they can
     * run without a built view.
     */
    private CustomRTManager rtManager;
    private RTEditText rtEditText;

    /**
     * The plan is stored as a Gson JSON string, not as a reference, so onCreate parses a separate
     * LessonPlan and later edits never touch the caller's object. A null plan becomes an empty
     * LessonPlan("", "", ""), so onCreate always has something to parse.
     */
    public static FragmentPlanView newInstance(String fragmentMode,
                                        boolean allowPlanImporting,
                                        LessonPlan plan,
                                        String studentName) {
        FragmentPlanView toReturn = new FragmentPlanView();
        Bundle args = new Bundle();
        args.putString(KEY_FRAGMENT_MODE, fragmentMode);
        args.putBoolean(KEY_ALLOW_PLAN_IMPORT, allowPlanImporting);
        args.putString(KEY_STUDENT_NAME, studentName);
        if(plan == null) plan = new LessonPlan("", "", "");
        Gson gson = new Gson();
        String jsonPlan = gson.toJson(plan);
        args.putString(KEY_SERIALIZED_PLAN, jsonPlan);
        toReturn.setArguments(args);
        return toReturn;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so listener calls later on never reach a host that does not
        // implement the interface.
        if (context instanceof LessonFragmentPlanListener) {
            listener = (LessonFragmentPlanListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LessonFragmentPlanListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are filled only when arguments exist; newInstance always sets them, and the rest
        // of the fragment uses formedLessonPlan and studentName without null checks.
        if (getArguments() != null) {
            mode = getArguments().getString(KEY_FRAGMENT_MODE);
            String serializedPlan = getArguments().getString(KEY_SERIALIZED_PLAN);
            Gson gson = new Gson();
            formedLessonPlan = gson.fromJson(serializedPlan, LessonPlan.class);
            studentName = getArguments().getString(KEY_STUDENT_NAME);
            allowImport = getArguments().getBoolean(KEY_ALLOW_PLAN_IMPORT);
            //Создаем оригинальную копию плана занятия, дабы отслеживать
            //возможные изменения:
            originalLessonCopy = new LessonPlan(formedLessonPlan);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.lesson_fragment_plan,
                container,false);
        // Must be set before initLayoutComponents, which tints the add and delete buttons with it.
        accentColor = getResources().getColor(R.color.colorAccent);
        inputMethodManager = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // initLayoutComponents assigns slidingUpPanelLayout, which attachKeyboardListeners then
        // observes, so these two calls cannot swap places.
        initLayoutComponents();
        attachKeyboardListeners();
        return inflatedView;
    }

    @Override
    public void onDetach() {
        // Drops the host reference and the layout listener; removeKeyboardListeners also runs
        // again from onDestroy.
        super.onDetach();
        listener = null;
        removeKeyboardListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeKeyboardListeners();
        // Exceptions from the editor teardown are printed and swallowed, so fragment destruction
        // goes on.
        if (rtManager != null) {
            try {
                rtManager.onDestroy(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same guard as in onDestroy: the editor's state goes into outState only if initEditor has
        // run.
        if(rtManager!= null) {
            try {
                rtManager.onSaveInstanceState(outState);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }




    /**
     * The manager gets a fresh empty Bundle and the editor is loaded with the plan's stored text.
     * Each text change is written back to the working plan as HTML and then compared with the
     * snapshot. The toolbar is registered last, after the pre-draw hook that sizes the slide-up
     * image has been set.
     */
    private void initEditor() {
        rtEditText = (RTEditText)inflatedView.findViewById(R.id.rtEditText);
        RTApi rtApi = new RTApi(getContext(),
                new RTProxyImpl(getActivity()),
                new RTMediaFactoryImpl(getContext(), true));
        rtManager = new CustomRTManager(rtApi,
                new Bundle());
        rtManager.registerEditor(rtEditText, true);
        rtEditText.setRichTextEditing(true, formedLessonPlan.getPlanText());
        rtManager.setListener(new CustomRTManager.RTEManagerListener() {
            @Override
            public void onRTEditTextChanged() {
                // Html.toHtml turns the editor's current spans into the HTML stored as the plan;
                // the comparison that follows includes the title.
                formedLessonPlan.setPlan(Html.toHtml(rtEditText.cloneSpannable()));
                if (originalLessonPlanTextDataChanged(true)){
                    listener.onPlanDataChanged();
                }else {
                    listener.onPlanDataReversed();
                }
            }
        });

        ViewGroup rteToolbarContainer =
                (ViewGroup) inflatedView.findViewById(R.id.rte_toolbar_container);
        toolbarView =
                (EditorToolbarView) inflatedView.findViewById(R.id.editor_toolbar_view);
        toolbarView.setActivity(getActivity());
        // The toolbar's height is only known at its first draw. This one-shot listener removes
        // itself, then gives image_view_slide_up a full-width layout of exactly that height;
        // returning true lets the frame draw.
        toolbarView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        toolbarView.getViewTreeObserver().removeOnPreDrawListener(this);
                        RelativeLayout.LayoutParams lp =
                                new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        toolbarView.getHeight());
                        inflatedView.
                                findViewById(R.id.image_view_slide_up).
                                setLayoutParams(lp);
                        return true;
                    }
                });
        rtManager.registerToolbar(rteToolbarContainer, toolbarView);
    }

    @SuppressWarnings("ConstantConditions")
    private void initLayoutComponents() {

        slidingUpPanelLayout =
                (SlidingUpPanelLayout)inflatedView.
                        findViewById(R.id.sliding_layout_fragment_plan);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            // A collapse cancels selection mode only when at least one item is selected; a
            // selection mode with nothing picked is left as it is.
            @Override
            public void onPanelStateChanged(View panel,
                                            SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                //Если панель хочет закрыться, а мы видим удаление выделенных для удаления
                //материалов:
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED &&
                        adapter.isInSelectToDeleteMode() &&
                        adapter.getItemsToDelete().size() > 0){
                    //Отменим режим удаления:
                    adapter.exitSelectionMode();
                }
            }
        });
        addPlanMaterialButton =
                (ImageButton)inflatedView.findViewById(R.id.button_add_plan_material);
        addPlanMaterialButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        addPlanMaterialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving selection mode first keeps a pending deletion from outlasting the
                // picker; onMaterialPicked is the entry point for the chosen material id.
                adapter.exitSelectionMode();
                listener.onLaunchMaterialPickerRequest();
            }
        });
        deletePlanMaterialsButton =
                (ImageButton)inflatedView.findViewById(R.id.button_delete_plan_materials);
        deletePlanMaterialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected item is removed from the working list with List.remove, which
                // matches by equals and removes the first match. The comparison afterwards can
                // report onPlanDataReversed when the deletion undoes earlier additions.
                List<LessonPlanMaterial> plans = adapter.getItemsToDelete();
                for(LessonPlanMaterial p: plans){
                    formedLessonPlan.getLessonPlanMaterials().remove(p);
                }
                adapter.exitSelectionMode();
                if (lessonPlanMaterialsChanged()){
                    listener.onPlanDataChanged();
                }else {
                    listener.onPlanDataReversed();
                }
            }
        });
        // Starts hidden; the adapter's selection-mode callbacks show and hide it.
        disableDeleteMaterialsButton();

        initLessonMaterialsRecyclerView();
        titleEditText = (EditText)inflatedView.findViewById(R.id.edit_text_plan_title);
        // The title is filled before the watcher is attached, so the initial setText does not
        // trigger a change report.
        setTitle();
        titleEditText.addTextChangedListener(planTitleTextWatcher);
        clonePlanTextView = (TextView)inflatedView.findViewById(R.id.text_view_clone_plan);
        clonePlanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLaunchPlanPickerRequest();
            }
        });
        if (!allowImport) clonePlanTextView.setVisibility(View.GONE);
        initEditor();
        initUndoRedoControls();
    }

    /**
     * Uses INVISIBLE rather than GONE, so the button keeps its space and the layout does not shift
     * when selection mode toggles.
     */
    private void disableDeleteMaterialsButton() {
        deletePlanMaterialsButton.setVisibility(View.INVISIBLE);
        deletePlanMaterialsButton.setColorFilter(accentColor);
    }

    private void enableDeleteMaterialsButton() {
        deletePlanMaterialsButton.setVisibility(View.VISIBLE);
        deletePlanMaterialsButton.setColorFilter(accentColor);
    }

    /**
     * Both images share one click listener, which tells them apart by view id.
     */
    private void initUndoRedoControls() {
        undoImageView = (ImageView)inflatedView.findViewById(R.id.image_view_undo);
        undoImageView.setOnClickListener(onUndoActionsClickListener);
        undoImageView.setColorFilter(getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_ATOP);
        redoImageView = (ImageView)inflatedView.findViewById(R.id.image_view_redo);
        redoImageView.setOnClickListener(onUndoActionsClickListener);
        redoImageView.setColorFilter(getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_ATOP);
    }

    //Обработчик нажатий на кнопки undo-redo:
    private View.OnClickListener onUndoActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the undo image is treated as redo, so this listener belongs only
            // on these two images.
            if (v.getId() == R.id.image_view_undo){
                toolbarView.undo();
            } else {
                toolbarView.redo();
            }
        }
    };

    /**
     * Hides the soft keyboard through the window token of the editor holder view, with no flags.
     */
    private void hideKeyBoard() {
        inputMethodManager.hideSoftInputFromWindow(
                inflatedView.findViewById(R.id.layout_editor_holder).getApplicationWindowToken(),
                0);
    }

    /**
     * Uses toggleSoftInputFromWindow, so the result depends on whether the keyboard is already
     * open.
     */
    private void showKeyboard() {
        inputMethodManager.toggleSoftInputFromWindow(
                inflatedView.findViewById(R.id.layout_editor_holder).getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Keeps keyboardLayoutListener from being added twice.
     */
    private boolean keyboardListenersAttached = false;

    private void attachKeyboardListeners() {
        if (!keyboardListenersAttached){
            slidingUpPanelLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardListenersAttached = true;
        }
    }

    //Слушатель GSL с вызовом callable-методов при открытии/закрытии клавиатуры:
    private ViewTreeObserver.OnGlobalLayoutListener
            keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs on every global layout pass of the panel's tree; it returns early once the
            // fragment has no activity or window.
            if (getActivity() == null || getActivity().getWindow() == null) return;
            // Top offset of the content view inside the window, used as the threshold below.
            int statusBarHeight = getActivity().getWindow()
                    .findViewById(Window.ID_ANDROID_CONTENT).getTop();
            // Space left after the panel and the bottom panel are taken from the root height. For
            // example, root 1920, panel 1700 and bottom panel 150 give 70; with a content top of
            // 72, 70 <= 72 goes to onKeyboardShown, and any larger gap goes to onKeyboardHidden.
            int heightDiff = slidingUpPanelLayout.getRootView().getHeight()
                    - slidingUpPanelLayout.getHeight()
                    - inflatedView.findViewById(R.id.bottom_panel_root).getHeight();
            if (heightDiff <= statusBarHeight) {
                onKeyboardShown();
            } else {
                onKeyboardHidden();
            }
        }
    };

    /**
     * Both keyboard callbacks set the toolbar to AUTOMATIC, so the branch the layout listener
     * takes does not change the outcome; any exception from the manager is swallowed.
     */
    public void onKeyboardHidden(){
        try {
            rtManager.setToolbarVisibility(RTManager.ToolbarVisibility.AUTOMATIC);
        }catch (Exception e){
        }
    }
    public void onKeyboardShown(){
        try {
            rtManager.setToolbarVisibility(RTManager.ToolbarVisibility.AUTOMATIC);
        }catch (Exception e){
        }
    }

    /**
     * The host must route back presses here. The press is consumed only when the panel is expanded
     * and a deletion selection holds at least one item, and then it only cancels the selection.
     * Every other case goes to the host's onSuperBackPressed, always after the keyboard is hidden.
     */
    public void onBackPressed(){
        //Прячем клавиатуру:
        hideKeyBoard();
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            //Панель развернута -
            //может быть, идет выбор материалов для удаления?
            if (!adapter.isInSelectToDeleteMode() ||
                    adapter.getItemsToDelete().size() <= 0){
                //Нет - обычный BACK:
                listener.onSuperBackPressed();
            }else {
                //Идет выбор материалов для удаления - отменяем его.
                adapter.exitSelectionMode();
            }
        }else {
            listener.onSuperBackPressed();
        }
    }


    //Сами View фрагмента:
    private SlidingUpPanelLayout slidingUpPanelLayout;

    //Адаптер:
    private LessonMaterialsRecyclerViewAdapter adapter;

    //Кнопка для запуска выбора материала:
    private ImageButton addPlanMaterialButton;
    //Кнопка удаления выбранных материалов:
    private ImageButton deletePlanMaterialsButton;

    //Цвет акцента:
    private int accentColor;
    //Изменились ли материалы плана занятия
    // - их количество или описания:
    public boolean
    lessonPlanMaterialsChanged(){
        // Reports a change when the counts differ. With equal counts, each working material is
        // looked up by id in the snapshot list, and a missing id or different details counts as a
        // change; order and index in the plan are not compared. Example: snapshot [id 4 "p.10"]
        // against working [id 4 "p.12"] gives true, and restoring "p.10" gives false.
        boolean areChanged = false;
        List<LessonPlanMaterial> originalPlans = originalLessonCopy.getLessonPlanMaterials();
        List<LessonPlanMaterial> newPlans = formedLessonPlan.getLessonPlanMaterials();
        if (originalPlans.size() != newPlans.size()){
            areChanged = true;
        }
        else {
            for(int i = 0; i < newPlans.size(); i++){
                for (LessonPlanMaterial newPlan : newPlans){
                    LessonPlanMaterial original = getLessonPlanMaterial(originalPlans, newPlan.getId());
                    if (original == null || !original.getDetails().equals(newPlan.getDetails())){
                        areChanged = true;
                        break;
                    }
                }
            }
        }
        return areChanged;
    }

    /**
     * Negates the two-argument LessonPlan.equals, passing compareTitle through; every caller in
     * this class passes true.
     */
    public boolean originalLessonPlanTextDataChanged(boolean compareTitle){
        return !originalLessonCopy.equals(formedLessonPlan, compareTitle);
    }

    public void onMaterialPicked(int materialId){
        //Получим материал и добавим его к списку:
        Material material = LanroViaApplication.getInstance().getDataBaseHelper()
                .getMaterial(materialId);
        // Nothing joins the plan yet: this wrapper enters the working list only if OK is pressed
        // in the add dialog, and dismissing the dialog any other way discards it.
        LessonPlanMaterial planMaterial = new LessonPlanMaterial(material, "", -1, -1);
        //Запустить окошечко
        showEditPlanMaterialAlert(planMaterial, true);
    }

    /**
     * Content views are set up in onShow, when the dialog's window holds the inflated layout,
     * because prepareEditPlanMaterialDialog finds them through dialog.getWindow().
     */
    private void showEditPlanMaterialAlert(LessonPlanMaterial planMaterial, boolean addNew) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("");
        final View content =
                View.inflate(getContext(), R.layout.add_plan_material_layout, null);
        builder.setView(content);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog d = (AlertDialog) dialogInterface;
                prepareEditPlanMaterialDialog(d, planMaterial, addNew);
            }
        });
        dialog.show();
    }

    private void prepareEditPlanMaterialDialog(AlertDialog dialog,
                                               final LessonPlanMaterial planMaterial,
                                               final boolean addNew){
        // The dialog is filled first and the description watcher is attached afterwards, so the
        // prefilled text set by fillMaterialComponentsOfAlert does not fire it.
        Window w = dialog.getWindow();
        if (w != null) {
            // Captured before any typing. In edit mode the button is enabled only while the text
            // differs from it: with "p.12" stored, typing "p.125" enables it, and deleting back to
            // "p.12" disables it again.
            final String originalDescription = planMaterial.getDetails();
            final Button okButton =
                    (Button) w.findViewById(R.id.button_plan_material_edit_complete);
            final EditText descr = (EditText)w.findViewById(R.id.edit_text_materials_details);

            fillMaterialComponentsOfAlert(w, planMaterial.getMaterial(), okButton, descr,
                    planMaterial.getDetails(), addNew, planMaterial.getMaterial().getType());

            descr.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // In add mode the button stays enabled from the start whatever is typed,
                    // including empty text.
                    if (!addNew){
                        //Кнопка активна, только если описание изменилось:
                        changeOkButtonEnabledState(okButton, !descr.getText().toString()
                                .equals(originalDescription));
                    }
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOkButtonInAlertClick(planMaterial, descr, addNew);
                    // cancel() closes the dialog after the change has been applied; no cancel
                    // listener is set here.
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * The typed text is copied into the passed object before branching; in edit mode that object
     * is the one already in the working list, so its details change in place.
     */
    private void onOkButtonInAlertClick(LessonPlanMaterial newPlan,
                                        EditText descr, boolean addNew) {
        newPlan.setDetails(descr.getText().toString());
        if (addNew){
            //Я нажал ОК в окошечке добавления нового материала в план занятия
            addLessonPlanMaterial(newPlan);
            return;
        }
        else {
            //Я нажал ОК в окошечке сохранения изменений к существующему
            //материалу:
            updateLessonPlanMaterial(newPlan);
            return;
        }
    }

    /**
     * Appends at the end of the working list and hands that same list to the adapter to redraw.
     */
    private void addLessonPlanMaterial(LessonPlanMaterial added) {
        formedLessonPlan.getLessonPlanMaterials().add(added);
        adapter.setItemList(formedLessonPlan.getLessonPlanMaterials());
        if (lessonPlanMaterialsChanged()){
            listener.onPlanDataChanged();
        }else {
            listener.onPlanDataReversed();
        }
    }
    /**
     * Scans the working list for the very object edited in the dialog, refreshes the adapter and
     * stops at the first hit; an object that is not in the list changes nothing and reports
     * nothing.
     */
    private void updateLessonPlanMaterial(LessonPlanMaterial material) {

        for (LessonPlanMaterial p : formedLessonPlan.getLessonPlanMaterials()) {
            // The edited material itself is found (unsaved ones all share id 0). Unlike other
            // edits, this path never reports onPlanDataReversed.
            if (p != material) continue;
            p.setDetails(material.getDetails());
            p.setIndexInPlan(material.getIndexInPlan());
            adapter.setItemList(
                            formedLessonPlan.getLessonPlanMaterials()
                    );
            if (lessonPlanMaterialsChanged()){
                listener.onPlanDataChanged();
            }
            break;
        }
    }

    /**
     * The adapter gets the working plan's material list. Item clicks open the edit dialog in save
     * mode, the two fab clicks open a website or a file, and entering or leaving selection mode
     * shows or hides the delete button; long clicks do nothing here.
     */
    private void initLessonMaterialsRecyclerView() {
        materialsRecyclerView =
                (RecyclerView)inflatedView.findViewById(R.id.recycler_view_lesson_materials);
        adapter = new LessonMaterialsRecyclerViewAdapter(
                getContext(), new LessonMaterialsRecyclerViewAdapter.LessonMaterialsAdapterListener() {
            @Override
            public void onItemClick(LessonPlanMaterial material) {
                showEditPlanMaterialAlert(material, false);
            }

            @Override
            public void onItemLongClick(LessonPlanMaterial planMaterial) {

            }

            @Override
            public void onGoToWebsiteFabClick(String internetUrl) {
                WebLaunchUtils.goByUrl(getContext(), internetUrl);
            }

            @Override
            public void onGoToFIleFabClick(String path) {
                FileLaunchUtils.openFile(getContext(), path);
            }

            @Override
            public void onSelectionModeActivated() {
                enableDeleteMaterialsButton();
            }

            @Override
            public void onSelectionModeDeactivated() {
                disableDeleteMaterialsButton();
            }
        }, formedLessonPlan.getLessonPlanMaterials());

        materialsRecyclerView.setAdapter(adapter);
        materialsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private RecyclerView materialsRecyclerView;

    /**
     * An empty author swaps in the material's address and the link icon; otherwise the author and
     * the book icon are shown. The button reads OK when adding and Save changes when editing.
     */
    private void fillMaterialComponentsOfAlert(@NonNull Window w,
                                               @NonNull Material material,
                                               @NonNull Button okButton,
                                               @NonNull EditText descr,
                                               String currentDescription,
                                               boolean addNew,
                                               Material.MaterialType type) {
        String materialAddress = material.getUrl();
        String materialAuthor = material.getAuthor();
        CardView card = (CardView) w.findViewById(R.id.card_view_material);
        card.setForeground(null);

        TextView title = (TextView) w.findViewById(R.id.text_view_material_title);
        title.setText(material.getTitle());
        TextView author = (TextView) w.findViewById(R.id.text_view_material_author);
        author.setText(materialAuthor.isEmpty() ? materialAddress : materialAuthor);
        Drawable imageDrawable = materialAuthor.isEmpty()?
                getResources().getDrawable(R.drawable.ic_link_black_48dp) :
                getResources().getDrawable(R.drawable.ic_book_black_48dp);
        w.findViewById(R.id.image_view_material_star).setVisibility(View.GONE);
        ((ImageView)w.findViewById(R.id.image_view_material_type)).
                setImageDrawable(imageDrawable);
        ((ImageView)w.findViewById(R.id.image_view_material_type)).
                setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
        okButton.setText(addNew ?
                getResources().getString(R.string.button_ok) :
                getResources().getString(R.string.button_save_changes));
        //Есть, стало быть, описание непустое. Установим.
        if(!currentDescription.isEmpty()){
            // The cursor goes to the end so typing continues the existing text; currentDescription
            // must be non-null for the isEmpty check above.
            descr.setText(currentDescription);
            descr.setSelection(currentDescription.length());
        }
        // Starts enabled only when adding; in edit mode the description watcher enables it after a
        // change.
        changeOkButtonEnabledState(okButton, addNew);
        ImageView imageGoByUrl = (ImageView)w.findViewById(R.id.image_view_go_to_web_site);
        initGoByUriButton(type, imageGoByUrl, materialAddress);
    }

    /**
     * The icon is INVISIBLE when the address is blank after trimming. A click opens the address as
     * a file path for MATERIAL_BOOK and as a web address for any other type.
     */
    private void initGoByUriButton(final Material.MaterialType type,
                                   ImageView imageView,
                                   final String uri) {
        if (uri.trim().isEmpty()){
            imageView.setVisibility(View.INVISIBLE);
        }else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setColorFilter(getResources().getColor(R.color.colorAccent));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals(Material.MaterialType.MATERIAL_BOOK)) {
                    FileLaunchUtils.openFile(getContext(), uri);
                } else {
                    WebLaunchUtils.goByUrl(getContext(), uri);
                }
            }
        });
    }

    /**
     * Enabled state and text colour always change together: the accent colour when enabled, the
     * more transparent accent when disabled.
     */
    private void changeOkButtonEnabledState(Button button, boolean enable){
        int accent = getResources().getColor(R.color.colorAccent);
        int grey = getResources().getColor(R.color.colorAccentMoreTransparent);
        button.setEnabled(enable);
        button.setTextColor(enable ? accent : grey);
    }

    /**
     * Linear scan that keeps going after a hit, so with duplicate ids the last match wins: for ids
     * [3, 7, 3], searching 3 returns the third item. It returns null when nothing matches.
     */
    private LessonPlanMaterial getLessonPlanMaterial(List<LessonPlanMaterial> materials, int id){
        LessonPlanMaterial toReturn = null;
        for (LessonPlanMaterial planMaterial : materials) {
            if (planMaterial.getId() == id) {
                toReturn = planMaterial;
            }
        }
        return toReturn;
    }

    /**
     * Called from both onDetach and onDestroy; it uses the older removeGlobalOnLayoutListener and
     * swallows any exception, so a repeat call does not throw.
     */
    private void removeKeyboardListeners(){
        if (keyboardListenersAttached && slidingUpPanelLayout != null){
            //Possible null pointer crash
            try {
                slidingUpPanelLayout.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(keyboardLayoutListener);
            } catch (Exception ignored){
            }
        }
    }

    //Обработка переименования плана занятия:
    private TextWatcher planTitleTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stores the raw, untrimmed text on every keystroke; trimming and the default title
            // are applied only in getFormedLessonPlan.
            formedLessonPlan.setTitle(titleEditText.getText().toString());
            if (originalLessonPlanTextDataChanged(true)){
                listener.onPlanDataChanged();
            }else {
                listener.onPlanDataReversed();
            }
        }
    };

    @SuppressWarnings("ConstantConditions")
    private void setTitle() {
        // A saved title is shown trimmed. Without one, the field is emptied and a hint is set: the
        // local current date, plus " - " and the student name when that is not blank. studentName
        // must be non-null here.
        if (!formedLessonPlan.getTitle().trim().isEmpty()){
            titleEditText.setText(formedLessonPlan.getTitle().trim());
        }else {
            //Название плана уроку еще пока не присвоено
            titleEditText.setText("");
            titleEditText.setHint(getDefaultTitle());
        }
    }

    /**
     * The title a plan gets when none is typed: the local current date, plus " - " and the student
     * name when that is not blank.
     */
    private String getDefaultTitle() {
        Editable e = new SpannableStringBuilder(DateUtils
                .dateToLocalString(Calendar.getInstance().getTime()));
        if (!studentName.trim().isEmpty()) e.append(" - ").append(studentName);
        return e.toString();
    }

    /**
     * The title is trimmed, or replaced by the default title when blank; that default uses the
     * date at the moment of this call. The plan text is exported from the editor as HTML and as
     * plain text. The same working object is returned, not a copy, so later edits keep changing
     * what the caller holds.
     */
    public LessonPlan getFormedLessonPlan(){
        //Заполняем план названием таким, как это представляется юзеру.
        if (!titleEditText.getText().toString().trim().isEmpty()){
            formedLessonPlan.setTitle(titleEditText.getText().toString().trim());
        }else {
            formedLessonPlan.setTitle(getDefaultTitle());
        }
        //Так-с, дальше сделаем html из текста плана
        formedLessonPlan.setPlan(rtEditText.getText(RTFormat.HTML));
        formedLessonPlan.setPlanNoHtml(rtEditText.getText(RTFormat.PLAIN_TEXT));
        return formedLessonPlan;
    }


    /**
     * Replaces the working plan with a copy of a stored one, but keeps this plan's id and favourite
     * flag; the copied materials are new ones, so the source plan keeps its own. The original copy
     * is not replaced, so later comparisons still refer to the plan this screen opened with.
     */
    public void onExistingLessonPlanPicked(int planId){
        //Загружаем из БД
        int thisId = formedLessonPlan.getId();
        boolean thisFavourite = formedLessonPlan.isFavourite();
        formedLessonPlan =
                new LessonPlan(LanroViaApplication.getInstance()
                        .getDataBaseHelper()
                        .getLessonPlan(planId));
        //Переставим id плана на наш id:
        formedLessonPlan.setId(thisId);
        formedLessonPlan.setFavourite(thisFavourite);
        //Материалы копируются как новые:
        List<LessonPlanMaterial> copies = new ArrayList<>();
        for(LessonPlanMaterial m: formedLessonPlan.getLessonPlanMaterials()){
            // Each copy keeps the source's material, details and index, with -1 passed as the last
            // argument.
            copies.add(new LessonPlanMaterial(m.getMaterial(), m.getDetails(), m.getIndexInPlan(), -1));
        }
        formedLessonPlan.setLessonPlanMaterials(copies);
        //Текст плана
        rtEditText.setRichTextEditing(true, formedLessonPlan.getPlanText());
        //Поле редактирования названия тоже переподставляем без срабатывания слушателя:
        titleEditText.removeTextChangedListener(planTitleTextWatcher);
        setTitle();
        titleEditText.addTextChangedListener(planTitleTextWatcher);
        //Теперь адаптер - делаем резет на свежезагруженные даты.
        adapter.setItemList(formedLessonPlan.getLessonPlanMaterials());
        // Reported as changed unconditionally, even when the picked plan matches the snapshot.
        listener.onPlanDataChanged();
    }


    //Interface
    public interface LessonFragmentPlanListener{
        /**
         * Sent by the add-material button; onMaterialPicked accepts the chosen material id.
         */
        void onLaunchMaterialPickerRequest();
        /**
         * Sent by the clone-plan link, which is hidden when importing is not allowed;
         * onExistingLessonPlanPicked accepts the chosen plan id.
         */
        void onLaunchPlanPickerRequest();
        /**
         * Sent after an edit leaves the working plan different from the snapshot.
         */
        void onPlanDataChanged();
        /**
         * Sent after an edit makes the comparison report no difference again, for example a title
         * typed back to its opening value.
         */
        void onPlanDataReversed();
        /**
         * The host's default back handling, used whenever onBackPressed does not consume the
         * press.
         */
        void onSuperBackPressed();
    }


}
