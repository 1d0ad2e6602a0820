/*
 * Shows stored materials (books and links) from the application's database helper in a
 * RecyclerView, narrowed by a search query, a type filter chosen in a radio group and a favourites
 * checkbox. Each search first waits on a Timer whose task posts to the main-thread Handler; the
 * handler then stores the trimmed query and reloads the list on an AsyncTask, and the result goes
 * back to the adapter through the handler. Item clicks go to an optional MaterialsListListener or
 * open an AlertDialog that edits the item; the same dialog, built when shown, also adds materials.
 * The host context must implement MaterialsFragmentListener, which receives selection-mode
 * changes, purchase and file-explorer requests, and returns picked paths through onFilePicked.
 */
package ua.lanrovia.activity.frameactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customListeners.SelectableItemsFragmentListener;
import ua.lanrovia.customadapters.MaterialsRecyclerViewAdapter;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Material;
import ua.lanrovia.utils.DrawableUtils;
import ua.lanrovia.utils.FileLaunchUtils;
import ua.lanrovia.utils.WebLaunchUtils;

/**
 * onCreateView reads both of its flags from the arguments bundle, which newInstance fills, so
 * instances are meant to come from newInstance.
 */
public class MaterialsFragment extends Fragment {

    /**
     * Delay in milliseconds passed to Timer.schedule; a new query within this window cancels the
     * pending one, e.g. queries at 0 ms and 60 ms give a single reload at about 160 ms with the
     * second query.
     */
    public static final int FILTER_DELAY = 100;

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String KEY_DELETING_ENABLED = "deleting_enabled";
    private static final String KEY_FILTER_BAR_VISIBLE = "filter_bar_visible";


    /**
     * Callbacks the hosting context must provide, enforced in onAttach. Selection events are
     * forwarded from the adapter; the purchase request comes from the upgrade link or from file
     * search in the non-pro version; the file-explorer request is made in the pro version, and the
     * chosen path is expected back through onFilePicked.
     */
    public interface MaterialsFragmentListener extends SelectableItemsFragmentListener{

        void onPurchaseFlowLaunchRequest();

        void onFileExplorerLaunchRequest();

    }

    /**
     * Optional; when set, a tap on an item is handed here instead of opening the edit dialog.
     */
    public interface MaterialsListListener{
        void onItemClick(Material item);
    }


    /**
     * Root view from onCreateView, used to find the filter bar and the no-results text.
     */
    private View inflatedView;

    /**
     * Assigned in onAttach and set to null in onDetach.
     */
    private MaterialsFragmentListener listener;
    private MaterialsListListener listViewListener;


    /**
     * Created in onCreateView on the main thread; timer tasks run on the Timer's own thread and
     * use it to get back to the main thread.
     */
    private Handler handler;
    /**
     * Background thread that runs the delayed filter tasks; a fresh one is made on every
     * onCreateView.
     */
    private Timer timer;


    /**
     * Current trimmed search text, reset to an empty string in onCreateView and clearSearch; read
     * by every reload.
     */
    private String lastQuerySearch;
    /**
     * Type filter from the radio group, starting as FILTER_TYPE_ALL in onCreateView.
     */
    private DataBaseHelper.MaterialsFilterType filterType;


    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MaterialsRecyclerViewAdapter adapter;


    /**
     * Dialog widgets, reassigned each time prepareAddMaterialDialog runs, so they always point at
     * the most recently shown dialog.
     */
    private Button saveButton;
    private EditText titleEditText;
    private EditText authorEditText;
    private EditText urlEditText;
    private CheckBox isFavouriteCheckBox;
    private ImageView fileSearchImageView;
    private ImageView bookImageView;
    private ImageView linkImageView;


