"""Stand-in for the auth service (sign-in: a plain stand-in). GET /auth/jwks publishes the RSA key
that checks its tokens; POST /auth/token {"permissions": [...]} issues an RS256 token with issuer
TalteNor, audience io.taltenor.network, an hour's expiry and the permissions asked for."""
import base64
import json
import os
import time
import uuid

from common import Handler, openssl, serve


def b64(raw):
    return base64.urlsafe_b64encode(raw).rstrip(b"=").decode()


def start(data, port, work):
    key = os.path.join(work, "auth.key")
    openssl("genrsa", "-out", key, "2048")
    modulus = openssl("rsa", "-in", key, "-noout", "-modulus").decode().strip().split("=", 1)[1]
    kid = modulus[:16].lower()  # a new key at each start has a new id, so checkers fetch the keys again
    jwks = {"keys": [{"kty": "RSA", "kid": kid, "use": "sig", "alg": "RS256",
                      "n": b64(bytes.fromhex(modulus)), "e": "AQAB"}]}

    def token(request):
        now = int(time.time())
        header = {"alg": "RS256", "typ": "JWT", "kid": kid}
        claims = {"iss": "TalteNor", "aud": "io.taltenor.network", "sub": request.get("clientId") or "user",
                  "iat": now, "exp": now + 3600, "jti": uuid.uuid4().hex,
                  "permissions": request.get("permissions", [])}
        signed = b64(json.dumps(header).encode()) + "." + b64(json.dumps(claims).encode())
        return signed + "." + b64(openssl("dgst", "-sha256", "-sign", key, stdin=signed.encode()))

    class AuthHandler(Handler):
        def answer(self, method, path, query):
            if path == "/auth/jwks" and method == "GET":
                return self.reply(200, jwks)
            if path == "/auth/token" and method == "POST":
                return self.reply(200, {"token": token(self.json_body() or {})})
            self.reply(404, {"error": "Not found"})

    return serve(AuthHandler, port)
