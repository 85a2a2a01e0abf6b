package ai.belvitec.core

/** An enum class to represent different poses of body. **/
enum class BodyPose {
  STAND_FACING,
  /**
   * BodyPoseClassifier never returns SIT_FACING or SIT_FACING_CROSS_LEGGED.
   */
  SIT_FACING,
  SIT_FACING_CROSS_LEGGED,
  STAND_SIDE_ON,
  FLOOR_FACING,
  FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND,
  FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND,
}
