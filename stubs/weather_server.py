#!/usr/bin/env python3
"""Stand-in for the weather service (tsag-agaar.gov.mn), which can't be had here.

Serves its two feeds, 3big/3json.php and 3big/5dayjson.php, from a data file that is read again on
each request. It listens on 127.0.0.1 as the target of the JVM's http.proxyHost / http.proxyPort,
so the request line holds the absolute URL; it answers by the URL's path, 404 for any other.

Usage: python3 stubs/weather_server.py PORT [DATA.json]   (default data: stubs/weather.json)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "weather.json")


def java_escaped(text):
    # The current feed sends names and descriptions as Java \uXXXX escapes.
    return "".join(c if ord(c) < 128 else "\\u%04x" % ord(c) for c in text)


def now_feed(stations, params):
    provinces = {}
    for s in stations:
        r = s["reading"]
        provinces.setdefault(s["province"], []).append({
            "Sind": s["id"], "Sname": java_escaped(s["name"]),
            "value": [{"insertdate": r["time"], "airT": r["airT"], "pheno": r["pheno"], "t_time": r["hour"],
                       "phen": [{"pheno_content": java_escaped(r["text"])}]}]})
    return [{"AimagID": p, "sum": towns} for p, towns in provinces.items()]


def five_day_feed(stations, params):
    wanted = params.get("id")
    return [{"Sind": s["id"], "temp": [{"t_date": d["date"], "temp_before": d["low"], "temp_after": d["high"],
                                        "pheno_after": d["pheno"], "pheno_after_content": d["text"]}
                                       for d in s["days"]]}
            for s in stations if wanted is None or str(s["id"]) in wanted]


FEEDS = {"/3big/3json.php": now_feed, "/3big/5dayjson.php": five_day_feed}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        url = urlsplit(self.path)
        feed = FEEDS.get(url.path)
        if feed is None:
            self.send_error(404)
            return
        params = parse_qs(url.query)
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            params.update(parse_qs(self.rfile.read(length).decode("utf-8")))
        with open(DATA, encoding="utf-8") as f:
            stations = json.load(f)["stations"]
        body = json.dumps(feed(stations, params), ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = answer

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
