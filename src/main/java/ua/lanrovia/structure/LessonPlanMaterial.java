/*
 * Links one material to a lesson plan with free-text details and a position in that plan. The copy
 * constructor builds a new Material, and the shorter constructor leaves id at 0.
 */
package ua.lanrovia.structure;

public class LessonPlanMaterial {
  private int id;
  private int planId;
  private Material material;
  private String details;
  private int indexInPlan;

  public LessonPlanMaterial(int id, int planId, Material material, String details, int indexInPlan) {
    this.id = id;
    this.planId = planId;
    this.material = material;
    this.details = details;
    this.indexInPlan = indexInPlan;
  }

  /**
   * Reads through the getters and builds a new Material from the source's, so the copy does not
   * share that object.
   */
  public LessonPlanMaterial(LessonPlanMaterial anotherLessonPlanMaterial) {
    id = anotherLessonPlanMaterial.getId();
    planId = anotherLessonPlanMaterial.getPlanId();
    material = new Material(anotherLessonPlanMaterial.getMaterial());
    details = anotherLessonPlanMaterial.getDetails();
    indexInPlan = anotherLessonPlanMaterial.getIndexInPlan();
  }


  public LessonPlanMaterial(Material material, String details, int indexInPlan, int planId) {
    this.material = material;
    this.details = details;
    this.indexInPlan = indexInPlan;
    this.planId = planId;
  }

  /**
   * Matches on id, material id, details and planId. indexInPlan is ignored, so the same entry
   * moved to another position still matches. This side's details and both materials must be
   * non-null.
   */
  public boolean equals(LessonPlanMaterial lessonPlanMaterial) {
    return id == lessonPlanMaterial.getId() &&
        material.getId() == lessonPlanMaterial.getMaterial().getId() &&
        details.equals(lessonPlanMaterial.getDetails()) &&
        planId == lessonPlanMaterial.getPlanId();
  }

  public String getDetails() {
    return details;
  }

  public int getId() {
    return id;
  }

  public int getIndexInPlan() {
    return indexInPlan;
  }

  public Material getMaterial() {
    return material;
  }

  public int getPlanId() {
    return planId;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public void setIndexInPlan(int indexInPlan) {
    this.indexInPlan = indexInPlan;
  }

  public void setPlanId(int planId) {
    this.planId = planId;
  }
}
