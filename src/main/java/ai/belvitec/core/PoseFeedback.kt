/*
 * Models instructions that guide the user into a pose, in three kinds: Body, Joint and Group.
 * isRequired holds the flag each kind is given, which Joint and Group take from progressAffected.
 * displayString turns each kind into one sentence. Body uses its feedback's own text, while Joint
 * and Group join a capitalized action, a target name and an optional direction.
 */
package ai.belvitec.core

/**
 * PoseFeedback provides action instructions to help guide the user into the pose you want them to be in.
 */
sealed class PoseFeedback (val isRequired: Boolean) {

        class Body internal constructor(
            val feedback: BodyFeedback,
            isRequired: Boolean
        ): PoseFeedback(isRequired) {
        }

        enum class ActionChange(val text: String) {
            MOVE("move"),
            LEAN("lean"),
            STRAIGHTEN("straighten"),
            RAISE("raise"),
            LOWER("lower"),
            PLACE("place"),
            BEND("bend")
        }

        enum class DirectionChange(val text: String) {
            UP("up"),
            DOWN("down"),
            LEFT("left"),
            RIGHT("right"),
            FORWARD("forward"),
            BACK("back"),
            APART("apart"),
            INTO_VIEW("into view"),
            INTO_BOX("into box"),
            ON_FLOOR("on floor")
        }

        class Joint internal constructor(
            val action: ActionChange,
            val joint: Landmarks.Body,
            val direction: DirectionChange?,
            progressAffected: Boolean
        ): PoseFeedback(progressAffected) {

        }

        class Group internal constructor(
            val action: ActionChange,
            val group: Landmarks.Group,
            val direction: DirectionChange?,
            progressAffected: Boolean
        ): PoseFeedback(progressAffected) {

        }

        val displayString: String
            get() {
                return when (this) {
                    is Body -> this.feedback.text
                    is Joint -> {
                        val jointName = this.joint.toHumanReadableString()
                        // The leading space sits inside the direction part, so a null direction
                        // adds nothing and leaves no trailing space. For example, BEND with no
                        // direction gives "Bend " plus the joint name, while RAISE with UP gives
                        // "Raise <joint> up".
                        val directionString = this.direction?.let {
                            " " + it.text
                        } ?: ""

                        "${this.action.text.capitalize()} ${jointName}${directionString}"
                    }
                    is Group -> {
                        // The group name is its toString lowercased, unlike Joint, which uses
                        // toHumanReadableString as is. For example, MOVE with INTO_BOX gives "Move
                        // <group> into box".
                        val directionString = this.direction?.let {
                            " " + it.text
                        } ?: ""

                        "${this.action.text.capitalize()} ${this.group.toString().lowercase()}${directionString}"
                    }
                }
            }
    }