    /**
     * Type selected in the dialog: book by default when adding, the item's own type when editing;
     * the save handler uses it to decide what to do with the author field.
     */
    private Material.MaterialType clickedMaterialType;
    /**
     * Filled by initRecyclerView and refilled with all materials after a save, where its size
     * gives the scroll target.
     */
    private List<Material> materialList;
    /**
     * Item being edited; null means the dialog adds a new material. The dialog's dismiss listener
     * resets it to null.
     */
    private Material clickedMaterial;
    /**
     * Overwritten from the arguments in onCreateView and handed to the adapter.
     */
    private boolean isDeletingEnabled = true;
    private boolean isFilterBarShown;
    private ProgressBar progressBar;


    /**
     * Pending delayed search; only touched inside the synchronized start and stop methods.
     */
    private TimerTask filterTask;


    /**
     * The framework re-creates fragments through a public no-argument constructor and restores the
     * arguments set by newInstance along with it.
     */
    public MaterialsFragment(){
        //no arguments constructor
    }

    /**
     * Creates and returns new {@code MaterialsFragment} instance.
     * @param isItemsDeletingEnabled if {@code true} - deleting items of list is enabled, otherwise - disabled
     * @param isFilterBarVisible if {@code true} - filter bar with 3 RadioButtons (for selecting all,
     *                           links or books only) is visible in the fragment, otherwise - it is hidden
     * @return created {@code MaterialsFragment}
     */
    public static MaterialsFragment newInstance(boolean isItemsDeletingEnabled, boolean isFilterBarVisible){

        MaterialsFragment fragment = new MaterialsFragment();

        // Flags go into the arguments bundle instead of fields so they are still present when the
        // framework re-creates the fragment.
        Bundle bundle = new Bundle();

        bundle.putBoolean(KEY_DELETING_ENABLED, isItemsDeletingEnabled);
        bundle.putBoolean(KEY_FILTER_BAR_VISIBLE, isFilterBarVisible);

        fragment.setArguments(bundle);

        return fragment;

    }


    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////

        // Public methods //


    public void clearSearch(){
        // Resets the query at once, without the delay used by onSearch, then reloads with the
        // current type filter and favourites state.
        lastQuerySearch = "";
        inflateRecyclerView();
    }

    public void exitSelectionMode(){
        // The adapter only exists after onCreateView has run initRecyclerView.
        adapter.exitSelectionMode();
    }

    public void onAddButtonClick(){
        // Opens in add mode unless clickedMaterial is set, which after any dismiss it is not.
        showViewMaterialAlert();
    }

    public void onDeletingMenuPressed(){
        // The items to delete are read from the adapter only when the user confirms.
        showDeleteConfirmationAlert();
    }

    public void onFilePicked(String filePath){
        // Writes into the URL field of the most recently shown dialog; the field is only assigned
        // once a dialog has been prepared. The text watcher then re-evaluates the save button.
        urlEditText.setText(filePath);
    }

    public void onSearch(String query){
        // Does not reload right away; the query is applied by the delayed task in
        // startFilterTimer.
        startFilterTimer(query);
    }

    public void setFilterBarVisible(boolean isVisible){
        // Needs inflatedView, so it works only after onCreateView.
        inflatedView.findViewById(R.id.linear_layout_filter_bar_materials)
                .setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setListViewListener(MaterialsListListener listViewListener) {
        this.listViewListener = listViewListener;
    }


    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////

        // Private methods //


    private void addNewMaterial(String title, String author, String url){

        // The constructor takes the author before the title. The list is not refreshed here; the
        // save handler reloads afterwards.
        Material newMaterial = new Material(author, title, url);

        LanroViaApplication.getInstance().getDataBaseHelper()
                .addMaterial(newMaterial);

    }

    private void disableSaveButton(){
        // The text colour changes together with the enabled state so a disabled button looks
        // faded.
        saveButton.setEnabled(false);
        saveButton.setTextColor(getResources().getColor(R.color.colorAccentMoreTransparent));
    }


    private void enableSaveButton(){
        saveButton.setEnabled(true);
        saveButton.setTextColor(getResources().getColor(R.color.colorAccent));
    }


    private void hideNoMaterialsView(){
        // Counterpart of showNoMaterialsView: list visible, message hidden.
        inflatedView.findViewById(R.id.text_view_no_results).setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Must run before initRecyclerView, which reads the checkbox state for its first load.
     */
    private void initIsFavouriteCheckBox(View layout){

        isFavouriteCheckBox = (CheckBox)layout.findViewById(R.id.checkbox_is_favourite);
        isFavouriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Selection mode is ended before the list is replaced so no selection carries
                // over; the null check covers the time before initRecyclerView creates the
                // adapter.
                if(adapter != null){
                    adapter.exitSelectionMode();
                }

                inflateRecyclerView();

            }
        });

