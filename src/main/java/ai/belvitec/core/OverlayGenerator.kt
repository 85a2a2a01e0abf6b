package ai.belvitec.core

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.Size
import android.view.SurfaceView

/**
 * The OverlayGenerator is an internal helper class used by the QuckPose SDK
 * to generate the overlay elements on the Surface View.
 */
class OverlayGenerator(private val context: Context) {

    /**
     * Primary function used by the SDK to generate the Overlay image
     * to be shown to the user.
     *
     * It renders the various user features in the canvas and does so scaled into the video image size
     * regardless of the display canvas size dimensions.
     */

    /*
     Render user features into the output overlay image in for the given pose landmarks in 2D vector graphics
     */
    fun drawOverlay(
        canvas: Canvas,
        isFrontCamera: Boolean,
        outputOverlaySize: Size,
        features: Array<Feature>,
        landmarks: Landmarks,
        outputReadings: MutableMap<Feature, FeatureResult>,
        feedback: MutableMap<Feature, PoseFeedback>
    ) {
        // Clearing with PorterDuff CLEAR wipes the previous frame's pixels. Drawing TRANSPARENT in
        // the default SRC_OVER mode would leave them in place.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        if (isFrontCamera) {
            // This mirrors every later draw around the canvas centre. It is not undone in this
            // method, so the flip stays on the canvas after the call. Text is flipped back locally
            // in drawAngleText.
            canvas.scale(-1.0f, 1.0f, canvas.width / 2f, canvas.height / 2f)
        }

