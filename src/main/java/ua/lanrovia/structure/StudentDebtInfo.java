/*
 * Pairs one lesson's id and start date with its cost and paid amount, all fixed at construction,
 * and reports the difference between cost and paid as the debt.
 */
package ua.lanrovia.structure;

import java.util.Date;

public class StudentDebtInfo {

    private int lessonCost;
    private Date startDate;
    private int lessonId;
    private int lessonPaid;

    public StudentDebtInfo(int lessonId, Date startDate, int lessonCost, int lessonPaid) {
        this.lessonId = lessonId;
        this.startDate = startDate;
        this.lessonCost = lessonCost;
        this.lessonPaid = lessonPaid;
    }

    /**
     * A cost of 300 with 200 paid gives 100; paying more than the cost gives a negative debt.
     */
    public int getDebt() {
        return lessonCost - lessonPaid;
    }

    public int getLessonCost() {
        return lessonCost;
    }

    public int getLessonId() {
        return lessonId;
    }

    public int getLessonPaid() {
        return lessonPaid;
    }

    public Date getStartDate() {
        return startDate;
    }
}
