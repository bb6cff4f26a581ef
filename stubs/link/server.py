#!/usr/bin/env python3
"""STAND-IN for a CADIGIT Link server (not the real product): a small HTTP server for trying and
testing the app's live path on this machine. It serves the endpoints of the app's CadigitLinkApi
with the JSON names of its DTOs, and reads its users and measures from data.json beside it.

    python3 stubs/link/server.py PORT [DATA_FILE]

It listens on 127.0.0.1 only, keeps tokens and stored readings in memory, and prints each stored
reading on its output.
"""
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path


class Link:
    def __init__(self, data):
        self.users = data["users"]
        self.measures = data["measures"]
        self.mobile_app = data.get("mobile_app")
        self.tokens = {}  # token -> username
        self.stored = {}  # readingId -> stored reading
        self.lock = threading.Lock()

    def user_of(self, headers):
        auth = headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
        with self.lock:
            return self.tokens.get(token), token

    def login(self, body):
        user = next((u for u in self.users if u["username"] == body.get("username")), None)
        if user is None or user["password"] != body.get("password"):
            return 401, {"detail": "Invalid credentials"}
        token = secrets.token_hex(16)
        with self.lock:
            self.tokens[token] = user["username"]
        reply = {"access_token": token,
                 "user": {"id": user["id"], "username": user["username"], "role": user.get("role")}}
        if self.mobile_app:
            reply["mobile_app"] = self.mobile_app
        return 200, reply

    def send(self, api_key, items):
        sensors = {m["sensorCode"] for m in self.measures if m.get("apiKey") == api_key}
        if not api_key or not sensors:
            return 401, {"detail": "Unknown API key"}
        results = []
        for index, item in enumerate(items):
            reading_id = item.get("readingId")
            with self.lock:
                duplicate = reading_id in self.stored
                if not duplicate and item.get("sensorCode") in sensors:
                    self.stored[reading_id] = item
            if duplicate:
                results.append({"index": index, "status": "rejected", "code": 409,
                                "detail": f"ReadingId {reading_id} already stored"})
            elif item.get("sensorCode") in sensors:
                results.append({"index": index, "status": "stored"})
                print("stored", json.dumps(item, ensure_ascii=False), flush=True)
            else:
                results.append({"index": index, "status": "rejected", "code": 422,
                                "detail": f"Capteur inconnu pour cette clé : {item.get('sensorCode')}"})
        return 200, {"results": results}


class Handler(BaseHTTPRequestHandler):
    link = None

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"null")

    def do_GET(self):
        user, _ = self.link.user_of(self.headers)
        if self.path not in ("/api/mobile/ping", "/api/mobile/measures"):
            return self.reply(404, {"detail": "Not found"})
        if user is None:
            return self.reply(401, {"detail": "Invalid token"})
        if self.path == "/api/mobile/ping":
            return self.reply(200, {"status": "ok", "mobile_app": self.link.mobile_app})
        return self.reply(200, self.link.measures)

    def do_POST(self):
        try:
            body = self.body()
        except ValueError:
            return self.reply(400, {"detail": "Invalid JSON"})
        if self.path == "/api/mobile/login":
            return self.reply(*self.link.login(body or {}))
        if self.path == "/api/mobile/logout":
            user, token = self.link.user_of(self.headers)
            if user is None:
                return self.reply(401, {"detail": "Invalid token"})
            with self.link.lock:
                self.link.tokens.pop(token, None)
            return self.reply(200, {"status": "ok"})
        if self.path == "/api/measurements":
            return self.reply(*self.link.send(self.headers.get("X-Api-Key"), body or []))
        return self.reply(404, {"detail": "Not found"})

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))


def main():
    port = int(sys.argv[1])
    data_file = Path(sys.argv[2]) if len(sys.argv) > 2 else Path(__file__).with_name("data.json")
    Handler.link = Link(json.loads(data_file.read_text(encoding="utf-8")))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"CADIGIT Link stand-in on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
