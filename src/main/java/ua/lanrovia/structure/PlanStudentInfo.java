/*
 * Describes one student's use of a lesson plan by id, name and a uri string, with studentId -1
 * marking the template entry instead of a real student.
 */
package ua.lanrovia.structure;

import android.content.Context;

import ua.lanrovia.R;

public class PlanStudentInfo {
  private boolean isTemplate;
  private String uri, name;
  int studentId;

  public PlanStudentInfo(int studentId, String name, String uri) {
    this.studentId = studentId;
    this.name = name;
    this.uri = uri;
    isTemplate = (studentId == -1);
  }

  public static PlanStudentInfo templateInfo(Context context) {
    // The template entry takes its name from a string resource and uses an empty uri.
    return new PlanStudentInfo(-1, context.getResources().getString(R.string.message_no_plan_usage_for_student), "");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PlanStudentInfo studentInfo = (PlanStudentInfo) o;

    // equals and hashCode both use studentId, name and uri, handling null names and uris, so equal
    // infos hash alike. isTemplate follows from studentId and needs no check of its own.
    if (studentId != studentInfo.studentId) return false;
    if (name != null ? !name.equals(studentInfo.name) : studentInfo.name != null)
      return false;
    if (uri != null ? !uri.equals(studentInfo.uri) : studentInfo.uri != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = studentId;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (uri != null ? uri.hashCode() : 0);
    return result;
  }

  public boolean isTemplate() {
    return isTemplate;
  }

  public String getName() {
    return name;
  }

  public int getStudentId() {
    return studentId;
  }

  public String getUri() {
    return uri;
  }
}
