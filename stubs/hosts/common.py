"""Shared by the stand-in hosts: a small HTTP handler, the server start and openssl calls."""
import json
import subprocess
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Handler(BaseHTTPRequestHandler):
    """Reads the request, hands it to answer(method, path, query) and writes what that returns."""
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if size == 0:
                    return b"".join(chunks)
                chunks.append(chunk)
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        return json.loads(self.body() or b"null")

    def reply(self, status, payload=None, content_type="application/json"):
        if isinstance(payload, str):
            payload = payload.encode()
        elif payload is not None and not isinstance(payload, bytes):
            payload = json.dumps(payload).encode()
        payload = payload or b""
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def dispatch(self, method):
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        try:
            self.answer(method, url.path, query)
        except Exception as error:  # an unexpected request answers 500 with its cause
            self.reply(500, {"error": repr(error)})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")


def serve(handler, port, ssl_context=None):
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    if ssl_context:
        server.socket = ssl_context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


def openssl(*args, stdin=None):
    """Runs the openssl command; a failure raises CalledProcessError."""
    return subprocess.run(["openssl", *args], input=stdin, capture_output=True, check=True).stdout


def find(items, **match):
    return [item for item in items if all(str(item.get(k)).lower() == str(v).lower() for k, v in match.items())]


def text(value):
    """A secret or parameter of the data: text as it is, an object as its JSON."""
    return value if isinstance(value, str) else json.dumps(value)
