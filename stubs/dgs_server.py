#!/usr/bin/env python3
"""A plain stand-in of the turn-based Go server that ConnTB talks to; the real server can't be had here.

It keeps users, games and messages in memory, seeded from a JSON file, and answers the requests that
ConnTB sends (login.php, quick_do.php, quick_status.php, sgf.php) from that state. The JVM reaches it
through its http.proxyHost/http.proxyPort settings, so requests arrive in absolute form.

    python3 stubs/dgs_server.py --port N --data FILE    (--port 0 picks a free port and prints it first)
"""
import argparse
import http.server
import json
import os
import secrets
import sys
import threading
import urllib.parse

GAME_HEADER = ["id", "status", "move_color", "my_id", "black_user.id", "white_user.id", "black_user.name",
               "black_user.rating", "white_user.name", "white_user.rating", "move_id", "move_count", "size",
               "handicap", "black_gameinfo.remtime", "white_gameinfo.remtime", "time_lastmove"]


class State:
    def __init__(self, seed):
        self.lock = threading.Lock()
        self.users = {u["id"]: u for u in seed["users"]}
        self.games = {g["id"]: g for g in seed["games"]}
        self.messages = {m["id"]: m for m in seed.get("messages", [])}
        self.sessions = {}
        for g in self.games.values():
            g.setdefault("move_id", len(g["moves"]))
            g.setdefault("dead", [])
            g.setdefault("comments", {})
            g.setdefault("observers", [])

    def user_by_name(self, name):
        return next((u for u in self.users.values() if u["name"] == name), None)


def color(g, i):
    """Color of the i-th turn: black first, white first in a handicap game."""
    return ("B", "W")[(i + (g["handicap"] > 0)) % 2]


def to_move(g):
    return color(g, g["move_id"])


def player_to_move(g):
    return g["black"] if to_move(g) == "B" else g["white"]


def point(m, size):
    if len(m) != 2:
        return None
    x, y = ord(m[0]) - 97, ord(m[1]) - 97
    return (x, y) if 0 <= x < size and 0 <= y < size else None


def neighbours(p, size):
    x, y = p
    return [(a, b) for a, b in ((x - 1, y), (x + 1, y), (x, y - 1), (x, y + 1)) if 0 <= a < size and 0 <= b < size]


def group(board, p, size):
    """The points of the chain at p (or of the empty region at p) and the colors bordering it."""
    color, seen, todo, border = board.get(p), {p}, [p], set()
    while todo:
        for q in neighbours(todo.pop(), size):
            if board.get(q) == color and q not in seen:
                seen.add(q)
                todo.append(q)
            elif board.get(q) != color:
                border.add(board.get(q))
    return seen, border


def board_of(g):
    """Replays the moves with captures."""
    size, board = g["size"], {}
    for i, m in enumerate(g["moves"]):
        p = point(m, size)
        if p is None:
            continue
        board[p] = color(g, i)
        for q in neighbours(p, size):
            if board.get(q) not in (None, color(g, i)):
                chain, border = group(board, q, size)
                if None not in border:
                    for c in chain:
                        del board[c]
    return board


def sgf_points(points):
    return "".join(chr(97 + x) + chr(97 + y) for x, y in sorted(points))


def score(g):
    size, board = g["size"], board_of(g)
    dead = {point(d, size) for d in g["dead"]}
    alive = {p: c for p, c in board.items() if p not in dead}
    regions = {"B": set(), "W": set(), "N": set()}
    seen = set()
    for x in range(size):
        for y in range(size):
            if (x, y) in alive or (x, y) in seen:
                continue
            region, border = group(alive, (x, y), size)
            seen |= region
            owner = border.pop() if len(border) == 1 else "N"
            regions[owner] |= region
    return {"black_territory": sgf_points(regions["B"]), "white_territory": sgf_points(regions["W"]),
            "neutral": sgf_points(regions["N"]),
            "black_dead": sgf_points(p for p in dead if board.get(p) == "B"),
            "white_dead": sgf_points(p for p in dead if board.get(p) == "W")}


def sgf(state, g):
    head = "(;FF[4]GM[1]SZ[%d]HA[%d]PB[%s]PW[%s]" % (g["size"], g["handicap"], state.users[g["black"]]["name"],
                                                    state.users[g["white"]]["name"])
    nodes = []
    for i, m in enumerate(g["moves"]):
        comment = g["comments"].get(str(i))
        nodes.append(";%s[%s]" % (color(g, i), "" if m == "pass" else m) + ("C[%s]" % comment if comment else ""))
    return head + "".join(nodes) + ")"


def game_row(state, g, me):
    b, w = state.users[g["black"]], state.users[g["white"]]
    return [g["id"], g["status"], to_move(g), me, b["id"], w["id"], b["name"], b["rating"], w["name"], w["rating"],
            g["move_id"], len(g["moves"]), g["size"], g["handicap"], g.get("black_remtime", "-"),
            g.get("white_remtime", "-"), g.get("lastmove", "")]


