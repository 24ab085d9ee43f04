#!/usr/bin/env python3
"""Stand-in for the report server, which can't be had here.

Serves /report (events, com.cx.comm.utils.e.k) and /report_ad (ad events, e.m) on localhost. Reads
the form field jsondata and checks that it is a JSON object with a device_id and a non-empty list of
events; keeps and prints each event (type, pkg_name, count) and answers
{"success":true,"err_code":0,"service_time":<its clock in ms>}. A request that fails the check gets
{"success":false,"err_code":1}.

Run: python3 stubs/report_server.py [port]    (port 8686 by default, where e.k and e.m point)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PATHS = ("/report", "/report_ad")
events = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path not in PATHS:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            data = json.loads(parse_qs(body).get("jsondata", [""])[0])
        except ValueError:
            data = None
        ok = (isinstance(data, dict) and bool(data.get("device_id")) and isinstance(data.get("list"), list)
              and len(data["list"]) > 0 and all(isinstance(event, dict) for event in data["list"]))
        if ok:
            for event in data["list"]:
                events.append(event)
                print("%s #%d type=%s pkg_name=%s count=%s" % (self.path, len(events), event.get("type"),
                                                            event.get("pkg_name"), event.get("count")), flush=True)
            reply = {"success": True, "err_code": 0, "service_time": int(time.time() * 1000)}
        else:
            print("%s refused: %s" % (self.path, body[:200]), flush=True)
            reply = {"success": False, "err_code": 1}
        out = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8686
    print("report server on http://localhost:%d%s and %s" % (port, PATHS[0], PATHS[1]), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
