/*
 * Describes each supported exercise as one closed set of variants, some carrying a Side, and maps
 * every variant to a string id, a display title, a measuring function over Landmarks and a list of
 * pose checks. All four are computed getters that switch on the variant, so nothing is cached and
 * each access rebuilds its result. Equality and hashing go through id alone, so two side-carrying
 * variants are equal only when their ids match. Each check takes a Float measure alongside the
 * landmarks, so a caller can compute measureFunction first and feed its value to every entry of
 * checksFunction.
 */
package ai.belvitec.core

/**
 * Plain variants are singleton objects and need no side. Lunges, HipAbductionStanding, SideLunges
 * and BicepCurlsSingleArm are data classes whose side goes into their id, title and, for some,
 * their measure.
 */
sealed class FitnessFeature {
    object Squats : FitnessFeature()
    object PushUps : FitnessFeature()
    object JumpingJacks : FitnessFeature()
    object SumoSquats : FitnessFeature()
    /**
     * Each Side value yields its own id, so a left and a right Lunges are different features for
     * equality and as map keys.
     */
    data class Lunges(val side: Side) : FitnessFeature()
    object SitUps : FitnessFeature()
    object CobraWings : FitnessFeature()
    object Plank : FitnessFeature()
    object PlankStraightArm : FitnessFeature()
    object LegRaises : FitnessFeature()
    object GluteBridge : FitnessFeature()
    object OverheadDumbbellPress : FitnessFeature()
    object VUps : FitnessFeature()
    object LateralRaises : FitnessFeature()
    object FrontRaises : FitnessFeature()
    data class HipAbductionStanding(val side: Side) : FitnessFeature()
    data class SideLunges(val side: Side) : FitnessFeature()
    object BicepCurls : FitnessFeature()
    data class BicepCurlsSingleArm(val side: Side) : FitnessFeature()
    object OverarmReachBilateral : FitnessFeature()
    object KneeRaisesBilateral : FitnessFeature()

    /**
     * hashCode uses the same id that equals compares, which keeps the equals/hashCode contract for
     * sets and maps. The data classes would otherwise generate their own versions from side.
     */
    override fun hashCode(): Int = id.hashCode()
    /**
     * Any FitnessFeature with the same id counts as equal, regardless of its class. If Side's
     * toString gives LEFT, Lunges(LEFT) has the id leftLegLunges and equals only another left
     * Lunges. Every branch of id yields a different string, so no two variants collide.
     */
    override fun equals(other: Any?): Boolean = (other is FitnessFeature && this.id == other.id)

    /**
     * The id is recomputed on every access, including inside every equals and hashCode call. For
     * side variants it lowercases side.toString() and puts it in front of a fixed suffix.
     */
    val id: String
        get() {
            // A when expression over a sealed class must be exhaustive, so adding a new variant
            // fails to compile until it gets a branch here. The same holds for the other getters
            // below.
            return when (this) {
                is Squats -> "squats"
                is PushUps -> "pushups"
                is JumpingJacks -> "jumpingJacks"
                is SumoSquats -> "sumoSquats"
                is Lunges -> "${side.toString().lowercase()}LegLunges"
                is SitUps -> "sitUps"
                is CobraWings -> "cobraWings"
                is Plank -> "plank"
                is PlankStraightArm -> "plankStraightArm"
                is LegRaises -> "legRaises"
                is GluteBridge -> "gluteBridge"
                is OverheadDumbbellPress -> "overheadDumbbellPress"
                is VUps -> "vUps"
                is LateralRaises -> "lateralRaises"
                is FrontRaises -> "frontRaises"
                is HipAbductionStanding -> "${side.toString().lowercase()}HipAbductionStanding"
                is SideLunges -> "${side.toString().lowercase()}SideLunges"
                is BicepCurls -> "bicepCurls"
                is BicepCurlsSingleArm -> "${side.toString().lowercase()}BicepCurls"
                is OverarmReachBilateral -> "overarmReachBilateral"
                is KneeRaisesBilateral -> "kneeRaisesBilateral"
            }
        }

