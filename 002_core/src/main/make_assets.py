#!/usr/bin/python3
"""Writes the library's assets into assets/ beside this script. Run it with Debian's python3 (python3-onnx).

holistic_tracking_gpu.binarypb: the plainest CalculatorGraphConfig that names the streams BelviTecMP
uses (input_stream is field 10, output_stream field 15, both strings).
"""
import os

HERE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "assets")


def proto_string(field, text):
    data = text.encode()
    return bytes([field << 3 | 2, len(data)]) + data


def graph_config():
    inputs = ["input_video", "rotation_degrees"]
    outputs = ["output_video", "pose_landmarks"]
    return b"".join([proto_string(10, s) for s in inputs] + [proto_string(15, s) for s in outputs])


if __name__ == "__main__":
    with open(os.path.join(HERE, "holistic_tracking_gpu.binarypb"), "wb") as f:
        f.write(graph_config())
