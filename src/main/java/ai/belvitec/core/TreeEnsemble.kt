package ai.belvitec.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Tree ensemble evaluator for the on-device classifiers.
//
// Reads the binary .treebin format (magic "QPT1", little-endian) and scores
// an input by summing the per-class leaf weight vectors reached in every tree.

/** Loaded .treebin model: class scores and argmax prediction. */
class TreeEnsemble private constructor(
    val labels: List<String>,
    private val nFeatures: Int,
    private val nClasses: Int,
    private val roots: IntArray,
    private val featureId: IntArray,
    private val threshold: FloatArray,
    private val left: IntArray,
    private val right: IntArray,
    private val leafWeights: FloatArray,
) {
    /** Ensemble result: class-score vector (size = number of classes). */
    fun scores(features: FloatArray): FloatArray {
        // A wrong feature count throws IllegalArgumentException rather than reading mismatched
        // indices.
        require(features.size == nFeatures) {
            "expected $nFeatures features, got ${features.size}"
        }
        // Scores are raw sums of leaf weights over all trees, not probabilities.
        val out = FloatArray(nClasses)
        for (root in roots) {
            var node = root
            // A negative featureId marks a leaf. A feature equal to the threshold goes left.
            while (featureId[node] >= 0) {
                node = if (features[featureId[node]] <= threshold[node]) {
                    left[node]
                } else {
                    right[node]
                }
            }
            // At a leaf, left holds the leaf index.
            val base = left[node] * nClasses
            for (c in 0 until nClasses) {
                out[c] += leafWeights[base + c]
            }
        }
        return out
    }

    /** Class index with the maximum score. */
    fun argmax(features: FloatArray): Int {
        val s = scores(features)
        var best = 0
        // Ties keep the lowest class index. With no classes the result is 0.
        for (c in 1 until nClasses) {
            if (s[c] > s[best]) best = c
        }
        return best
    }

    companion object {
        /** Parse a .treebin file from a byte array. */
        fun parse(bytes: ByteArray): TreeEnsemble {
            // Layout: magic, five int32 counts, labels, tree roots, nodes, then leaf weights.
            // Input that ends early throws BufferUnderflowException.
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4)
            buf.get(magic)
            require(String(magic, Charsets.US_ASCII) == "QPT1") { "not a .treebin (bad magic)" }

            val nFeatures = buf.int
            val nClasses = buf.int
            val nTrees = buf.int
            val nNodes = buf.int
            val nLeaves = buf.int

            val labels = ArrayList<String>(nClasses)
            for (i in 0 until nClasses) {
                // Each label is an int32 byte length followed by that many UTF-8 bytes.
                val len = buf.int
                val name = ByteArray(len)
                buf.get(name)
                labels.add(String(name, Charsets.UTF_8))
            }

            // Roots are node indices, one per tree.
            val roots = IntArray(nTrees) { buf.int }

            val featureId = IntArray(nNodes)
            val threshold = FloatArray(nNodes)
            val left = IntArray(nNodes)
            val right = IntArray(nNodes)
            // Nodes are interleaved as featureId, threshold, left, right, which is 16 bytes per
            // node.
            for (i in 0 until nNodes) {
                featureId[i] = buf.int
                threshold[i] = buf.float
                left[i] = buf.int
                right[i] = buf.int
            }

            val leafWeights = FloatArray(nLeaves * nClasses) { buf.float }

            return TreeEnsemble(
                labels, nFeatures, nClasses,
                roots, featureId, threshold, left, right, leafWeights
            )
        }
    }
}