        for (feature in features) {
            // Compute the (potential) aliased feature - this is only relevant for Range of Motion as it
            // may be aliased to either the measure of body angle or measure of face angle
            val featureAlias: Feature = if (feature is Feature.RangeOfMotion) {
                // If aliasFeature returns null, the RangeOfMotion is kept as is and reaches the
                // empty RangeOfMotion branch, so nothing is drawn for it.
                feature.inner.aliasFeature(feature.style) ?: feature
            } else {
                feature
            }

            when (featureAlias) {
                is Feature.Inside -> {
                    drawInside(canvas, outputOverlaySize, featureAlias, landmarks, outputReadings, feedback)
                }
                is Feature.Overlay -> {
                    drawOverlay(canvas, outputOverlaySize, featureAlias, Landmarks.Group.toJoints(featureAlias.group), landmarks)
                }
                is Feature.MeasureAngleBody -> {
                    // An aliased RangeOfMotion's reading goes under the feature that the app asked for.
                    drawMeasureAngleBody(canvas, isFrontCamera, outputOverlaySize, featureAlias, outputReadings, landmarks, feature)
                }
                is Feature.ShowPoints -> {
                    drawShowPoints(canvas, outputOverlaySize, landmarks)
                }
                is Feature.Fitness -> {
                    val fitness = featureAlias
                    // Use the entire body bones for fitness exercise overlay
                    val limb = Landmarks.Group.WholeBody()
                    val joints = Landmarks.Group.toJoints(limb)

                    // Evaluate the exercise measure and any checks associated
                    val measure = fitness.feature.measureFunction(landmarks)
                    // Check functions return null when they pass, so feedbackCheck holds only
                    // failures.
                    val feedbackCheck = fitness.feature.checksFunction.mapNotNull { fn ->
                        fn(measure, landmarks)
                    }

                    // If the feedback only contains non-required failed feedback then we output the Overlay and fitness result
                    var passedCheck = true
                    if (feedbackCheck.isNotEmpty()) {
                        // Only the first failure is stored as this feature's feedback.
                        feedback[feature] = feedbackCheck.first()
                        // Any required failure suppresses both the overlay and the reading for
                        // this frame. Non-required failures still allow drawing.
                        passedCheck = feedbackCheck.none { feedback ->
                            feedback.isRequired
                        }
                    }
                    if (passedCheck) {
                        drawOverlay(canvas, outputOverlaySize, feature, joints, landmarks)
                        outputReadings[feature] = FeatureResult(measure, fitness.feature.id)
                    }
                }
                is Feature.MeasureAngleFace -> {
                }
                is Feature.RangeOfMotion -> {
                }
            }
        }
    }

    /**
     * Render the Box feature into the output canvas image size
     */
    private fun drawInside(canvas: Canvas, outputOverlaySize: Size, feature: Feature.Inside, landmarks: Landmarks, outputReadings: MutableMap<Feature, FeatureResult>, feedback: MutableMap<Feature, PoseFeedback>) {
        // Draw a box based on keypoints
        val insets = feature.edgeInsets
        // Calculate the edges required to determine if the user is in bounds
        val limb = feature.limb
        val joints = Landmarks.Group.toJoints(limb).flatten().map { bodyKp -> landmarks.landmarkForBody(bodyKp) }
        // An inset of 0 disables that edge. Coordinates are normalised 0..1 with y growing
        // downward, and a joint lying exactly on an edge counts as offending.
        val offending = joints.filter {
            (insets.left > 0.0f && insets.left >= it.x ||
                    insets.right > 0.0f && it.x >= 1 - insets.right ||
                    insets.bottom > 0.0f && 1 - insets.bottom <= it.y ||
                    insets.top > 0.0f && it.y <= insets.top)
        }
        if (offending.isNotEmpty()) {
            feedback[feature] = PoseFeedback.Group(PoseFeedback.ActionChange.MOVE, limb, PoseFeedback.DirectionChange.INTO_BOX, true)
        }

        // This is the fraction of joints inside the box. For example, 3 offending out of 10 gives
        // 0.7 and the text "70".
        val progression = (1f - (offending.size.toFloat() / joints.size.toFloat()))
        // "%.0f" rounds, so 0.666 is shown as "67". The default locale is used.
        outputReadings[feature] = FeatureResult(progression, String.format("%.0f", progression * 100))
        val paint = Paint()
        paint.color = feature.style.getColor(progression).toArgb()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 8.0f * feature.style.relativeLineWidth
        // A non-positive relativeLineWidth skips the box drawing, but the feedback and reading
        // above are still written.
        if (paint.strokeWidth > 0) {
            // Insets are converted to pixels. For example, width 1000 with left and right 0.1
            // gives x from 100 to 900.
            val rect = RectF(
                insets.left * outputOverlaySize.width,
                insets.top * outputOverlaySize.height,
                (1 - insets.right) * outputOverlaySize.width,
                (1 - insets.bottom) * outputOverlaySize.height
            )
            canvas.drawRoundRect(rect, feature.style.cornerRadius, feature.style.cornerRadius, paint)
        }
    }

    /**
     * Render the Overlay feature into the output canvas image size
     */
    private fun drawOverlay(canvas: Canvas, outputOverlaySize: Size, feature: Feature, bones: List<List<Landmarks.Body>>, landmarks: Landmarks) {
        val paint = Paint()
        paint.color = feature.style.color.toArgb()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 8.0f * feature.style.relativeLineWidth
        if (paint.strokeWidth > 0) {
            bones.forEach { bone ->
                for (i in 0 until bone.size - 1) {
                    val start = landmarks.landmarkForBody(bone[i])
                    val end = landmarks.landmarkForBody(bone[i + 1])
                    canvas.drawLine(
                        start.x * outputOverlaySize.width, start.y * outputOverlaySize.height,
                        end.x * outputOverlaySize.width, end.y * outputOverlaySize.height, paint
                    )
                }
            }
        }

        paint.strokeWidth = 1.0f
    }

    /**
     * Text size in pixels for the angle label.
     */
    private val FONT_SIZE = 80f

    /**
     * Render the Measure Body feature into the output canvas image size
     */
    private fun drawMeasureAngleBody(canvas: Canvas, isFrontCamera: Boolean, outputOverlaySize: Size, feature: Feature.MeasureAngleBody, outputReadings: MutableMap<Feature, FeatureResult>, landmarks: Landmarks, readingKey: Feature) {
        val arc = arcForBodyFeature(
            isFrontCamera,
            landmarks,
            feature.origin,
            feature.p1,
            feature.p2,
            feature.clockwiseDirection,
            feature.style,
            outputOverlaySize
        )

        // The colour follows the displayed angle, so the lines, text and arc all share it.
        val color = feature.style.getColor(arc.displayAngle)

        if (!arc.onlyArc) {
            // Draw the lines for the joints

            val paint = Paint()
            paint.color = color.toArgb()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 8.0f * feature.style.relativeLineWidth
            if (paint.strokeWidth > 0) {
                canvas.drawLine(arc.p1.x, arc.p1.y, arc.origin.x, arc.origin.y, paint)
                canvas.drawLine(arc.p2.x, arc.p2.y, arc.origin.x, arc.origin.y, paint)
            }
            paint.strokeWidth = 1.0f * feature.style.relativeLineWidth
        }

        // The reading is written even when the line width disables drawing.
        outputReadings[readingKey] = FeatureResult(arc.displayAngle, arc.valueDisplayText)

        drawAngleText(canvas, arc, color)

        // Draw the arc
        drawAngleArc(canvas, arc, color, feature.style.relativeLineWidth)
    }

    /**
     * Render the text showing the angle at the arc in BODY and FACE features
     */
    private fun drawAngleText(canvas: Canvas, arc: MeasuringArc, color: Color) {
        val typeface = Typeface.create(
            Typeface.DEFAULT,
            Typeface.NORMAL
        )
        val textPaint = Paint().apply {
            this.typeface = typeface
            this.color = color.toArgb()
            this.textSize = FONT_SIZE
            this.textAlign = Paint.Align.CENTER
        }
        val bounds = Rect()
        textPaint.getTextBounds(
            arc.valueDisplayText,
            0,
            arc.valueDisplayText.length,
            bounds
        )
        // Padding is 10% of the text width. For example, a label 200 px wide gives 20 px.
        val padding = bounds.width() / 10.0

        // Calculate the position of the label
        val position = arc.labelPointFor(RectF(bounds), padding)

        if (arc.isFrontCamera) {
            canvas.save()
            // Flip the text a second time, about its own anchor, so it reads normally on the
            // mirrored canvas. save/restore limit this extra flip to the label.
            canvas.scale(-1.0f, 1.0f, position.x, position.y)
            canvas.drawText(
                arc.valueDisplayText,
                position.x,
                position.y,
                textPaint
            )
            canvas.restore()
        } else {
            canvas.drawText(
                arc.valueDisplayText,
                position.x,
                position.y,
                textPaint
            )
        }
    }

    /**
     * Render the arc from the provided measure text (BODY and FACE features)
     */
    private fun drawAngleArc(
        canvas: Canvas,
        arc: MeasuringArc,
        color: Color,
        relativeLineWidth: Float
    ) {
        // This is the square bounding box of the arc's circle, with side 2 × arcRadius around the
        // origin.
        val rect = RectF(
            arc.origin.x - arc.arcRadius,
            arc.origin.y - arc.arcRadius,
            arc.origin.x + arc.arcRadius,
            arc.origin.y + arc.arcRadius
        )
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 8.0f * relativeLineWidth
        paint.color = color.toArgb()
        if (paint.strokeWidth > 0) {
            // useCenter = true draws a wedge that includes radii to the origin, not just the
            // curve.
            canvas.drawArc(rect, arc.startAngle, arc.delta, true, paint)
        }
        paint.strokeWidth = 1.0f * relativeLineWidth
    }

    /**
     * Render Show Points Feature into the output canvas image size
     */
    private fun drawShowPoints(
        canvas: Canvas,
        outputOverlaySize: Size,
        landmarks: Landmarks
    ) {
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE

        landmarks.allLandmarksForBody().forEach {
            canvas.drawCircle(
                it.x * outputOverlaySize.width,
                it.y * outputOverlaySize.height,
                10f,
                paint
            )
        }
    }

    /**
     * Calculate the measuring angle arc information from a provided feature (e.g. range of motion, measure angle feature)
     */
    private fun arcForBodyFeature(
        isFrontCamera: Boolean,
        landmarks: Landmarks,
        origin: Landmarks.Body,
        p1: Landmarks.Body,
        p2: Landmarks.Body?,
        clockwiseDirection: Boolean,
        style: Style,
        videoImageSize: Size
    ): MeasuringArc {
        // Create measuring angle arc if p1, origin and p2 are provided
        val originCGPoint: PointF = landmarks.landmarkForBody(origin).cgPoint(videoImageSize)
        val p1Point: PointF = landmarks.landmarkForBody(p1).cgPoint(videoImageSize)
        // p2 must not be null. A null p2 throws NullPointerException here.
        val p2Point: PointF = landmarks.landmarkForBody(p2!!).cgPoint(videoImageSize)

        // When clockwiseDirection is false, the points are swapped so MeasuringArc always receives
        // them in clockwise order.
        val clockWiseP1 = if (clockwiseDirection) p1Point else p2Point
        val clockWiseP2 = if (clockwiseDirection) p2Point else p1Point

        // For example, a relativeArcSize of 1 gives an inset of 0.6.
        val inset = .6f * style.relativeArcSize

        return MeasuringArc(
            origin = originCGPoint,
            p1 = clockWiseP1,
            p2 = clockWiseP2,
            isFrontCamera = isFrontCamera,
            angleRatio = inset
        )
    }

    /**
     * The Paint and Rect objects are allocated on every draw call.
     */
    @SuppressLint("DrawAllocation")
    fun drawWatermark(canvas: Canvas, outputOverlay: SurfaceView) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val style = TextPaint().apply {
            typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
            textSize = 96f
            color = Color.WHITE
            // 204 of 255 gives roughly 80% opacity.
            alpha = 204
            isAntiAlias = true
        }

        val staticErrorString = "ERROR"
        val restErrorString = "BelviTec.ai"
        val invalidKeyString = "SDK Key Invalid"

        val staticTextBounds = Rect()
        val restTextBounds = Rect()
        val invalidKeyStringBounds = Rect()
        style.getTextBounds(staticErrorString, 0, staticErrorString.length, staticTextBounds)
        style.getTextBounds(restErrorString, 0, restErrorString.length, restTextBounds)
        style.getTextBounds(invalidKeyString, 0, invalidKeyString.length, invalidKeyStringBounds)

        // Centring uses the SurfaceView's size, not the canvas size.
        val xPos = outputOverlay.width / 2f
        val yPos = outputOverlay.height / 2f

        // drawText positions by baseline with left alignment, so subtracting half the width
        // centres each line. Each following line is pushed down by the heights of the lines above
        // it.
        canvas.drawText(staticErrorString, xPos - staticTextBounds.width() / 2f, yPos - staticTextBounds.height() / 2f, style)
        canvas.drawText(restErrorString, xPos - restTextBounds.width() / 2f, yPos + staticTextBounds.height() + restTextBounds.height() / 2f, style)
        canvas.drawText(invalidKeyString, xPos - invalidKeyStringBounds.width() / 2f, yPos + staticTextBounds.height() + restTextBounds.height() + invalidKeyStringBounds.height() / 2f, style)
    }
}
