#!/usr/bin/env python3
"""Writes the binary resource packs src/main/resources/0, 1, 3, 6 and 7.

/0 sprite sheets, /1 language texts, /3 images, /6 sounds, /7 levels.
All art is blank placeholder art: every frame and image is one flat colour.
Every pack is: int count, then per entry int length + bytes (big-endian).
"""
import os
import random
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(entries):
    return struct.pack(">i", len(entries)) + b"".join(
        struct.pack(">i", len(e)) + e for e in entries)


def unpack(data):
    (count,), pos, out = struct.unpack_from(">i", data), 4, []
    for _ in range(count):
        (n,) = struct.unpack_from(">i", data, pos)
        out.append(data[pos + 4:pos + 4 + n])
        pos += 4 + n
    assert pos == len(data)
    return out


def png(w, h, rects):
    """RGBA PNG of w x h, transparent except the given (x, y, w, h, rgba) rectangles."""
    px = [bytearray(4 * w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        for row in px[y:y + rh]:
            row[4 * x:4 * (x + rw)] = bytes(c) * rw
    raw = b"".join(b"\0" + bytes(r) for r in px)

    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- /0 sprite sheets
def rgba(c):
    return tuple(c) + (255,) if len(c) == 3 else tuple(c)


def light(c, d=50):
    return tuple(min(255, v + d) for v in c[:3])


def sheet(frames, anims=()):
    """frames: list of (w, h, colour); laid out left to right in one row."""
    x, rects, table = 0, [], []
    for w, h, c in frames:
        rects.append((x, 0, w, h, rgba(c)))
        table.append((x, 0, w, h, 0, 0))
        x += w
    img = png(x, max(h for _, h, _ in frames), rects)
    out = struct.pack(">i", len(img)) + img + struct.pack(">h", len(table))
    out += b"".join(struct.pack(">6h", *f) for f in table)
    out += struct.pack(">h", len(anims))
    return out + b"".join(struct.pack(">h%dh" % len(a), len(a), *a) for a in anims)


TILE_COLOURS = [(230, 40, 40), (40, 200, 60), (50, 90, 240), (240, 220, 40), (250, 140, 20),
                (40, 220, 220), (220, 50, 220), (150, 40, 40), (235, 235, 235)]
SIZES = [5, 6, 7, 8, 9]
TILE_SIDE = [14, 12, 10, 8, 7]
GRID = [20, 17, 14, 12, 11]
GOLDS = [(200, 160, 30), (230, 190, 40), (255, 220, 60)]
GREY, WHITE = (128, 128, 128), (240, 240, 240)


def sprite_sheets():
    s = [None] * 26
    s[0] = sheet([(40, 40, (g, g, g)) for g in (230, 210, 190, 170)], [[0] * 3 + [1] * 3 + [2] * 3 + [3] * 3])
    s[1] = sheet([(8, 8, GREY)])
    buttons = [(40, 160, 60), (110, 110, 110), (40, 80, 200), (200, 40, 40)]
    s[2] = sheet([(48, 48, c) for b in buttons for c in (b, light(b))], [[i] for i in range(8)])
    s[3] = sheet([(40, 50, c) for c in ((40, 48, 60), (46, 54, 66), (52, 60, 72), (58, 66, 78))], [[0, 1, 2, 3, 2, 1]])
    tan, hues = (190, 160, 110), [(200, 120, 40), (60, 120, 200), (60, 170, 80)]
    s[4] = sheet([(16, 16, tan)] * 8 + [(16, 16, (235, 220, 190)), (180, 40, GREY)]
                 + [(180, 40, g) for g in GOLDS] + [(60, 60, c) for h in hues for c in (h, light(h))])
    for i in (5, 6, 7):
        s[i] = sheet([(300, 80, GREY), (300, 80, (200, 50, 50)), (300, 80, (50, 170, 70))])
    locked = [(60, 60, (70, 70, 70))] + [(60, 60, (110, 110, 110))]
    cells = [(60, 80, 160), (70, 110, 200), (110, 150, 220), (220, 190, 70)]
    s[8] = sheet(locked + [(60, 60, c) for c in cells] + [(60, 60, light(c, 40)) for c in cells])
    s[9] = sheet([(80, 100, (250, 150, 40)), (80, 100, (240, 130, 30))], [[0] * 5 + [1] * 5])
    s[10] = sheet([(16, 60, (20, 90, 90)), (120, 20, (120, 210, 210)), (140, 30, WHITE), (20, 20, GREY)]
                  + [(20, 20, g) for g in GOLDS] + [(8, 12, GREY)] * 9 + [(8, 12, WHITE)] * 2
                  + [(24, 24, (200, 200, 200)), (24, 24, (255, 255, 255))] + [(8, 12, WHITE)] * 6 + [(4, 12, GREY)])
    for i, side in enumerate(TILE_SIDE):
        s[11 + i] = sheet([(side, side, c) for c in TILE_COLOURS])
    for i, g in enumerate(GRID):
        t = max(2, g // 3)
        links = [f for c in TILE_COLOURS for f in ((g + 1 + t, t, c), (t, g + 1 + t, c))]
        s[16 + i] = sheet(links + [(g, g, (255, 255, 255, 110))], [[18]])
        s[21 + i] = sheet([(g, g, (60, 60, 70))])
    return s


# ---------------------------------------------------------------- /1 languages
EN = ["Exit", "Back", "Language", "OK", "English", "Deutsch", "Continue", "Français", "Main menu",
      "Menu", "Sound on/off", "Next", "Previous", "Play", "Press any key", "Tap to continue", "Options",
      "Loading", "Yes", "No", "Resume", "About",
      "A puzzle game. Join the two dots of each colour with a path. Paths may not cross each other, "
      "so plan every route with care. Each solved level opens the next one, and you fill the library "
      "level by level, earning up to three stars for a quick solution. Version 1.0. "
      "Use up and down to scroll this text. Have fun!",
      "Choose language", "Enable sound?", "The screen is too small for this game. Press select to exit.",
      "The screen is too small for this game. Tap to exit.", "Exit the game?", "Level", "Levels",
      "Drag from a dot to draw a path to the other dot of the same colour. Join every pair to clear "
      "the level. Finish quickly to earn all three stars. The pause button or the left soft key pauses the game at any time.",
      "Level cleared", "Level failed", "Time", "Stars", "Locked", "Library", "Score", "Retry", "Next level",
      "Restart", "Paused", "Sound on", "Sound off", "Help", "Best", "Moves", "Page", "Select", "Cancel",
      "Yes, exit", "Time is up", "All pairs joined", "Well done",
      "Move the cursor with the arrow keys. Press select on a dot to start its path, move to extend it, "
      "and press select again to end it. Join every pair to clear the level. The left soft key pauses the game."]
DE = ["Beenden", "Zurück", "Sprache", "OK", "English", "Deutsch", "Weiter", "Français", "Hauptmenü",
      "Menü", "Ton an/aus", "Weiter", "Zurück", "Spielen", "Beliebige Taste drücken", "Zum Fortfahren tippen",
      "Optionen", "Lädt", "Ja", "Nein", "Fortsetzen", "Info",
      "Ein Denkspiel. Verbinde die beiden Punkte jeder Farbe mit einem Weg. Wege dürfen sich nicht "
      "kreuzen, also plane jede Strecke sorgfältig. Jedes gelöste Level öffnet das nächste, und so füllst "
      "du die Bibliothek Level für Level und verdienst bis zu drei Sterne für eine schnelle Lösung. "
      "Version 1.0. Mit oben und unten blätterst du durch diesen Text.",
      "Sprache wählen", "Ton einschalten?", "Der Bildschirm ist zu klein für dieses Spiel. Drücke Auswahl zum Beenden.",
      "Der Bildschirm ist zu klein für dieses Spiel. Tippe zum Beenden.", "Spiel beenden?", "Level", "Level",
      "Ziehe von einem Punkt aus einen Weg zum anderen Punkt derselben Farbe. Verbinde jedes Paar, um das "
      "Level zu schaffen. Sei schnell, um drei Sterne zu verdienen. Die Pausentaste oder die linke Softtaste "
      "hält das Spiel an.",
      "Level geschafft", "Level verloren", "Zeit", "Sterne", "Gesperrt", "Bibliothek", "Punkte", "Nochmal",
      "Nächstes Level", "Neu starten", "Pause", "Ton an", "Ton aus", "Hilfe", "Bestwert", "Züge", "Seite",
      "Auswählen", "Abbrechen", "Ja, beenden", "Die Zeit ist um", "Alle Paare verbunden", "Gut gemacht",
      "Bewege den Cursor mit den Pfeiltasten. Drücke Auswahl auf einem Punkt, um seinen Weg zu beginnen, "
      "bewege dich, um ihn zu verlängern, und drücke erneut Auswahl, um ihn zu beenden. Verbinde jedes Paar, "
      "um das Level zu schaffen. Die linke Softtaste hält das Spiel an."]
FR = ["Quitter", "Retour", "Langue", "OK", "English", "Deutsch", "Continuer", "Français", "Menu principal",
      "Menu", "Son oui/non", "Suivant", "Précédent", "Jouer", "Appuyez sur une touche", "Touchez pour continuer",
      "Options", "Chargement", "Oui", "Non", "Reprendre", "À propos",
      "Un jeu de réflexion. Reliez les deux points de chaque couleur par un chemin. Les chemins ne "
      "peuvent pas se croiser, alors préparez bien chaque tracé. Chaque niveau réussi ouvre le suivant : "
      "vous remplissez la bibliothèque niveau par niveau et gagnez jusqu'à trois étoiles pour une solution "
      "rapide. Version 1.0. Utilisez haut et bas pour faire défiler ce texte.",
      "Choisissez la langue", "Activer le son ?", "L'écran est trop petit pour ce jeu. Appuyez sur sélection pour quitter.",
      "L'écran est trop petit pour ce jeu. Touchez pour quitter.", "Quitter le jeu ?", "Niveau", "Niveaux",
      "Faites glisser depuis un point pour tracer un chemin jusqu'à l'autre point de la même couleur. "
      "Reliez chaque paire pour réussir le niveau. Finissez vite pour gagner trois étoiles. Le bouton pause "
      "ou la touche gauche met le jeu en pause.",
      "Niveau réussi", "Niveau échoué", "Temps", "Étoiles", "Verrouillé", "Bibliothèque", "Score", "Réessayer",
      "Niveau suivant", "Recommencer", "Pause", "Son activé", "Son coupé", "Aide", "Record", "Coups", "Page",
      "Sélectionner", "Annuler", "Oui, quitter", "Temps écoulé", "Toutes les paires reliées", "Bravo",
      "Déplacez le curseur avec les flèches. Appuyez sur sélection sur un point pour commencer son chemin, "
      "déplacez-vous pour le prolonger, puis appuyez de nouveau sur sélection pour le terminer. Reliez chaque "
      "paire pour réussir le niveau. La touche gauche met le jeu en pause."]


# ---------------------------------------------------------------- /3 images, /6 sounds
def wav(samples=800, rate=8000):
    data = bytes([128]) * samples
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data)


# ---------------------------------------------------------------- /7 levels
VALUES = [0, 1, 2, 3, 4, 5, 7, 8, 9]


def make_paths(n, pairs, rng):
    """Disjoint random-walk paths of at least 3 orthogonally adjacent cells each."""
    while True:
        used, paths = set(), []
        for k in range(pairs):
            free = [(c, r) for c in range(n) for r in range(n) if (c, r) not in used]
            room = len(free) - 3 * (pairs - k - 1)  # leave room for the remaining pairs
            for _ in range(50):
                path = [rng.choice(free)]
                target = rng.randint(3, max(3, min(2 * n, room)))
                while len(path) < target:
                    c, r = path[-1]
                    nxt = [p for p in ((c + 1, r), (c - 1, r), (c, r + 1), (c, r - 1))
                           if 0 <= p[0] < n and 0 <= p[1] < n and p not in used and p not in path]
                    if not nxt:
                        break
                    path.append(rng.choice(nxt))
                if len(path) >= 3:
                    break
            else:
                break
            used.update(path)
            paths.append(path)
        if len(paths) == pairs:
            return paths


def ints(*v):
    return struct.pack(">%di" % len(v), *v)


def level(i):
    rng = random.Random(i)
    n = SIZES[i // 4]
    lo = {5: 4, 6: 5, 7: 6, 8: 7, 9: 8}[n]
    pairs = rng.randint(lo, lo + 1)
    paths = make_paths(n, pairs, rng)
    props = [(b"time", 60 + 15 * n)] if i % 4 == 3 else []
    out = ints(0, 0, n, n, 16, 16, len(props))
    out += b"".join(ints(len(k)) + k + ints(v) for k, v in props)
    out += ints(1, 1, 0, 1, 2 * pairs)
    for v, path in zip(VALUES, paths):
        for c, r in (path[0], path[-1]):
            out += ints(v, 0, c * 16, (r + 1) * 16, 16, 16, 0)
    return out + ints(0), paths, props


def check_level(data, paths):
    """Parse a level back and check its dots against the generating paths."""
    pos = [0]

    def rd():
        pos[0] += 4
        return struct.unpack_from(">i", data, pos[0] - 4)[0]
    assert rd() == 0 and rd() == 0
    n, m, tw, th = rd(), rd(), rd(), rd()
    assert n == m and (tw, th) == (16, 16)
    props = {}
    for _ in range(rd()):
        k = rd()
        key = data[pos[0]:pos[0] + k].decode("ascii")
        pos[0] += k
        props[key] = rd()
    assert rd() == 1 and rd() == 1 and rd() == 0 and rd() == 1
    dots = {}
    for _ in range(rd()):
        v, name, x, y, w, h, pc = (rd() for _ in range(7))
        assert name == 0 and (w, h) == (16, 16) and pc == 0 and v in VALUES
        dots.setdefault(v, []).append((x // 16, y // 16 - 1))
    assert rd() == 0 and pos[0] == len(data)
    cells = [p for path in paths for p in path]
    assert len(cells) == len(set(cells))
    for v, path in zip(VALUES, paths):
        assert len(path) >= 3 and sorted(dots.pop(v)) == sorted([path[0], path[-1]])
        assert all(0 <= c < n and 0 <= r < n for c, r in path)
        assert all(abs(a[0] - b[0]) + abs(a[1] - b[1]) == 1 for a, b in zip(path, path[1:]))
    assert not dots
    return n, props


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    levels = [level(i) for i in range(20)]
    files = {
        "0": sprite_sheets(),
        "1": [("\n".join(t)).encode("utf-8") for t in (EN, DE, FR)],
        "3": [png(w, h, [(0, 0, w, h, rgba(c))]) for w, h, c in
              ((200, 100, (60, 110, 190)), (360, 640, (45, 55, 70)), (360, 640, (12, 16, 40)))],
        "6": [wav() for _ in range(3)],
        "7": [data for data, _, _ in levels],
    }
    for name, entries in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(pack(entries))
    # Parse everything back.
    read = {k: unpack(open(os.path.join(OUT, k), "rb").read()) for k in files}
    assert [len(read[k]) for k in "01367"] == [26, 3, 3, 3, 20]
    for e in read["0"]:
        (ln,) = struct.unpack_from(">i", e)
        assert e[4:12] == b"\x89PNG\r\n\x1a\n"
        (frames,) = struct.unpack_from(">h", e, 4 + ln)
        p = 6 + ln + 12 * frames
        for _ in range(struct.unpack_from(">h", e, p)[0]):
            p += 2 + 2 * struct.unpack_from(">h", e, p + 2)[0]
        assert p + 2 == len(e)
    for t in read["1"]:
        lines = t.decode("utf-8").split("\n")
        assert len(lines) == 55 and all(lines)
    for i, (data, (_, paths, _)) in enumerate(zip(read["7"], levels)):
        n, props = check_level(data, paths)
        print("level %2d: size %d, pairs %d, time %s" % (i, n, len(paths), props.get("time", "-")))
    for k in files:
        print("/%s: %d entries, %d bytes" % (k, len(read[k]), os.path.getsize(os.path.join(OUT, k))))


if __name__ == "__main__":
    main()