    /**
     * Side-carrying titles embed the side text in two ways. Lunges and SideLunges insert side's
     * toString unchanged, while HipAbductionStanding and BicepCurlsSingleArm lowercase it first.
     * For a side printing LEFT, the results are LEFT Leg Lunges and left Bicep Curls.
     */
    val displayTitle: String
        get() {
            // Titles are fixed literals apart from the side text, and some differ from the id
            // wording. Plank becomes Plank Timer, and the Bilateral variants put Bilateral first.
            return when (this) {
                is Squats -> "Squats"
                is PushUps -> "Push Ups"
                is JumpingJacks -> "Jumping Jacks"
                is SumoSquats -> "Sumo Squats"
                is Lunges -> "$side Leg Lunges"
                is SitUps -> "Sit Ups"
                is CobraWings -> "Cobra Wings"
                is Plank -> "Plank Timer"
                is PlankStraightArm -> "Straight Arm plank"
                is LegRaises -> "Leg Raises"
                is GluteBridge -> "Glute Bridge"
                is OverheadDumbbellPress -> "Overhead Dumbbell Press"
                is VUps -> "V-Ups"
                is LateralRaises -> "Lateral Raises"
                is FrontRaises -> "Front Raises"
                is HipAbductionStanding -> "${side.toString().lowercase()} Hip Abduction Standing"
                is SideLunges -> "$side Side Lunges"
                is BicepCurls -> "Bicep Curls"
                is BicepCurlsSingleArm -> "${side.toString().lowercase()} Bicep Curls"
                is OverarmReachBilateral -> "Bilateral Overarm Reach"
                is KneeRaisesBilateral -> "Bilateral Knee Raises"
            }
        }

    /**
     * The result is a function reference or lambda that maps one set of Landmarks to a single
     * Float. Squats and SumoSquats share squatMeasure, so both are measured the same way and
     * differ only in their checks.
     */
    val measureFunction: (landmarks: Landmarks) -> Float
        get() {
            // Plank and PlankStraightArm both wrap plankMeasure, passing false and true
            // respectively. BicepCurls wraps bicepCurlsMeasure with both sides, while
            // BicepCurlsSingleArm passes a one-element list holding only its own side.
            return when (this) {
                is Squats -> Measures::squatMeasure
                is SumoSquats -> Measures::squatMeasure
                is PushUps -> Measures::pushUpMeasure
                is JumpingJacks -> Measures::jumpingJacksMeasure
                is Lunges -> {
                    // Only Side.LEFT picks the left-leg measure, and any other Side value falls
                    // through to the right-leg one.
                    if (side == Side.LEFT) {
                        Measures::leftLegLungesMeasure
                    } else {
                        Measures::rightLegLungesMeasure
                    }
                }
                is SitUps -> Measures::sitUpsMeasure
                is CobraWings -> Measures::cobraWingsMeasure
                is Plank -> {
                    { landmarks -> Measures.plankMeasure(landmarks, false) }
                }
                is PlankStraightArm -> {
                    { landmarks -> Measures.plankMeasure(landmarks, true) }
                }
                is LegRaises -> Measures::legRaisesMeasure
                is GluteBridge -> Measures::gluteBridgeMeasure
                is OverheadDumbbellPress -> Measures::overheadDumbbellPressMeasure
                is VUps -> Measures::vUpsMeasure
                is LateralRaises -> Measures::lateralRaiseMeasure
                is FrontRaises -> Measures::frontRaiseMeasure
                is HipAbductionStanding -> Measures::hipAbductionStandingMeasure
                is SideLunges -> {
                    // This uses the same rule as Lunges: LEFT selects sideLungesLeftMeasure, and
                    // every other side selects sideLungesRightMeasure. HipAbductionStanding, by
                    // contrast, uses one measure whatever its side.
                    if (side == Side.LEFT) {
                        Measures::sideLungesLeftMeasure
                    } else {
                        Measures::sideLungesRightMeasure
                    }
                }
                is BicepCurls -> {
                    { landmarks -> Measures.bicepCurlsMeasure(landmarks, listOf(Side.LEFT, Side.RIGHT)) }
                }
                is BicepCurlsSingleArm -> {
                    { landmarks -> Measures.bicepCurlsMeasure(landmarks, listOf(side)) }
                }
                is OverarmReachBilateral -> Measures::overarmReachBilateralMeasure
                is KneeRaisesBilateral -> Measures::kneeRaisesBilateralMeasure
            }
        }

