"""Starts every stand-in host with one data file (default: stubs/example.json) until it is stopped.

Ports: Salt master 8001 (HTTPS), auth 8091, core 8092, certs 8093, AWS 8094; the AWS port can be set
through the environment (AWS_PORT).
"""
import json
import os
import sys
import tempfile
import threading

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import auth  # noqa: E402
import aws  # noqa: E402
import certs  # noqa: E402
import core  # noqa: E402
import salt  # noqa: E402


def main():
    path = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "example.json")
    with open(path) as f:
        data = json.load(f)
    work = tempfile.mkdtemp(prefix="sds-hosts-")
    salt.start(data, 8001, work)
    auth.start(data, 8091, work)
    core.start(data, 8092)
    certs.start(data, 8093, work)
    aws.start(data, int(os.environ.get("AWS_PORT", 8094)))
    print("stand-in hosts ready", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
