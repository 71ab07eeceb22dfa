"""Stand-in for the core service: networks, network controllers, edge routers and hosts of the data,
under /core/v2 and /core/v3 alike. An unknown id answers 404, a query with no match an empty list."""
import copy
import re

from common import Handler, find, serve

RESOURCES = {"networks": "networks", "network-controllers": "networkControllers",
             "edge-routers": "edgeRouters", "hosts": "hosts"}


def start(data, port):

    def view(item, embed):
        """A controller or router as the core answers it: its host and deployment state only when embedded."""
        item = copy.deepcopy(item)
        state = item.pop("softwareDeploymentState", None)
        if "host" in embed and item.get("hostId"):
            item["host"] = find(data.get("hosts", []), id=item["hostId"])[0]
        if "softwareDeploymentState" in embed and state:
            item["softwareDeploymentState"] = state
        return item

    class CoreHandler(Handler):
        def answer(self, method, path, query):
            match = re.fullmatch(r"/core/v[23]/([a-z-]+)(?:/([0-9a-fA-F-]+))?", path)
            if method != "GET" or not match or match.group(1) not in RESOURCES:
                return self.reply(404, {"error": "Not found"})
            items = data.get(RESOURCES[match.group(1)], [])
            embed = query.pop("embed", "").split(",")
            if match.group(2):
                found = find(items, id=match.group(2))
                return self.reply(200, view(found[0], embed)) if found else self.reply(404, {"error": "Not found"})
            self.reply(200, [view(item, embed) for item in find(items, **query)])

    return serve(CoreHandler, port)
