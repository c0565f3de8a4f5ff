#!/usr/bin/env python3
"""Stand-in for the remote query server behind BackgroundServices' apiURL (/executequery).

It listens on 127.0.0.1, takes a POST whose form field `querys` holds `exec <procedure> <arguments>`
(numbers, and '...' strings with '' for a quote), runs the procedure on its own tables and answers
JSON {"msg": [rows]}. Its tables start from queryserver-data.json beside this file. A GET answers
with all its tables and the queries it ran, so a caller can see what the server holds.

    python3 stubs/queryserver.py [PORT]      (PORT 0 picks a free one; the first line printed names the URL)
"""
import html
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ARG = re.compile(r"\s*(?:'((?:[^']|'')*)'|([^,']*?))\s*(,|$)", re.S)
ELEMENT = re.compile(r"<\w+((?:\s+\w+='[^']*')+)\s*/>")
ATTRIBUTE = re.compile(r"(\w+)='([^']*)'")
ACCOUNT_UPDATE = ("lastvrdttm", "nCurBal", "Totalcredit", "Penalty", "nAcID")


class Server:
    def __init__(self, tables):
        self.tables = tables
        self.lock = threading.Lock()
        for name in ("DDSScroll", "ProvisionCustomer", "ProvisionAccount", "Queries"):
            tables.setdefault(name, [])

    def run(self, query):
        m = re.match(r"\s*exec\s+(App_\w+)\s*(.*)$", query, re.S)
        if not m:
            raise ValueError("not an exec: " + query)
        with self.lock:
            self.tables["Queries"].append(query)
            return getattr(self, m.group(1))(*parse_args(m.group(2)))

    def App_SyncSchemeMaster(self, n):
        return [r for r in self.tables["SchemeMaster"] if r["nSchID"] > n]

    def App_SyncCodeMAster(self, n):
        return [r for r in self.tables["CodeMaster"] if r["nSerialNo"] > n]

    def App_SyncCustomerMaster(self, agent, branch, n):
        return [r for r in self.tables["CustomerMaster"] if r["nBranchId"] == branch and r["nCustId"] > n]

    def accounts(self, agent, branch, since, low, high):
        return [r for r in self.tables["AccountMaster"]
                if r["nColAgentID"] == agent and r["nBranchID"] == branch and low <= r["EntType"] <= high
                and r["EntType"] != 70 and (since is None or r["lastvrdttm"] > since)]

    def App_SyncAccountMaster1(self, agent, branch, since=None):
        return self.accounts(agent, branch, since, 51, 100)

    def App_SyncAccountMaster2(self, agent, branch, since=None):
        return [{k: r[k] for k in ACCOUNT_UPDATE} for r in self.accounts(agent, branch, since, 51, 100)]

    def App_SyncAccountMaster3(self, agent, branch, since=None):
        return self.accounts(agent, branch, since, 101, 200)

    def App_SyncAccountMaster4(self, agent, branch, since=None):
        return [{k: r[k] for k in ACCOUNT_UPDATE} for r in self.accounts(agent, branch, since, 101, 200)]

    def App_InsertDDSScroll_new1(self, xml, user):
        self.tables["DDSScroll"] += [dict(row, nUserId=user) for row in xml_rows(xml)]
        return [{"msg": "1"}]

    def App_InsertProvisionAccount(self, custxml, acxml, user):
        self.tables["ProvisionCustomer"] += [dict(row, nUserId=user) for row in xml_rows(custxml)]
        self.tables["ProvisionAccount"] += [dict(row, nUserId=user) for row in xml_rows(acxml)]
        return [{"msg": "1"}]


def parse_args(text):
    args, pos = [], 0
    while pos < len(text):
        m = ARG.match(text, pos)
        if m.group(1) is not None:
            args.append(m.group(1).replace("''", "'"))
        else:
            word = m.group(2)
            args.append(float(word) if "." in word else int(word))
        if not m.group(3):
            break
        pos = m.end()
    return args


def xml_rows(xml):
    return [{k: html.unescape(v) for k, v in ATTRIBUTE.findall(attrs)} for attrs in ELEMENT.findall(xml)]


def handler(server):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, body):
            data = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
            try:
                self.answer(200, {"msg": server.run(form["querys"][0])})
            except Exception as e:
                self.answer(400, {"error": str(e)})

        def do_GET(self):
            with server.lock:
                self.answer(200, server.tables)

        def log_message(self, *args):
            pass

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 3012
    with open(os.path.join(HERE, "queryserver-data.json")) as f:
        server = Server(json.load(f))
    httpd = ThreadingHTTPServer(("127.0.0.1", port), handler(server))
    print("listening on http://127.0.0.1:%d/executequery" % httpd.server_address[1], flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
