/*
 * Holds a lesson plan: a title, plan text kept in two forms (plan and planNoHtml), a favourite
 * flag and an ordered list of attached materials. New plans start with id -1 and no materials. The
 * copy constructor rebuilds each material, so edits to the copy's entries leave the source's
 * untouched.
 */
package ua.lanrovia.structure;

import java.util.ArrayList;
import java.util.List;

public class LessonPlan {
  private int id;
  private String title;
  private String plan;
  private String planNoHtml;
  private boolean isFavourite;
  private List<LessonPlanMaterial> lessonPlanMaterials;

  public LessonPlan(int id, String title, String plan, String planNoHtml, boolean isFavourite,
                    List<LessonPlanMaterial> lessonPlanMaterials) {
    this.id = id;
    this.title = title;
    this.plan = plan;
    this.planNoHtml = planNoHtml;
    this.isFavourite = isFavourite;
    this.lessonPlanMaterials = lessonPlanMaterials;
  }

  public LessonPlan(String title, String plan, String planNoHtml) {
    this.title = title;
    this.plan = plan;
    this.planNoHtml = planNoHtml;
    isFavourite = false;
    setId(-1);
    lessonPlanMaterials = new ArrayList<>();
  }

  /**
   * Strings are shared since they are immutable; each material is rebuilt through its own copy
   * constructor into a fresh list. A null materials list on the source throws
   * NullPointerException.
   */
  public LessonPlan(LessonPlan lessonPlan) {
    id = lessonPlan.id;
    title = lessonPlan.title;
    plan = lessonPlan.plan;
    planNoHtml = lessonPlan.planNoHtml;
    isFavourite = lessonPlan.isFavourite;
    lessonPlanMaterials = new ArrayList<>();
    for (LessonPlanMaterial lessonPlanMaterial : lessonPlan.getLessonPlanMaterials()) {
      lessonPlanMaterials.add(new LessonPlanMaterial(lessonPlanMaterial));
    }
  }

  /**
   * Compares only title and plan text, plus id when compareId is true; planNoHtml, the favourite
   * flag and materials are ignored. This plan's title and plan must be non-null.
   */
  public boolean equals(LessonPlan lessonPlan, boolean compareId){
    if (compareId) {
      return this.id == lessonPlan.id &&
          this.title.equals(lessonPlan.title) &&
          this.plan.equals(lessonPlan.plan);
    }
    else {
      return
          this.title.equals(lessonPlan.title) &&
          this.plan.equals(lessonPlan.plan);
    }
  }

  public int getId() {
    return id;
  }

  public List<LessonPlanMaterial> getLessonPlanMaterials() {
    return lessonPlanMaterials;
  }

  public String getPlanNoHtml() {
    return planNoHtml;
  }

  public String getPlanText() {
    return plan;
  }

  public String getTitle() {
    return title;
  }

  public boolean isEmpty() {
    // Whitespace-only text counts as empty; a null plan throws.
    return plan.trim().isEmpty();
  }

  public boolean isFavourite() {
    return isFavourite;
  }

  public void setFavourite(boolean favourite) {
    isFavourite = favourite;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setLessonPlanMaterials(List<LessonPlanMaterial> lessonPlanMaterials) {
    this.lessonPlanMaterials = lessonPlanMaterials;
  }

  public void setPlan(String plan) {
    this.plan = plan;
  }

  public void setPlanNoHtml(String planNoHtml) {
    this.planNoHtml = planNoHtml;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
