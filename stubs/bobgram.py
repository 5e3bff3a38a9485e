"""Stand-in for the BobGram server (not the real one): `python3 stubs/bobgram.py PORT` serves 127.0.0.1:PORT/feed/."""
import itertools, json, os, re, shutil, signal, sys, tempfile, time, zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote

LIMIT = 5 << 20
MEDIA = tempfile.mkdtemp(prefix="bobgram-")
ids, users, posts, stories, types = itertools.count(1), {}, [], [], {}


def user(uid, name=None):
    u = users.setdefault(uid, {"name": uid, "coins": 100.0, "hue": zlib.crc32(uid.encode()) % 360})
    u["name"] = name or u["name"]
    return u


def shown(p):
    return {**p, "likes_count": len(p["liked_by"]), "comments_count": len(p["comments"])}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body={}, kind="application/json"):
        data = body if kind != "application/json" else json.dumps({"ok": code == 200, **body}).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = unquote(self.path.removeprefix("/feed/"))
        if path == "api/posts":
            return self.send(200, {"posts": [shown(p) for p in reversed(posts)]})
        if path == "api/stories":
            rings = {}
            for s in stories:
                rings.setdefault(s["user_id"], {**s, "stories": []})["stories"].append(s)
            return self.send(200, {"rings": list(rings.values())})
        if m := re.fullmatch(r"api/balance/(.+)", path):
            return self.send(200, {"bobcoins": user(m[1])["coins"]})
        if (m := re.fullmatch(r"api/users/(.+)/profile", path)) and m[1] in users:
            u, own = users[m[1]], [shown(p) for p in reversed(posts) if p["user_id"] == m[1]]
            return self.send(200, {"user_id": m[1], "display_name": u["name"], "avatar_hue": u["hue"], "bobcoins": u["coins"],
                                   "posts_count": len(own), "posts": own})
        if path.startswith("media/") and path[6:] in types:
            with open(os.path.join(MEDIA, path[6:]), "rb") as f:
                return self.send(200, f.read(), types[path[6:]])
        self.send(404)

    def do_POST(self):
        path = unquote(self.path.removeprefix("/feed/"))
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path in ("api/posts", "api/stories"):
            return self.upload(path == "api/stories", body)
        m = re.fullmatch(r"api/posts/(.+)/(like|comment|tip)", path)
        post = m and next((p for p in posts if p["id"] == m[1]), None)
        if not post:
            return self.send(404)
        data = json.loads(body or b"{}")
        uid, liked, text, amount = str(data.get("user_id", "")), post["liked_by"], str(data.get("text", "")).strip(), data.get("amount")
        if m[2] == "like":
            liked.remove(uid) if uid in liked else liked.append(uid)
            return self.send(200, {"liked": uid in liked, "likes_count": len(liked)})
        if m[2] == "comment":
            if not text:
                return self.send(400)
            post["comments"].append({"id": str(next(ids)), "user_id": uid, "display_name": user(uid)["name"], "text": text,
                                     "created_at": int(time.time() * 1000)})
            return self.send(200)
        if not isinstance(amount, (int, float)) or not 0 < amount <= user(uid)["coins"]:
            return self.send(422)
        users[uid]["coins"] -= amount
        user(post["user_id"])["coins"] += amount
        self.send(200, {"new_balance": users[uid]["coins"]})

    def upload(self, story, body):
        boundary = re.search(r'boundary="?([^";]+)', self.headers.get("Content-Type", ""))
        parts = {}
        for chunk in body.split(b"--" + boundary[1].encode())[1:-1] if boundary else []:
            head, _, data = chunk[2:].partition(b"\r\n\r\n")
            parts[re.search(rb'name="([^"]*)"', head)[1].decode()] = (head, data[:-2])
        head, image = parts.get("image", (b"", b""))
        caption, uid, name = (parts.get(k, (b"", b""))[1].decode().strip() for k in ("caption", "user_id", "display_name"))
        if not image or not uid:
            return self.send(400)
        if len(image) > LIMIT:
            return self.send(413)
        u, key = user(uid, name), str(next(ids))
        types[key] = (re.search(rb"Content-Type: *([^\s;]+)", head, re.I) or [0, b"image/jpeg"])[1].decode()
        with open(os.path.join(MEDIA, key), "wb") as f:
            f.write(image)
        (stories if story else posts).append({"id": key, "user_id": uid, "display_name": u["name"], "caption": caption,
                                              "image_url": "media/" + key, "created_at": int(time.time() * 1000),
                                              "avatar_hue": u["hue"], "comments": [], "liked_by": []})
        self.send(200, {"id": key})


signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
try:
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
finally:
    shutil.rmtree(MEDIA, ignore_errors=True)
