/*
 * Smooths successive probability vectors by keeping recent ones in a ring buffer and returning,
 * for each index, a weighted average whose weights shrink geometrically by (1 - alpha).
 */
package ai.belvitec.core

class BelviTecClassifierSmoother(private val alpha: Double = 0.9, windowSize: Int = 10 ) {
    private val ringBuffer: FixedSizeRingBuffer<List<Double>> = FixedSizeRingBuffer(windowSize)

    fun smooth(probs: List<Double>): List<Double> {
        ringBuffer.enqueue(probs)
        val smoothedProbs = mutableListOf<Double>()
        for (i in probs.indices) {
            var topSum = 0.0
            var bottomSum = 0.0
            var k = 1.0
            for (data in ringBuffer.read().asReversed()) {
                topSum += k * data[i]
                bottomSum += k
                // With alpha 0.9 the weights run 1, 0.1, 0.01, so the first entry of the reversed
                // buffer dominates the result.
                k *= (1 - alpha)
            }
            smoothedProbs.add(topSum / bottomSum)
        }
        return smoothedProbs
    }
}
