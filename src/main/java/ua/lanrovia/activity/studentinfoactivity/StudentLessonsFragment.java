package ua.lanrovia.activity.studentinfoactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.activity.frameactivity.ScheduleFragment;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.customListeners.SelectableItemsFragmentListener;
import ua.lanrovia.customadapters.LessonsRecyclerViewAdapter;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;

/**
 * The lessons page of StudentInfoActivity: lists every lesson of one student, opens a tapped
 * lesson in LessonInfoActivity, and adds or deletes lessons when the host's menu asks for it.
 * Activities that contain this fragment must implement the
 * {@link StudentLessonsFragment.StudentLessonsFragmentListener} interface.
 */
public class StudentLessonsFragment extends Fragment
        implements LessonsRecyclerViewAdapter.LessonsAdapterListener {

    private static final int REQUEST_CODE_LESSON_INFO = 0;
    private static final String KEY_SERIALIZED_STUDENT = "serialized_student";

    private Student student;
    private LessonsRecyclerViewAdapter adapter;
    private StudentLessonsFragmentListener listener;

    /**
     * Besides the selection callbacks, the host is told when a lesson of the student was added,
     * changed or deleted, and when the purchase flow should start.
     */
    public interface StudentLessonsFragmentListener extends SelectableItemsFragmentListener {
        void onStudentLessonsChanged();
        void onPurchaseFlowLaunchRequest();
    }

    /**
     * @param studentJson the student as Gson JSON, as StudentInfoActivity receives it
     */
    public static StudentLessonsFragment newInstance(String studentJson) {
        StudentLessonsFragment fragment = new StudentLessonsFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_SERIALIZED_STUDENT, studentJson);

        fragment.setArguments(bundle);

        return fragment;
    }

    private List<Lesson> retrieveLessons() {
        return LanroViaApplication.getInstance().getDataBaseHelper().getAllLessonsFor(student);
    }

    /**
     * Reloads the list and tells the host that the student's lessons changed.
     */
    private void refreshLessons() {
        adapter.setItemList(retrieveLessons());
        listener.onStudentLessonsChanged();
    }

    private void showDeleteConfirmationAlert() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_confirmation)
                .setMessage(getResources().getString(R.string.message_items_delete_confirmation,
                        getString(R.string.message_part_selected_lessons)))
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleted before exitSelectionMode, which clears the selected items.
                        for (Lesson lesson : adapter.getItemsToDelete()) {
                            LanroViaApplication.getInstance().getDataBaseHelper().deleteLesson(lesson);
                        }
                        adapter.exitSelectionMode();
                        refreshLessons();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    /**
     * The same free-version alert the schedule shows when LessonInfoActivity refused a new lesson.
     */
    private void showLessonsLimitReachedAlert() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_free_version_limitation)
                .setMessage(getResources().getString(R.string.message_lessons_limit_reached,
                        ScheduleFragment.MAX_LESSONS_PER_DAY_LIMIT))
                .setPositiveButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPurchaseFlowLaunchRequest();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    public void exitSelectionMode() {
        adapter.exitSelectionMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LESSON_INFO) {
            if (resultCode == Activity.RESULT_OK
                    || resultCode == LessonInfoActivity.RESULT_LESSON_DELETED
                    || resultCode == LessonInfoActivity.RESULT_STUDENT_INFO_CHANGED) {
                refreshLessons();
            } else if (resultCode == LessonInfoActivity.RESULT_LESSON_ADDING_DENIED) {
                showLessonsLimitReachedAlert();
            } else if (resultCode == 111) {
                // The lesson may have been saved before LessonInfoActivity asked for the purchase
                // flow.
                refreshLessons();
                listener.onPurchaseFlowLaunchRequest();
            }
        }
    }

    /**
     * Opens LessonInfoActivity for a new lesson of this student; the student cannot be swapped
     * there.
     */
    public void onAddLessonMenuPressed() {
        Intent intent = new Intent(getContext(), LessonInfoActivity.class);
        intent.putExtra(LessonInfoActivity.KEY_LESSON_INFO_ACTIVITY_MODE, LessonInfoActivity.MODE_CREATE_NEW);
        intent.putExtra(LessonInfoActivity.KEY_LAUNCHED_FROM_STUDENT, student.getId());
        startActivityForResult(intent, REQUEST_CODE_LESSON_INFO);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StudentLessonsFragmentListener) {
            listener = (StudentLessonsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement StudentLessonsFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            student = new Gson().fromJson(getArguments().getString(KEY_SERIALIZED_STUDENT), Student.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_student_lessons, container, false);

        RecyclerView recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycler_view_student_lessons);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new LessonsRecyclerViewAdapter(getContext(), this, retrieveLessons());
        recyclerView.setAdapter(adapter);

        return inflatedView;
    }

    /**
     * Asks for confirmation to delete the selected lessons
     */
    public void onDeletingMenuPressed() {
        showDeleteConfirmationAlert();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onItemClick(Lesson item) {
        Intent intent = new Intent(getContext(), LessonInfoActivity.class);
        intent.putExtra(LessonInfoActivity.KEY_LESSON_INFO_ACTIVITY_MODE, LessonInfoActivity.MODE_VIEW);
        intent.putExtra(LessonInfoActivity.KEY_CLICKED_LESSON_ID, item.getId());
        startActivityForResult(intent, REQUEST_CODE_LESSON_INFO);
    }

    @Override
    public void onItemLongClick(Lesson item) {
    }

    @Override
    public void onSelectionModeActivated() {
        listener.onSelectionActivated();
    }

    @Override
    public void onSelectionModeDeactivated() {
        listener.onSelectionDeactivated();
    }
}
