/*
 * Holds a student's profile: contact details, birth and creation dates, default lesson duration
 * and price, school grade, study and deletion flags, avatar path and notes. New students carry id
 * -1 until setId assigns one, and defaultEmpty gives a blank profile with a 60-minute duration.
 * Dates and details get special handling in the copy constructor and in equals.
 */
package ua.lanrovia.structure;

import java.io.Serializable;
import java.util.Date;

import ua.lanrovia.utils.DateUtils;

public class Student implements Serializable {
  private int id;
  private String address;
  private int baseLessonDuration;
  private int baseLessonPrice;
  private Date birthDate;
  private Date dateCreated;
  private String avatarPath;
  private String details;
  private String name;
  private String lastName;
  private boolean finishedStudy;
  private String phoneNumber;
  private int schoolGrade;

  /**
   * Has no setter; only the two constructors set it.
   */
  private boolean isDeleted;

  public Student(String name, String lastName, Date birthDate, int baseLessonDuration,
                 int baseLessonPrice, String phoneNumber, String address, Date dateCreated,
                 int schoolGrade, boolean finishedStudy, String avatarPath, String details,
                 boolean isDeleted) {
    this.name = name;
    this.lastName = lastName;
    this.birthDate = birthDate;
    this.baseLessonDuration = baseLessonDuration;
    this.baseLessonPrice = baseLessonPrice;
    this.phoneNumber = phoneNumber;
    this.address = address;
    this.dateCreated = dateCreated;
    this.schoolGrade = schoolGrade;
    this.finishedStudy = finishedStudy;
    this.avatarPath = avatarPath;
    this.details = details;
    id = -1;
    this.isDeleted = isDeleted;
  }

  public Student(Student student) {
    id = student.id;
    name = student.name;
    lastName = student.lastName;
    // Null dates stay null; other dates are taken through DateUtils.clone.
    birthDate = student.birthDate == null ? null : DateUtils.clone(student.birthDate);
    baseLessonDuration = student.baseLessonDuration;
    baseLessonPrice = student.baseLessonPrice;
    phoneNumber = student.phoneNumber;
    address = student.address;
    dateCreated = student.dateCreated == null ? null : DateUtils.clone(student.dateCreated);
    schoolGrade = student.schoolGrade;
    finishedStudy = student.finishedStudy;
    avatarPath = student.avatarPath;
    // Read through getDetails, so a null source becomes an empty string in the copy.
    details = student.getDetails();
    isDeleted = student.isDeleted;
  }

  public static Student defaultEmpty() {
    // Blank strings, null dates, a 60-minute duration, price 0 and grade -1. The id is -1, and the
    // student is neither finished nor deleted.
    return new Student("", "", null, 60, 0, "",
        "", null, -1, false, "", "", false);
  }

  /**
   * Overloads rather than overrides equals and leaves out id and isDeleted. Dates are compared as
   * instants with compareTo, so both sides need non-null birth and creation dates, and this
   * student's strings must be non-null. The other's details go through getDetails, so null there
   * matches an empty string.
   */
  public boolean equals(Student student) {
    return this.name.equals(student.name) &&
        this.lastName.equals(student.lastName) &&
        this.birthDate.compareTo(student.birthDate) == 0 &&
        this.baseLessonDuration == student.baseLessonDuration &&
        this.baseLessonPrice == student.baseLessonPrice &&
        this.phoneNumber.equals(student.phoneNumber) &&
        this.address.equals(student.address) &&
        this.dateCreated.compareTo(student.dateCreated) == 0 &&
        this.schoolGrade == student.schoolGrade &&
        this.finishedStudy == student.finishedStudy &&
        this.avatarPath.equals(student.avatarPath) &&
        this.details.equals(student.getDetails());
  }

  public String getAddress() {
    return address;
  }

  public String getAvatarPath() {
    return avatarPath;
  }

  public int getBaseLessonDuration() {
    return baseLessonDuration;
  }

  public int getBaseLessonPrice() {
    return baseLessonPrice;
  }

  public Date getBirthDate() {
    return birthDate;
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public String getDetails() {
    // Never returns null: a missing note reads as an empty string.
    return details == null ? "" : details;
  }

  public String getFullName(String divider) {
    // Joins name, divider and last name without trimming; a divider of " " puts one space between
    // them, and a null part prints as the text null.
    return getName() + divider + getLastName();
  }

  public int getId() {
    return id;
  }

  public String getLastName() {
    return lastName;
  }

  public String getName() {
    return name;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public int getSchoolGrade() {
    return schoolGrade;
  }

  public boolean isDeleted() {
    return isDeleted;
  }

  public boolean isFinishedStudy() {
    return finishedStudy;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setAvatarPath(String avatarPath) {
    this.avatarPath = avatarPath;
  }

  public void setBaseLessonDuration(int baseLessonDuration) {
    this.baseLessonDuration = baseLessonDuration;
  }

  public void setBaseLessonPrice(int baseLessonPrice) {
    this.baseLessonPrice = baseLessonPrice;
  }

  public void setBirthDate(Date birthDate) {
    this.birthDate = birthDate;
  }

  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public void setFinishedStudy(boolean finishedStudy) {
    this.finishedStudy = finishedStudy;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public void setSchoolGrade(int schoolGrade) {
    this.schoolGrade = schoolGrade;
  }
}
