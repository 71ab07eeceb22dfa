"""Stand-in for the certs service: a root CA for each network of the data, made at start.
GET /ca/{networkId} answers the root as {"content": PEM} (404 for another network); POST
/intermediate {"networkId", "csr"} signs the CSR as an intermediate CA (400 when it is not one)."""
import os
import subprocess
import uuid

from common import Handler, openssl, serve


def start(data, port, work):
    roots = {}
    for network in data.get("networks", []):
        base = os.path.join(work, "ca-" + network["id"].lower())
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", base + ".key", "-out", base + ".pem",
                "-days", "365", "-subj", f"/CN={network['name']} Root CA",
                "-addext", "basicConstraints=critical,CA:TRUE", "-addext", "keyUsage=critical,keyCertSign,cRLSign")
        roots[network["id"].lower()] = base
    extensions = os.path.join(work, "intermediate.ext")
    with open(extensions, "w") as f:
        f.write("basicConstraints=critical,CA:TRUE,pathlen:0\nkeyUsage=critical,keyCertSign,cRLSign\n")

    def read(path):
        with open(path) as f:
            return f.read()

    class CertsHandler(Handler):
        def answer(self, method, path, query):
            if method == "GET" and path.startswith("/ca/"):
                root = roots.get(path[len("/ca/"):].lower())
                return self.reply(200, {"content": read(root + ".pem")}) if root else self.reply(404, {"error": "No CA"})
            if method == "POST" and path == "/intermediate":
                request = self.json_body() or {}
                root = roots.get(str(request.get("networkId")).lower())
                if not root:
                    return self.reply(404, {"error": "No CA"})
                csr = os.path.join(work, uuid.uuid4().hex + ".csr")
                with open(csr, "w") as f:
                    f.write(request.get("csr") or "")
                try:
                    openssl("req", "-in", csr, "-noout", "-verify")
                except subprocess.CalledProcessError:
                    return self.reply(400, {"error": "Not a certificate signing request"})
                pem = openssl("x509", "-req", "-in", csr, "-CA", root + ".pem", "-CAkey", root + ".key",
                              "-CAcreateserial", "-days", "365", "-extfile", extensions).decode()
                return self.reply(200, {"content": pem})
            self.reply(404, {"error": "Not found"})

    return serve(CertsHandler, port)
