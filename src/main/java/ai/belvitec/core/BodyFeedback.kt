package ai.belvitec.core

/**
 * An enum class to represent different types of feedback related to body motion.
 */
enum class BodyFeedback(val text: String) {
  STAND_FACING("Stand facing camera"),
  SIT_FACING("Sit facing camera"),
  SIT_FACING_CROSS_LEGGED("Sit facing camera, with crossed legs"),
  STAND_SIDE_ON("Stand side on"),
  /**
   * STAND_FACING_OR_SIDE and FLOOR_WITH_BACK_OFF_THE_GROUND have no same-named BodyPose constant,
   * so a pose name can't always be mapped to feedback.
   */
  STAND_FACING_OR_SIDE("Stand up"),
  FLOOR_FACING("Get on your front, facing camera"),
  FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND("Get on your front, side on"),
  FLOOR_WITH_BACK_OFF_THE_GROUND("Get on floor"),
  FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND("Get on your back, side on")
}
