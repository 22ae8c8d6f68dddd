"""Stand-in for the app's tracking server, which can't be had.

A small working replacement written from how the app builds its requests and reads the answers.
It reads the users, devices and tracks from data.json beside this file and computes every answer
from them at request time.

Start:  python3 stubs/server/server.py [port]      (default port 8765, listens on 127.0.0.1 only)

Every request is a POST of a JSON object to /login, /logout, /device_list, /device_location,
/replay_report or /distance_report. Every answer is a JSON object with an integer "status_code"
(the HTTP status itself is always 200). Values the app reads with getString are sent as strings.

Time: a track point's "t" in data.json is an offset in seconds from the moment this server
started (negative = before it). A point counts once its time has come: at a request, only points
with start + t <= now are visible. Times in answers are epoch seconds.
"""

import json
import math
import os
import sys
import threading
import time
import uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_PORT = 8765
DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
OVERSPEED_KMH = 50  # the same limit as the app's LatLngPacket.setState
EARTH_RADIUS_M = 6371000.0

with open(DATA_FILE, encoding="utf-8") as f:
    DATA = json.load(f)
START = int(time.time())
TOKENS = {}  # token -> login-name
TOKENS_LOCK = threading.Lock()


def haversine_m(a, b):
    p1, p2 = math.radians(a["lat"]), math.radians(b["lat"])
    dp, dl = p2 - p1, math.radians(b["lng"] - a["lng"])
    h = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * EARTH_RADIUS_M * math.asin(math.sqrt(h))


def bearing_deg(a, b):
    p1, p2 = math.radians(a["lat"]), math.radians(b["lat"])
    dl = math.radians(b["lng"] - a["lng"])
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return (math.degrees(math.atan2(y, x)) + 360) % 360


def state_of(speed, ig):
    """The app's own rule (LatLngPacket.setState): over the limit overspeed, above 0 moving,
    0 with ignition "true" idle, else stopped."""
    if speed > OVERSPEED_KMH:
        return "overspeed"
    if speed > 0:
        return "moving"
    return "idle" if ig == "true" else "stopped"


def num(x):
    """A number as the app's strings show it: 35 -> "35", 35.5 -> "35.5"."""
    return "%d" % x if float(x).is_integer() else "%g" % x


def visible_track(device, now):
    """The device's points whose time has come, oldest first, each with its absolute time, state,
    orientation (bearing from the previous place; kept while standing still), odometer (metres:
    the device's base odometer plus the distance along the track so far) and the time the run
    of its state began."""
    out = []
    prev = None
    for p in device["track"]:
        q = dict(p)
        q["time"] = START + p["t"]
        if q["time"] > now:
            break
        q["state"] = state_of(p["speed"], p["ig"])
        if prev is None:
            q["odometer"] = device["odometer"]
            q["orientation"] = 0.0
            q["began"] = q["time"]
        else:
            step = haversine_m(prev, q)
            q["odometer"] = prev["odometer"] + step
            q["orientation"] = bearing_deg(prev, q) if step > 0 else prev["orientation"]
            q["began"] = prev["began"] if prev["state"] == q["state"] else q["time"]
        out.append(q)
        prev = q
    return out


def today_midnight(now):
    return int(datetime.fromtimestamp(now).replace(hour=0, minute=0, second=0, microsecond=0).timestamp())


def device_json(device, now):
    """The device with its newest visible packet, or None when it has none yet."""
    track = visible_track(device, now)
    if not track:
        return None
    last = track[-1]
    # mileage_yesterday: the odometer as it stood at today's local midnight (reading of the last
    # packet before it; the base odometer if there is none), so mileage - mileage_yesterday is
    # the distance covered today, as the app shows it.
    midnight = today_midnight(now)
    before = [q for q in track if q["time"] < midnight]
    yesterday = before[-1]["odometer"] if before else device["odometer"]
    # The time the current state began goes under its key ("overspeed" under "moving", where the
    # app reads it); the other two keys are "0".
    began = {"moving": "0", "idle": "0", "stopped": "0"}
    began["moving" if last["state"] == "overspeed" else last["state"]] = str(last["began"])
    packet = {
        "speed": num(last["speed"]), "signal": last["signal"], "address": last["address"],
        "ac": last["ac"], "ps": last["ps"], "door": last["door"], "ig": last["ig"],
        "fuel": last["fuel"], "lat": "%.6f" % last["lat"], "lng": "%.6f" % last["lng"],
        "orientation": "%.0f" % last["orientation"], "state": last["state"],
        "temperature": last["temperature"], "mileage": "%.0f" % last["odometer"],
        "mileage_yesterday": "%.0f" % yesterday, "stopped": began["stopped"],
        "moving": began["moving"], "idle": began["idle"], "packet_time": str(last["time"]),
    }
    return {"imei": device["imei"], "imsi": device["imsi"], "icon": device["icon"],
            "protocol": device["protocol"], "name": device["name"], "time": str(last["time"]),
            "packet": packet}


