"""Stand-in for the AWS APIs this service calls, reached through AWS_ENDPOINT_URL: Secrets Manager
GetSecretValue and SSM GetParameter (from "secrets" and "parameters" of the data), S3 ListObjectsV2
(from "objects": bucket -> [{key, size, lastModified}]), and Route 53 ChangeResourceRecordSets and
TestDNSAnswer on TXT records kept in memory. Request signatures are not checked."""
import re
import threading
import xml.etree.ElementTree as ElementTree
from xml.sax.saxutils import escape

from common import Handler, serve, text

R53 = "https://route53.amazonaws.com/doc/2013-04-01/"


def start(data, port):
    records = {}  # (hosted zone, record name) -> value
    lock = threading.Lock()

    def json_error(kind, message):
        return 400, {"__type": kind, "message": message}

    def secrets_manager(request):
        value = data.get("secrets", {}).get(request.get("SecretId"))
        if value is None:
            return json_error("ResourceNotFoundException", "Secrets Manager can't find the specified secret.")
        return 200, {"Name": request["SecretId"], "SecretString": text(value)}

    def ssm(request):
        value = data.get("parameters", {}).get(request.get("Name"))
        if value is None:
            return json_error("ParameterNotFound", "Parameter not found.")
        return 200, {"Parameter": {"Name": request["Name"], "Type": "SecureString", "Value": text(value), "Version": 1}}

    def list_objects(bucket, query):
        prefix = query.get("prefix", "")
        objects = [o for o in data.get("objects", {}).get(bucket, []) if o["key"].startswith(prefix)]
        contents = "".join(f"<Contents><Key>{escape(o['key'])}</Key><LastModified>{o['lastModified']}</LastModified>"
                           f"<Size>{o['size']}</Size><StorageClass>STANDARD</StorageClass></Contents>" for o in objects)
        return (f'<?xml version="1.0" encoding="UTF-8"?><ListBucketResult xmlns="http://s3.amazonaws.com/doc/2006-03-01/">'
                f"<Name>{bucket}</Name><Prefix>{escape(prefix)}</Prefix><KeyCount>{len(objects)}</KeyCount>"
                f"<MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>{contents}</ListBucketResult>")

    def r53_error(code, message):
        return 400, (f'<?xml version="1.0"?><ErrorResponse xmlns="{R53}"><Error><Type>Sender</Type><Code>{code}</Code>'
                     f"<Message>{escape(message)}</Message></Error><RequestId>stand-in</RequestId></ErrorResponse>")

    def change_records(zone, body):
        changes = []
        for change in ElementTree.fromstring(body).iter(f"{{{R53}}}Change"):
            name = change.findtext(f".//{{{R53}}}Name").rstrip(".")
            value = change.findtext(f".//{{{R53}}}Value")
            changes.append((change.findtext(f"{{{R53}}}Action"), name, value))
        with lock:
            for action, name, value in changes:
                if action == "DELETE" and records.get((zone, name)) != value:
                    return r53_error("InvalidChangeBatch", f"Tried to delete resource record set [name='{name}', type='TXT'] but it was not found")
            for action, name, value in changes:
                if action == "DELETE":
                    del records[(zone, name)]
                else:
                    records[(zone, name)] = value
        return 200, (f'<?xml version="1.0"?><ChangeResourceRecordSetsResponse xmlns="{R53}"><ChangeInfo>'
                     f"<Id>/change/stand-in</Id><Status>INSYNC</Status><SubmittedAt>2026-01-01T00:00:00Z</SubmittedAt>"
                     f"</ChangeInfo></ChangeResourceRecordSetsResponse>")

    def test_dns_answer(query):
        name = query.get("recordname", "").rstrip(".")
        value = records.get((query.get("hostedzoneid"), name))
        data_entries = f"<RecordDataEntry>{escape(value)}</RecordDataEntry>" if value else ""
        return 200, (f'<?xml version="1.0"?><TestDNSAnswerResponse xmlns="{R53}"><Nameserver>stand-in</Nameserver>'
                     f"<RecordName>{escape(name)}</RecordName><RecordType>TXT</RecordType><RecordData>{data_entries}</RecordData>"
                     f"<ResponseCode>{'NOERROR' if value else 'NXDOMAIN'}</ResponseCode><Protocol>UDP</Protocol></TestDNSAnswerResponse>")

    class AwsHandler(Handler):
        def answer(self, method, path, query):
            target = self.headers.get("X-Amz-Target", "")
            if target.startswith("secretsmanager."):
                status, payload = secrets_manager(self.json_body()) if target.endswith(".GetSecretValue") else json_error("UnknownOperation", target)
                return self.reply(status, payload, "application/x-amz-json-1.1")
            if target.startswith("AmazonSSM."):
                status, payload = ssm(self.json_body()) if target.endswith(".GetParameter") else json_error("UnknownOperation", target)
                return self.reply(status, payload, "application/x-amz-json-1.1")
            zone = re.fullmatch(r"/2013-04-01/hostedzone/([^/]+)/rrset/?", path)
            if zone and method == "POST":
                return self.reply(*change_records(zone.group(1), self.body()), "text/xml")
            if path == "/2013-04-01/testdnsanswer":
                return self.reply(*test_dns_answer(query), "text/xml")
            bucket = re.fullmatch(r"/([^/]+)/?", path)
            if bucket and method == "GET" and query.get("list-type") == "2":
                return self.reply(200, list_objects(bucket.group(1), query), "application/xml")
            self.reply(404, "<Error><Code>NotFound</Code></Error>", "application/xml")

    return serve(AwsHandler, port)
