"""Stand-in for the Salt master REST API (salt-api) of each network: a plain stand-in of a server
that commands other machines. No minion is reached; a minion's answer is made up from the data:
every host of a network is an accepted minion key, and those listed in "minionsDown" do not answer.
One server serves every network of the data; the user "salt" (sds.salt.user) with a network's SDS
password at /login picks the network.
"""
import json
import os
import ssl
import uuid
from datetime import datetime, timezone
from urllib.parse import parse_qs

from common import Handler, find, openssl, serve, text


class Master:
    def __init__(self, data):
        self.data = data
        self.keys = {}  # network id -> accepted minion ids
        for host in data.get("hosts", []):
            self.keys.setdefault(host["networkId"].lower(), set()).add(host["id"].lower())
        self.down = {host.lower() for host in data.get("minionsDown", [])}
        self.tokens = {}  # token -> network id
        self.jobs = {}

    def sds_password(self, network_id):
        secret = self.data.get("parameters", {}).get(f"/network/network_{network_id}") \
            or self.data.get("secrets", {}).get(f"network_{network_id}")
        return secret and json.loads(text(secret)).get("sds_password")

    def login(self, form):
        for network_id in self.keys:
            if form.get("username") == "salt" and form.get("password") == self.sds_password(network_id):
                token = uuid.uuid4().hex
                self.tokens[token] = network_id
                return token
        return None

    def master_id(self, network_id):
        controller = find(self.data.get("networkControllers", []), networkId=network_id)
        return controller[0]["hostId"].lower() + "_master"

    def run(self, network_id, low):
        """Starts what a low-state chunk asks for and answers as salt-api does."""
        fun, client = low.get("fun"), low.get("client")
        accepted = self.keys[network_id]
        if fun == "key.delete":
            accepted.discard(str(low.get("match")).lower())
            jid = self.job(network_id, fun, "", [], {})
            return {"tag": f"salt/wheel/{jid}", "jid": jid, "data": {"jid": jid, "success": True, "return": {}}}
        if fun == "saltutil.sync_all":
            return {"modules": [], "states": []}
        if client == "runner_async":
            return self.runner(network_id, fun, low)
        targets = [t.strip() for t in str(low.get("tgt", "")).split(",") if t.strip()]
        minions = [t for t in targets if t in accepted]
        up = [m for m in minions if m not in self.down]
        if fun == "test.ping":
            values = {m: True for m in up}
        elif fun == "state.apply":
            state = low.get("arg")
            values = {m: {f"{state}_|-apply": {"comment": f"State {state} applied", "result": True, "changes": {}}} for m in up}
        else:
            raise ValueError(f"unsupported function {fun}")
        jid = self.job(network_id, fun, low.get("tgt", ""), minions, values)
        return {"jid": jid, "minions": minions}

    def runner(self, network_id, fun, low):
        accepted, master = self.keys[network_id], self.master_id(network_id)
        if fun == "state.orchestrate":
            pillar = low.get("kwarg", {}).get("pillar", {})
            named = [t for key in ("targetMasters", "targetMinions") for t in pillar.get(key, "").split(",") if t]
            retcode = 0 if all(t.lower() in accepted for t in named) else 1
            value = {"fun": "runner.state.orchestrate", "success": retcode == 0,
                     "return": {"retcode": retcode, "outputter": "highstate", "data": {master: {"mods": low.get("mods")}}}}
        elif fun == "manage.status":
            value = {"fun": "runner.manage.status", "success": True,
                     "return": {"up": sorted(accepted - self.down), "down": sorted(accepted & self.down)}}
            retcode = 0
        else:
            raise ValueError(f"unsupported runner {fun}")
        jid = self.job(network_id, "runner." + fun, master, [master], {master: value}, {master: retcode})
        return {"tag": f"salt/run/{jid}", "jid": jid}

    def job(self, network_id, fun, target, minions, values, retcodes=None):
        jid = datetime.now(timezone.utc).strftime("%Y%m%d%H%M%S%f") + uuid.uuid4().hex[:4]
        self.jobs[jid] = {"network": network_id, "fun": fun, "target": target, "minions": minions,
                          "start": datetime.now(timezone.utc), "values": values, "retcodes": retcodes or {}}
        return jid

    def job_result(self, jid):
        job = self.jobs[jid]
        result = {m: {"return": v, "retcode": job["retcodes"].get(m, 0), "success": job["retcodes"].get(m, 0) == 0}
                  for m, v in job["values"].items()}
        info = {"jid": jid, "Function": job["fun"], "Target": job["target"], "Target-type": "list",
                "Minions": job["minions"], "StartTime": job["start"].strftime("%Y, %b %d %H:%M:%S.%f"),
                "Result": result, "User": "salt"}
        return {"info": [info], "return": [job["values"]]}


def start(data, port, work):
    master = Master(data)
    cert, key = os.path.join(work, "salt.crt"), os.path.join(work, "salt.key")
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
            "-days", "30", "-subj", "/CN=salt-master")
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)

    class SaltHandler(Handler):
        def answer(self, method, path, query):
            if path == "/login" and method == "POST":
                form = {k: v[0] for k, v in parse_qs(self.body().decode()).items()}
                token = master.login(form)
                return self.reply(200, {"return": [{"token": token, "user": form.get("username"), "eauth": "pam"}]}) \
                    if token else self.reply(401, {"return": "Please log in"})
            network_id = master.tokens.get(self.headers.get("X-Auth-Token"))
            if network_id is None:
                return self.reply(401, {"return": "Please log in"})
            if path == "/logout":
                master.tokens.pop(self.headers.get("X-Auth-Token"), None)
                return self.reply(200, {"return": "Your token has been cleared"})
            if path == "/keys":
                return self.reply(200, {"return": {"minions": sorted(master.keys[network_id]), "minions_pre": [],
                                                   "minions_rejected": [], "minions_denied": []}})
            if path.startswith("/jobs/"):
                jid = path[len("/jobs/"):]
                return self.reply(200, master.job_result(jid)) if jid in master.jobs else self.reply(404, {"return": []})
            if path == "/" and method == "POST":
                body = self.json_body()
                low = body[0] if isinstance(body, list) else body
                if low.get("fun") == "jobs.lookup_jid":
                    job = master.jobs.get(low.get("jid"), {"values": {}})
                    return self.reply(200, {"return": [job["values"]]})
                return self.reply(200, {"return": [master.run(network_id, low)]})
            self.reply(404, {"return": "Not found"})

    return serve(SaltHandler, port, context)