    /**
     * Each check returns a PoseFeedback, or null when it has nothing to report. In every list the
     * first entry is a visibility check and the second is bodyPositionCheck. The position check
     * receives the accepted BodyPose values together with the BodyFeedback associated with them.
     * For example, PushUps accepts FLOOR_FACING or FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND.
     * Exercise-specific checks, where present, come after these two.
     */
    val checksFunction: List<(measure: Float, landmarks: Landmarks) -> PoseFeedback?>
        get() {
            // The Checks factories run again on every access, so the list is rebuilt each time.
            // LateralRaises, FrontRaises, BicepCurls and BicepCurlsSingleArm use
            // isUpperFullyVisible, and every other variant uses isBodyFullyVisible. SumoSquats
            // runs sumoSquatCheck before squatsBackCheck. BicepCurlsSingleArm gets the same
            // bicepCurlsCheck as BicepCurls, with no side passed in. Several variants carry only
            // the two common checks, among them PushUps, JumpingJacks, SitUps, SideLunges and
            // HipAbductionStanding.
            return when (this) {
                is Squats -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING, BodyPose.STAND_SIDE_ON),
                        BodyFeedback.STAND_FACING_OR_SIDE
                    ),
                    Checks.squatsBackCheck()
                )
                is SumoSquats -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    ),
                    Checks.sumoSquatCheck(),
                    Checks.squatsBackCheck()
                )
                is PushUps -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_FACING, BodyPose.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND),
                        BodyFeedback.FLOOR_WITH_BACK_OFF_THE_GROUND
                    )
                )
                is JumpingJacks -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    )
                )
                is Lunges -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING, BodyPose.STAND_SIDE_ON),
                        BodyFeedback.STAND_FACING_OR_SIDE
                    ),
                    Checks.lungesCheck()
                )
                is SitUps -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND
                    )
                )
                is CobraWings -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND
                    )
                )
                is Plank -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND
                    ),
                    Checks.plankCheck(false)
                )
                is PlankStraightArm -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_OFF_THE_GROUND
                    ),
                    Checks.plankCheck(true)
                )
                is LegRaises -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND
                    ),
                    Checks.legRaisesCheck()
                )
                is GluteBridge -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND
                    ),
                    Checks.gluteBridgeCheck()
                )
                is OverheadDumbbellPress -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    )
                )
                is VUps -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND),
                        BodyFeedback.FLOOR_SIDE_ON_WITH_BACK_ON_THE_GROUND
                    ),
                    Checks.vUpsCheck()
                )
                is LateralRaises -> listOf(
                    Checks.isUpperFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    ),
                    Checks.lateralRaiseCheck()
                )
                is FrontRaises -> listOf(
                    Checks.isUpperFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    ),
                    Checks.frontRaiseCheck()
                )
                is HipAbductionStanding -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    )
                )
                is SideLunges -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    )
                )
                is BicepCurls -> listOf(
                    Checks.isUpperFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    ),
                    Checks.bicepCurlsCheck()
                )
                is BicepCurlsSingleArm -> listOf(
                    Checks.isUpperFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    ),
                    Checks.bicepCurlsCheck()
                )
                is OverarmReachBilateral -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    )
                )
                is KneeRaisesBilateral -> listOf(
                    Checks.isBodyFullyVisible(),
                    Checks.bodyPositionCheck(
                        listOf(BodyPose.STAND_FACING),
                        BodyFeedback.STAND_FACING
                    )
                )
            }
        }
}
