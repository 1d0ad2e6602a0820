/*
 * Groups one student's plan info with that student's list of lesson plans; either can be replaced
 * through the setters.
 */
package ua.lanrovia.structure;

import java.util.ArrayList;
import java.util.List;

public class StudentPlanGroup {

    private PlanStudentInfo studentInfo;
    private List<LessonPlan> lessonPlans;

    public StudentPlanGroup(PlanStudentInfo studentInfo, List<LessonPlan> lessonPlans) {
        this.studentInfo = studentInfo;
        this.lessonPlans = lessonPlans;
    }

    /**
     * A null list from the constructor or the setter is swapped for a stored empty list, so items
     * added to the returned list are kept.
     */
    public List<LessonPlan> getLessonPlans() {
        if (lessonPlans == null) {
            lessonPlans = new ArrayList<>();
        }
        return lessonPlans;
    }

    public PlanStudentInfo getStudentInfo() {
        return studentInfo;
    }

    public void setLessonPlans(List<LessonPlan> lessonPlans) {
        this.lessonPlans = lessonPlans;
    }

    public void setStudentInfo(PlanStudentInfo studentInfo) {
        this.studentInfo = studentInfo;
    }
}