def running(g):
    return g["status"] != "FINISHED"


def game_cmd(state, me, q):
    """move, resign, score: only for the player to move and the game's current move_id."""
    g = state.games.get(int(q.get("gid", "0") or 0))
    if g is None:
        return "unknown_game"
    if not running(g):
        return "game_finished"
    if me not in (g["black"], g["white"]):
        return "not_game_player"
    if q.get("move_id") != str(g["move_id"]):
        return "invalid_move_id"
    cmd, move = q["cmd"], q.get("move", "")
    if cmd == "resign":
        g["status"] = "FINISHED"
        return ""
    if player_to_move(g) != me:
        return "not_your_turn"
    if cmd == "move":
        if g["status"] != "PLAY":
            return "invalid_action"
        p = point(move, g["size"])
        if move != "pass" and (p is None or p in board_of(g)):
            return "invalid_move"
        if q.get("msg"):
            g["comments"][str(len(g["moves"]))] = q["msg"]
        g["moves"].append(move)
        if g["moves"][-2:] == ["pass", "pass"]:
            g["status"] = "SCORE"
    elif cmd == "score":
        if not g["status"].startswith("SC"):
            return "invalid_action"
        if q.get("agree") == "1":
            g["status"] = "FINISHED"
            return ""
        board = board_of(g)
        for i in range(0, len(move), 2):
            d = move[i:i + 2]
            if point(d, g["size"]) not in board:
                return "invalid_coord"
            g["dead"].remove(d) if d in g["dead"] else g["dead"].append(d)
    else:
        return "unknown_command"
    g["move_id"] += 1
    return ""


def quick_do(state, me, q):
    if me is None:
        return {"error": "not_logged_in"}
    obj, cmd = q.get("obj"), q.get("cmd")
    if obj == "game" and cmd == "list":
        if q.get("view") == "observe":
            games = [g for g in state.games.values() if running(g) and me in g["observers"]]
        else:
            games = [g for g in state.games.values() if running(g) and me in (g["black"], g["white"])]
        rows = [game_row(state, g, me) for g in sorted(games, key=lambda g: g["id"])]
        return {"error": "", "list_size": len(rows), "list_header": GAME_HEADER, "list_result": rows}
    if obj == "game" and cmd == "status_score":
        g = state.games.get(int(q.get("gid", "0") or 0))
        if g is None:
            return {"error": "unknown_game"}
        if not g["status"].startswith("SC"):
            return {"error": "invalid_action"}
        return dict(score(g), error="", gid=g["id"])
    if obj == "game":
        return {"error": game_cmd(state, me, q)}
    if obj == "message" and cmd == "info":
        m = state.messages.get(int(q.get("mid", "0") or 0))
        if m is None or m["to"] != me:
            return {"error": "unknown_message"}
        return {"error": "", "id": m["id"], "text": m["text"], "user_from": {"id": m["from"]}}
    return {"error": "unknown_command"}


def quick_status(state, me):
    if me is None:
        return "## Error: not_logged_in (session expired)\n"
    lines = ["## G,game_id,'opponent_handle',player_color,move_id"]
    for g in sorted(state.games.values(), key=lambda g: g["id"]):
        if running(g) and player_to_move(g) == me:
            opp = state.users[g["white"] if me == g["black"] else g["black"]]
            lines.append("G,%d,'%s',%s,%d" % (g["id"], opp["name"], to_move(g), g["move_id"]))
    lines.append("## M,message_id,'sender','subject'")
    for m in sorted(state.messages.values(), key=lambda m: m["id"]):
        if m["to"] == me:
            sender = state.users[m["from"]]["name"] if m["from"] else ""
            lines.append("M,%d,'%s','%s'" % (m["id"], sender, m["subject"]))
    return "\n".join(lines) + "\n"


class Handler(http.server.BaseHTTPRequestHandler):
    state = None

    def session_user(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "session" and value in self.state.sessions:
                return self.state.sessions[value]
        return None

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        page, headers = os.path.basename(url.path), []
        with self.state.lock:
            me = self.session_user()
            if page == "login.php":
                u = self.state.user_by_name(q.get("userid", ""))
                if u is None or u["password"] != q.get("passwd"):
                    body = "#Error: wrong_userid_or_password"
                else:
                    token = secrets.token_hex(8)
                    self.state.sessions[token] = u["id"]
                    headers.append(("Set-Cookie", "session=%s; path=/" % token))
                    body = "Ok"
            elif page == "quick_do.php":
                body = json.dumps(quick_do(self.state, me, q))
            elif page == "quick_status.php":
                body = quick_status(self.state, me)
            elif page == "sgf.php" and int(q.get("gid", "0") or 0) in self.state.games:
                body = sgf(self.state, self.state.games[int(q["gid"])])
            else:
                self.send_error(404)
                return
        data = body.encode("utf-8")
        self.send_response(200)
        for h in headers:
            self.send_header(*h)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "dgs_data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
