package com.lanritec.platform.newappapi.prepare.objects;

/**
 * Provides a common interface for the prepare object classes.
 *
 */
public interface IPrepareObject {

  /**
   * Provides the key of this object.
   *
   * @return String containing the key, empty by default.
   */
  default String getKey() {
    // Objects without a key return an empty string rather than null.
    return "";
  }

  /**
   * Retrieves the activity name of this object.
   *
   * @return String containing the activity name, empty by default.
   */
  default String getActivityName() {
    return "";
  }

  /**
   * Retrieves the appropriate milestone message for this object.
   *
   * @return String containing the milestone message.
   */
  String getMilestone();

  /**
   * Retrieves the type of this object.
   *
   * @return String containing the type, empty by default.
   */
  default String getType() {
    return "";
  }


  /**
   * Determines whether this object should be prepared.
   *
   * @return Boolean true if the object should be prepared, false otherwise.
   */
  default boolean shouldPrepareObject() {
    // Implementations override this to skip preparation; by default every object is prepared.
    return true;
  }

  /**
   * Milestone and prepare the object
   *
   */
  void prepareObject();

  /**
   * Prepare the object
   *
   */
  void prepare();
}
