#!/usr/bin/python3
"""Writes the library's assets into assets/ beside this script. Run it with Debian's python3
(python3-onnx); the build does not run it.

- holistic_tracking_gpu.binarypb: the plainest CalculatorGraphConfig that names the streams
  BelviTecMP uses (input_stream is field 10, output_stream field 15, both strings).
- body_pose_clf.onnx, hand_fingers_clf.treebin, thumbs_clf.treebin: decision trees whose
  thresholds come from the geometry that the classifiers' features measure.

A tree is (feature, threshold, left, right), going left when the feature is <= threshold, or a
leaf: a list of class weights.
"""
import os
import struct

import onnx
from onnx import TensorProto, helper

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "assets")


def proto_string(field, text):
    data = text.encode()
    return bytes([field << 3 | 2, len(data)]) + data


def graph_config():
    inputs = ["input_video", "rotation_degrees"]
    outputs = ["output_video", "pose_landmarks"]
    return b"".join([proto_string(10, s) for s in inputs] + [proto_string(15, s) for s in outputs])


def flatten(tree, nodes, leaves):
    """Appends the tree's nodes depth first: (feature, threshold, left, right), or (-1, leaf)."""
    index = len(nodes)
    nodes.append(None)
    if isinstance(tree, list):
        nodes[index] = (-1, 0.0, len(leaves), -1)
        leaves.append(tree)
    else:
        feature, threshold, left, right = tree
        nodes[index] = (feature, threshold, flatten(left, nodes, leaves), flatten(right, nodes, leaves))
    return index


def one_hot(n, i):
    return [1.0 if c == i else 0.0 for c in range(n)]


# BodyPoseClassifier: 20 landmark pairs, each an x then a y difference of min-max scaled
# coordinates (y grows downward). Pair 8 is left shoulder - left wrist, 12 left shoulder - left
# ankle, 16 left elbow - right elbow.
POSES = ["vertical_front", "vertical_side", "horizontal_front", "horizontal_side_back_up",
         "horizontal_side_back_down"]
SHOULDER_WRIST_DY, SHOULDER_ANKLE_DX, SHOULDER_ANKLE_DY, ELBOWS_DX = 17, 24, 25, 32


def body_pose_tree():
    leaf = lambda name: one_hot(len(POSES), POSES.index(name))
    # On the floor side-on, the wrists are well below the shoulders only with the back up.
    side_on_floor = (SHOULDER_WRIST_DY, -0.5, leaf("horizontal_side_back_up"), leaf("horizontal_side_back_down"))
    # Upright, the elbows lie far apart across the body's width only when facing the camera.
    upright = (ELBOWS_DX, -0.45, leaf("vertical_front"),
               (ELBOWS_DX, 0.45, leaf("vertical_side"), leaf("vertical_front")))
    # Head to feet along x means lying along the floor; shoulders below the ankles in the picture
    # means on the floor, head toward the camera.
    return (SHOULDER_ANKLE_DY, 0.0,
            (SHOULDER_ANKLE_DX, -0.5, side_on_floor,
             (SHOULDER_ANKLE_DX, 0.5, upright, side_on_floor)),
            leaf("horizontal_front"))


def body_pose_onnx():
    nodes, leaves = [], []
    flatten(body_pose_tree(), nodes, leaves)
    leaf_nodes = [i for i, n in enumerate(nodes) if n[0] < 0]
    tree = helper.make_node(
        "TreeEnsembleClassifier", ["features"], ["label", "probabilities"], domain="ai.onnx.ml",
        nodes_treeids=[0] * len(nodes), nodes_nodeids=list(range(len(nodes))),
        nodes_featureids=[max(n[0], 0) for n in nodes], nodes_values=[n[1] for n in nodes],
        nodes_modes=["LEAF" if n[0] < 0 else "BRANCH_LEQ" for n in nodes],
        nodes_truenodeids=[0 if n[0] < 0 else n[2] for n in nodes],
        nodes_falsenodeids=[0 if n[0] < 0 else n[3] for n in nodes],
        class_treeids=[0] * len(leaf_nodes), class_nodeids=leaf_nodes,
        class_ids=[leaves[nodes[i][2]].index(1.0) for i in leaf_nodes], class_weights=[1.0] * len(leaf_nodes),
        classlabels_strings=POSES, post_transform="NONE")
    zipmap = helper.make_node("ZipMap", ["probabilities"], ["output_probability"], domain="ai.onnx.ml",
                              classlabels_strings=POSES)
    seq_map = onnx.TypeProto()
    seq_map.sequence_type.elem_type.map_type.key_type = TensorProto.STRING
    seq_map.sequence_type.elem_type.map_type.value_type.tensor_type.elem_type = TensorProto.FLOAT
    graph = helper.make_graph(
        [tree, zipmap], "body_pose_clf",
        [helper.make_tensor_value_info("features", TensorProto.FLOAT, [1, 40])],
        [helper.make_tensor_value_info("label", TensorProto.STRING, [1]),
         helper.make_value_info("output_probability", seq_map)])
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13), helper.make_opsetid("ai.onnx.ml", 1)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    return model.SerializeToString()


def treebin(labels, n_features, trees):
    """TreeEnsemble.parse's layout, little-endian."""
    nodes, leaves, roots = [], [], []
    for tree in trees:
        roots.append(flatten(tree, nodes, leaves))
    out = b"QPT1" + struct.pack("<5i", n_features, len(labels), len(trees), len(nodes), len(leaves))
    for label in labels:
        out += struct.pack("<i", len(label.encode())) + label.encode()
    out += struct.pack("<%di" % len(roots), *roots)
    for feature, threshold, left, right in nodes:
        out += struct.pack("<ifii", feature, threshold, left, right)
    for weights in leaves:
        out += struct.pack("<%df" % len(weights), *weights)
    return out


# Hand classifiers: the first 15 features are joint angles in degrees, a straight joint 180. The
# PIP joints of index to pinky are 5 to 8, the thumb's IP joint 14.
STRAIGHT = 150.0


def fingers_treebin():
    # One tree a finger; a raised finger adds 2c to class c, and every tree adds -c^2/5, so the
    # scores sum to 2cn - c^2, which is highest at c = n, the number of raised fingers.
    counts = range(6)
    trees = [(angle, STRAIGHT, [-c * c / 5 for c in counts], [2 * c - c * c / 5 for c in counts])
             for angle in (5, 6, 7, 8, 14)]
    return treebin([str(c) for c in counts], 26, trees)


def thumbs_treebin():
    # After the angles come the dx, dy offsets of 11 pairs; pair 4 is thumb tip - wrist, so 24 is
    # its dy. A thumbs-up or -down is a fist (index bent) with the thumb straight, its tip at the
    # top of the hand or at the bottom.
    labels = ["thumbs_up", "thumbs_down", "other"]
    up, down, other = (one_hot(3, i) for i in range(3))
    index_pip, thumb_ip, thumb_tip_wrist_dy = 5, 14, 24
    tree = (index_pip, STRAIGHT,
            (thumb_ip, STRAIGHT, other,
             (thumb_tip_wrist_dy, -0.5, up, (thumb_tip_wrist_dy, 0.5, other, down))),
            other)
    return treebin(labels, 37, [tree])


if __name__ == "__main__":
    for name, data in [("holistic_tracking_gpu.binarypb", graph_config()),
                       ("body_pose_clf.onnx", body_pose_onnx()),
                       ("hand_fingers_clf.treebin", fingers_treebin()),
                       ("thumbs_clf.treebin", thumbs_treebin())]:
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)