def find_device(imei):
    for d in DATA["devices"]:
        if d["imei"] == str(imei):
            return d
    return None


def in_range(req, now):
    """(device, points between from and to inclusive) or an error answer. With use_fix_gps
    "true" only points with a GPS fix (signal "A") count."""
    device = find_device(req.get("imei", ""))
    if device is None:
        return None, {"status_code": 404, "message": "unknown imei"}
    try:
        t_from, t_to = int(float(req["from"])), int(float(req["to"]))
    except (KeyError, TypeError, ValueError):
        return None, {"status_code": 400, "message": "from and to must be epoch seconds"}
    fix_only = str(req.get("use_fix_gps", "")).lower() == "true"
    points = [q for q in visible_track(device, now)
              if t_from <= q["time"] <= t_to and (not fix_only or q["signal"] == "A")]
    if not points:
        return None, {"status_code": 404, "message": "no data"}
    return (device, points), None


def login(req, now):
    for u in DATA["users"]:
        if u["login-name"] == req.get("login-name") and u["password"] == req.get("password"):
            token = uuid.uuid4().hex
            with TOKENS_LOCK:
                TOKENS[token] = u["login-name"]
            return {"status_code": 200, "data": {"token": token}}
    return {"status_code": 205, "message": "wrong login-name or password"}


def logout(req, now):
    with TOKENS_LOCK:
        TOKENS.pop(req.get("token"), None)
    return {"status_code": 200}


SORTS = {
    "name": lambda d: (d["name"].lower(),),
    "time": lambda d: (-int(d["time"]), d["name"].lower()),            # newest first
    "icon": lambda d: (d["icon"].lower(), d["name"].lower()),
    "speed": lambda d: (-float(d["packet"]["speed"]), d["name"].lower()),  # fastest first
}


def device_list(req, now):
    key = str(req.get("filter_device_name") or "").lower()
    rows = [device_json(d, now) for d in DATA["devices"] if key in d["name"].lower()]
    rows = [r for r in rows if r is not None]
    if not rows:
        return {"status_code": 404, "message": "no device"}
    rows.sort(key=SORTS.get(str(req.get("sort_by", "")).lower(), SORTS["name"]))
    return {"status_code": 200, "page": {"records": rows}}


def device_location(req, now):
    device = find_device(req.get("imei", ""))
    row = device_json(device, now) if device else None
    if row is None:
        return {"status_code": 404, "message": "unknown imei"}
    return {"status_code": 200, "location": [row]}


def replay_report(req, now):
    found, error = in_range(req, now)
    if error:
        return error
    records = [{"packet": {
        "speed": num(q["speed"]), "address": q["address"], "dor": q["door"], "ig": q["ig"],
        "lat": "%.6f" % q["lat"], "lng": "%.6f" % q["lng"],
        "orientation": "%.0f" % q["orientation"],
        "stopped": str(q["began"]) if q["state"] == "stopped" else "0",  # when this stop began
        "packet_time": str(q["time"])}} for q in found[1]]
    return {"status_code": 200, "records": records}


def distance_report(req, now):
    """Distance along the points in range (km, 2 decimals) and moving time: the seconds between
    consecutive points whose places differ."""
    found, error = in_range(req, now)
    if error:
        return error
    device, points = found
    metres, moving = 0.0, 0
    for a, b in zip(points, points[1:]):
        step = haversine_m(a, b)
        metres += step
        if step > 0:
            moving += b["time"] - a["time"]
    first, last = points[0], points[-1]
    report = {"name": device["name"], "net_distance": "%.2f" % (metres / 1000),
              "net_movement_time": str(moving),
              "start_location": {"address": first["address"], "time": str(first["time"])},
              "finish_location": {"address": last["address"], "time": str(last["time"])}}
    return {"status_code": 200, "records": {device["imei"]: {"records": report}}}


ROUTES = {"login": login, "logout": logout, "device_list": device_list,
          "device_location": device_location, "replay_report": replay_report,
          "distance_report": distance_report}


class Handler(BaseHTTPRequestHandler):
    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def answer(self, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        name = self.path.split("?")[0].rstrip("/").split("/")[-1]
        try:
            req = json.loads(self.read_body().decode("utf-8") or "{}")
        except ValueError:
            req = None
        if name not in ROUTES:
            return self.answer({"status_code": 404, "message": "unknown path"})
        if not isinstance(req, dict):
            return self.answer({"status_code": 400, "message": "body must be a JSON object"})
        if name != "login":
            with TOKENS_LOCK:
                valid = req.get("token") in TOKENS
            if not valid:
                return self.answer({"status_code": 401, "message": "invalid token"})
        self.answer(ROUTES[name](req, int(time.time())))

    def do_GET(self):
        self.answer({"status_code": 405, "message": "use POST"})

    def log_message(self, fmt, *args):
        pass  # quiet: no line per request


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else DEFAULT_PORT
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("tracking server stand-in at http://127.0.0.1:%d/ (data: %s)" % (port, DATA_FILE), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