        // The four arguments are left, top, right and bottom, so the star appears to the right of
        // the label.
        isFavouriteCheckBox.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                DrawableUtils.filteredResizedDrawable(getContext(), R.drawable.ic_star_white_24dp),
                null
                                                                   );

    }

    private void initFilterRadioButtons(View layout){
        RadioButton allRadioButton = (RadioButton)layout.findViewById(R.id.radio_button_all);
        // Checked before the group listener is attached, so no callback fires and filterType keeps
        // the FILTER_TYPE_ALL value set in onCreateView.
        allRadioButton.setChecked(true); // select TYPE_ALL as filter type

        RadioGroup filterRadioGroup = (RadioGroup)layout.findViewById(R.id.radio_group_filters);
        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {

                // An unknown id leaves filterType unchanged, but the list is still reloaded below.
                switch (checkedId){
                    case R.id.radio_button_all:
                        filterType = DataBaseHelper.MaterialsFilterType.FILTER_TYPE_ALL;
                        break;

                    case R.id.radio_button_links:
                        filterType = DataBaseHelper.MaterialsFilterType.FILTER_TYPE_LINKS;
                        break;

                    case R.id.radio_button_books:
                        filterType = DataBaseHelper.MaterialsFilterType.FILTER_TYPE_BOOKS;
                        break;
                }

                if(adapter != null){
                    adapter.exitSelectionMode();
                }

                inflateRecyclerView();

            }
        });

        // setFilterBarVisible searches inflatedView, which is the same layout passed in here from
        // onCreateView.
        setFilterBarVisible(isFilterBarShown); // no need to use {@code layout} parameter

        RadioButton linksRadioButton = (RadioButton)layout.findViewById(R.id.radio_button_links);
        RadioButton booksRadioButton = (RadioButton)layout.findViewById(R.id.radio_button_books);

        linksRadioButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                DrawableUtils.filteredResizedDrawable(getContext(), R.drawable.ic_link_black_48dp),
                null
                                                                 );

        booksRadioButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                DrawableUtils.filteredResizedDrawable(getContext(), R.drawable.ic_book_black_48dp),
                null
                                                                 );

    }


    /**
     * Performs a first, synchronous load on the main thread from the current query, type filter
     * and favourites state, so lastQuerySearch, filterType and isFavouriteCheckBox must already be
     * set. Creates the adapter that every later reload reuses.
     */
    private void initRecyclerView(View layout){

        materialList =  LanroViaApplication.getInstance()
                                                 .getDataBaseHelper()
                                                 .getMaterials(lastQuerySearch,
                                                               filterType,
                                                               isFavouriteCheckBox.isChecked());

        recyclerView = (RecyclerView)layout.findViewById(R.id.recycler_view_materials);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new MaterialsRecyclerViewAdapter(getContext(),
                                                   new MaterialsRecyclerViewAdapter.MaterialsAdapterListener() {
            @Override
            public void onOpenFileFabClick(String filePath) {

                FileLaunchUtils.openFile(getContext(), filePath);

            }

            @Override
            public void onGoToWebsiteFabClick(String url) {
                WebLaunchUtils.goByUrl(getContext(), url);
            }

            @Override
            public void onItemClick(Material material) {

                // An external list listener takes precedence; otherwise the item is stored first
                // because prepareAddMaterialDialog reads clickedMaterial when the dialog shows to
                // pick edit mode.
                if(listViewListener != null){
                    listViewListener.onItemClick(material);
                } else {
                    clickedMaterial = material;
                    showViewMaterialAlert();
                }

            }

            @Override
            public void onItemLongClick(Material material) {
                // Nothing to do yet
            }

            @Override
            public void onSelectionModeActivated() {
                // Selection changes are passed straight to the host listener.
                listener.onSelectionActivated();
            }

            @Override
            public void onSelectionModeDeactivated() {
                listener.onSelectionDeactivated();
            }
                                                   },
                                                   materialList,
                                                   isDeletingEnabled);

        recyclerView.setAdapter(adapter);

        // An empty first load shows the message; a non-empty one keeps the visibility from the
        // layout.
        if(materialList.size() == 0){
            showNoMaterialsView();
        }

    }


    /**
     * Reloads asynchronously with the current filters. The checkbox state is read here on the
     * calling thread, while the query and filter type are read inside doInBackground, so changes
     * made before the task runs are picked up. execute() uses AsyncTask's default serial executor,
     * so reloads run one after another.
     */
    private void inflateRecyclerView(){
        final boolean isFavourite = isFavouriteCheckBox.isChecked();

        new AsyncTask<Void, Void, Void>(){

            List<Material> newMaterialList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                newMaterialList =  LanroViaApplication.getInstance()
                        .getDataBaseHelper()
                        .getMaterials(lastQuerySearch,
                                      filterType,
                                      isFavourite);

                // Gives the adapter the query before the new list is applied.
                adapter.setSearchedString(lastQuerySearch);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Posted to the handler, so the swap runs in a later main-loop pass after
                // onPostExecute returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItemList(newMaterialList);
                        adapter.notifyDataSetChanged();

                        // Toggles between the list and the no-results message according to the new
                        // result.
                        if(newMaterialList.size() == 0){
                            showNoMaterialsView();
                        } else {
                            hideNoMaterialsView();
                        }
                    }
                });

            }

        }.execute();


    }


    /**
     * Provides some additional operations before evocation of {@code AlertDialog}. Handles click events on dialog's views.
     * @param alertDialog the created {@code AlertDialog} to provide operations with
     */
    private void prepareAddMaterialDialog(final AlertDialog alertDialog){

        // Without a window nothing is set up, and the widget fields keep pointing at the previous
        // dialog.
        if(alertDialog.getWindow() != null) {

            // Read once per showing; decides file-search behaviour, whether the URL field is
            // editable and whether the upgrade link shows.
            final boolean isVersionPro = LanroViaApplication.getInstance()
                    .getSettings().isProVersion();

            titleEditText = (EditText)alertDialog.getWindow().findViewById(R.id.edit_text_material_alert_title);
            authorEditText = (EditText)alertDialog.getWindow().findViewById(R.id.edit_text_material_alert_author);
            urlEditText = (EditText)alertDialog.getWindow().findViewById(R.id.edit_text_material_alert_url);

            bookImageView = (ImageView)alertDialog.getWindow().findViewById(R.id.image_view_material_alert_book);
            linkImageView = (ImageView)alertDialog.getWindow().findViewById(R.id.image_view_material_alert_link);

            fileSearchImageView = (ImageView)alertDialog.getWindow().findViewById(R.id.image_view_file_search);
            // SRC_ATOP tints only the icon's opaque pixels with the primary colour.
            fileSearchImageView.setColorFilter(getResources().getColor(R.color.colorPrimary),
                                               PorterDuff.Mode.SRC_ATOP);
            fileSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Pro users get the file explorer; others have the dialog closed and are sent
                    // to the purchase flow.
                    if(isVersionPro) {
                        listener.onFileExplorerLaunchRequest();
                    } else {
                        alertDialog.cancel();
                        listener.onPurchaseFlowLaunchRequest();
                    }

                }
            });

            // For non-pro users the URL field is disabled and struck through, whatever the
            // material type.
            setEditTextEnabled(urlEditText, isVersionPro);

            TextView upgradeToProButton = (TextView)alertDialog.getWindow().findViewById(R.id.text_view_upgrade_to_pro);
            upgradeToProButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.cancel();
                    listener.onPurchaseFlowLaunchRequest();
                }
            });

            upgradeToProButton.setVisibility(isVersionPro ? View.GONE : View.VISIBLE);

            // Setting default material type if dialog was shown for material item adding,
            // otherwise the type is obtained from the pressed item
            clickedMaterialType = clickedMaterial == null ? Material.MaterialType.MATERIAL_BOOK
                                                          : clickedMaterial.getType();

            saveButton = (Button)alertDialog.getWindow().findViewById(R.id.button_material_alert_save);

            // Setting button text depending of dialog's purpose
            saveButton.setText(clickedMaterial == null ? getString(R.string.button_Add)
                                                       : getString(R.string.button_save_changes));

            // Saves the dialog. Books with a blank author get the unknown-author string; links
            // always get an empty author. Then it either inserts a new material or updates
            // clickedMaterial in place and stores it, closes the dialog and reloads the list.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Dealing with author name, when it is not necessary
                    if(clickedMaterialType == Material.MaterialType.MATERIAL_BOOK){
                        if(authorEditText.getText().toString().trim().isEmpty()){
                            authorEditText.setText(getString(R.string.author_unknown));
                        }
                    } else{
                        authorEditText.setText("");
                    }

                    // Checks if dialog personalized with material item, or for adding new material
                    if(clickedMaterial == null) {
                        addNewMaterial(
                                titleEditText.getText().toString().trim(),
                                authorEditText.getText().toString().trim(),
                                urlEditText.getText().toString().trim()
                                      );
                    } else {
                        clickedMaterial.setAuthor(authorEditText.getText().toString().trim());
                        clickedMaterial.setTitle(titleEditText.getText().toString().trim());
                        clickedMaterial.setUrl(urlEditText.getText().toString().trim());

                        LanroViaApplication.getInstance()
                                .getDataBaseHelper().updateMaterial(clickedMaterial);

                    }

                    // Captured before dismissing because the dismiss listener resets
                    // clickedMaterial to null, after which add and edit could no longer be told
                    // apart.
                    boolean addNewMaterial = clickedMaterial == null;

                    alertDialog.dismiss();
                    alertDialog.cancel();

                    // Reloaded from all materials, ignoring the filters, only to find the last
                    // index for the scroll: with 5 materials after an add the target is position
                    // 4.
                    materialList = LanroViaApplication.getInstance()
                            .getDataBaseHelper()
                            .getAllMaterials();

                    inflateRecyclerView();

                    if(addNewMaterial) {
                        layoutManager.smoothScrollToPosition(recyclerView, null, materialList.size() - 1);
                    }

                }
            });

            // Save starts disabled and the watcher enables it; the fields are filled below before
            // the watcher is attached, so filling them does not change this.
            disableSaveButton();

            // Resets the dialog to book mode, which is what add mode starts with.
            switchAuthorEnabledMode(urlEditText,
                    authorEditText,
                    bookImageView,
                    linkImageView,
                    fileSearchImageView, true);

            // Personalizing alert for pressed material item
            if(clickedMaterial != null){
                titleEditText.setText(clickedMaterial.getTitle());

                authorEditText.setText(clickedMaterial.getAuthor());
                urlEditText.setText(clickedMaterial.getUrl());

                switchAuthorEnabledMode(urlEditText,
                        authorEditText,
                        bookImageView,
                        linkImageView,
                        fileSearchImageView,
                        clickedMaterial.getType() == Material.MaterialType.MATERIAL_BOOK);
            }

            // Returns the shared fields to add-mode defaults so the next showing starts empty and
            // in book mode unless an item click sets clickedMaterial again.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    switchAuthorEnabledMode(urlEditText,
                                            authorEditText,
                                            bookImageView,
                                            linkImageView,
                                            fileSearchImageView, true);

                    authorEditText.setText("");
                    titleEditText.setText("");
                    urlEditText.setText("");
                    clickedMaterial = null;

                    dialog.cancel();

                }
            });

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // In add mode Save needs only a non-blank trimmed title. In edit mode it needs a
                // non-blank title that differs from the stored one, or an author or URL that
                // differs, all compared untrimmed. Example: changing the title "Dune" to "Dune "
                // enables Save, while clearing the title with author and URL unchanged disables
                // it.
                @Override
                public void afterTextChanged(Editable editable) {

                    if(clickedMaterial == null){
                        if(titleEditText.getText().toString().trim().isEmpty()) {
                            disableSaveButton();
                        } else {
                            enableSaveButton();
                        }
                    } else {
                        if(clickedMaterial != null){

                            if((!titleEditText.getText().toString().trim().isEmpty() &&
                                !titleEditText.getText().toString().equals(clickedMaterial.getTitle())) ||
                               (!authorEditText.getText().toString().equals(clickedMaterial.getAuthor())) ||
                               (!urlEditText.getText().toString().equals(clickedMaterial.getUrl()))) {
                                enableSaveButton();
                            } else {
                                disableSaveButton();
                            }

                        }
                    }

                }
            };

            // One watcher serves all three fields, so any edit re-checks the whole form.
            titleEditText.addTextChangedListener(watcher);
            authorEditText.addTextChangedListener(watcher);
            urlEditText.addTextChangedListener(watcher);

            // Type icons switch the dialog between book mode (author and file search shown) and
            // link mode and record the choice for the save handler.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(view.getId() == R.id.image_view_material_alert_book){
                        switchAuthorEnabledMode(urlEditText,
                                                authorEditText,
                                                bookImageView,
                                                linkImageView,
                                                fileSearchImageView,
                                                true);
                        clickedMaterialType = Material.MaterialType.MATERIAL_BOOK;
                    } else if(view.getId() == R.id.image_view_material_alert_link){
                        switchAuthorEnabledMode(urlEditText,
                                                authorEditText,
                                                bookImageView,
                                                linkImageView,
                                                fileSearchImageView,
                                                false);
                        clickedMaterialType = Material.MaterialType.MATERIAL_LINK;
                    }

                }
            };

            bookImageView.setOnClickListener(onClickListener);
            linkImageView.setOnClickListener(onClickListener);

        }
    }

    private void setEditTextEnabled(EditText editText, boolean isEnabled){

        // Enabled state and strike-through are changed together so a disabled field looks crossed
        // out.
        editText.setEnabled(isEnabled);

        // Only the strike-through bit is cleared or set; the field's other paint flags are kept.
        editText.setPaintFlags(isEnabled ? editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG
                                         : editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

    }


    private void showDeleteConfirmationAlert(){

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_confirmation)
                .setMessage(getResources().getString(R.string.message_items_delete_confirmation,
                        getString(R.string.message_part_selected_materials)))
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Deletes each selected item by id, one database call per item.
                        for(Material item: adapter.getItemsToDelete()){
                            LanroViaApplication.getInstance().getDataBaseHelper()
                                    .deleteMaterial(item.getId());
                        }

                        // Also clears the query: the empty query replaces lastQuerySearch and the
                        // list reloads after FILTER_DELAY.
                        onSearch("");
                        adapter.exitSelectionMode();
                        // The host is told directly that selection ended after the deletion.
                        listener.onSelectionDeactivated();

                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();

    }


    /**
     * Displays the no-results message and hides the list.
     */
    private void showNoMaterialsView(){
        inflatedView.findViewById(R.id.text_view_no_results).setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }


    private void showViewMaterialAlert(){
        // A new layout and dialog are built on every call, so each showing gets fresh fields and
        // listeners.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LinearLayout addDialogLayout = (LinearLayout)getActivity()
                .getLayoutInflater()
                .inflate(R.layout.add_material_alert_layout, null);
        builder.setView(addDialogLayout);
        AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Setup is done on show, when the dialog window already holds the inflated content
                // that the lookups search.
                prepareAddMaterialDialog((AlertDialog)dialogInterface);
            }
        });

        alertDialog.show();
    }


    /**
     * Forces the app to execute filtering after {@link #FILTER_DELAY} ms after calling this function.
     * @param query the text to use for filtering
     */
    private synchronized void startFilterTimer(final String query){

        // Cancelling the earlier task first means only the last query within FILTER_DELAY is
        // applied.
        stopFilterTimer();

        filterTask = new TimerTask() {
            @Override
            public void run() {

                // The TimerTask runs on the Timer thread, so the field update and reload are moved
                // to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The stored query is trimmed, so "  cat " and "cat" search the same.
                        lastQuerySearch = query.trim();
                        inflateRecyclerView();
                    }
                });

            }
        };

        timer.schedule(filterTask, FILTER_DELAY);

    }


    /**
     * Cancelling stops a task that has not run yet; a task that already ran may have posted its
     * reload. The Timer itself stays usable for later schedules.
     */
    private synchronized void stopFilterTimer(){

        if(filterTask != null){
            filterTask.cancel();
            filterTask = null;
        }
    }


    /**
     * true gives book mode: author editable, book icon highlighted, URL hint for a file path, file
     * search visible. false gives link mode with the opposite settings. The parameters hide the
     * same-named fields; callers pass those fields in.
     */
    private void switchAuthorEnabledMode(EditText urlEditText, EditText authorEditText,
                                         ImageView bookIcon,
                                         ImageView linkIcon,
                                         ImageView fileSearchIcon,
                                         boolean isEnabled){

        setEditTextEnabled(authorEditText, isEnabled);

        if(isEnabled){
            bookIcon.setColorFilter(getResources().getColor(R.color.button_enabled));
            linkIcon.setColorFilter(getResources().getColor(R.color.button_disabled));
            urlEditText.setHint(R.string.material_file_path);
            fileSearchIcon.setVisibility(View.VISIBLE);
        } else {
            bookIcon.setColorFilter(getResources().getColor(R.color.button_disabled));
            linkIcon.setColorFilter(getResources().getColor(R.color.button_enabled));
            urlEditText.setHint(R.string.material_url);
            fileSearchIcon.setVisibility(View.GONE);
        }

    }


    /////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////

         // Fragment's lifecycle methods //


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails at attach time instead of at the
        // first callback.
        if(context instanceof MaterialsFragmentListener){
            listener = (MaterialsFragmentListener)context;
        } else{
            throw new RuntimeException(context.toString()
                                       + " must implement MaterialsFragmentListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not attached to the container; the framework adds the returned view itself.
        inflatedView = inflater.inflate(R.layout.fragment_materials, container, false);

        // Both flags come from the bundle filled by newInstance and override the field defaults.
        isFilterBarShown = getArguments().getBoolean(KEY_FILTER_BAR_VISIBLE);
        isDeletingEnabled = getArguments().getBoolean(KEY_DELETING_ENABLED);

        // Created here on the main thread, so posts to it run on the main thread.
        handler = new Handler();

        // The timer of an earlier view of this fragment is ended before a new one starts.
        if (timer != null) timer.cancel();
        timer = new Timer();

        progressBar = (ProgressBar)inflatedView.findViewById(R.id.progress_bar_materials);
        progressBar.setVisibility(View.GONE);

        // Order matters: the checkbox, query and filter type must be set before initRecyclerView
        // reads them, and the radio buttons need the adapter's view tree already in place.
        initIsFavouriteCheckBox(inflatedView);

        lastQuerySearch = "";
        filterType = DataBaseHelper.MaterialsFilterType.FILTER_TYPE_ALL;

        initRecyclerView(inflatedView);
        initFilterRadioButtons(inflatedView);

        // Starts an asynchronous reload right after the synchronous one in initRecyclerView.
        inflateRecyclerView();

        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The host reference is dropped so the fragment does not keep the activity after
        // detaching.
        listener = null;

    }


}
