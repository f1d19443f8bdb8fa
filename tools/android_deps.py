#!/usr/bin/env python3
"""Dev-time tool: resolves the Android libraries listed in tools/android-deps.txt the way Gradle does and writes
one flat, fully typed dependency list into pom.xml between the BEGIN/END android-deps markers.

Why: Google's POMs name AAR dependencies without <type>aar</type> and use exact version ranges between siblings,
which Maven cannot resolve. Every artifact is therefore declared directly, with its real type, the highest version
requested anywhere in the graph (POM <dependencyManagement> counts as a constraint) and <exclusions>*:*</exclusions>.
Kotlin-multiplatform roots (a module that depends on its own "-android"/"-jvm" variant) are replaced by the variant.
POMs are fetched through Maven itself (a scratch project per round), so only the configured registry is used.
Run it only when tools/android-deps.txt changes:  python3 tools/android_deps.py
"""
import os
import re
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser("~/.m2/repository")
SKIP_GROUPS = ("org.jetbrains.kotlin",)  # exact group names; kotlin-stdlib is declared by hand with the compiler's version
NS = "{http://maven.apache.org/POM/4.0.0}"
missing = set()


def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, "%s-%s.pom" % (a, v))


def fetch(coords):
    """Downloads the POMs of coords [(g, a, v)] that are not in the local repository yet."""
    todo = [c for c in coords if not os.path.exists(pom_path(*c)) and c not in missing]
    while todo:
        deps = "".join("<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version>"
                       "<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       "</exclusion></exclusions></dependency>" % c for c in todo)
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, "pom.xml"), "w") as f:
                f.write("<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
                        "<groupId>scratch</groupId><artifactId>scratch</artifactId><version>1</version>"
                        "<dependencies>%s</dependencies></project>" % deps)
            out = subprocess.run(["mvn", "-B", "-q", "dependency:resolve"], cwd=d, capture_output=True, text=True)
        failed = {c for c in todo if not os.path.exists(pom_path(*c))}
        if not failed:
            return
        if out.returncode == 0 or len(failed) == len(todo):
            missing.update(failed)
            print("not served:", ", ".join(":".join(c) for c in sorted(failed)), file=sys.stderr)
            return
        todo = [c for c in todo if c in failed]  # others were cut off by the first failure: ask again


def text(el, tag):
    x = el.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


class Pom:
    def __init__(self, g, a, v):
        fetch([(g, a, v)])
        self.root = ET.parse(pom_path(g, a, v)).getroot()
        self.packaging = text(self.root, "packaging") or "jar"
        parent = self.root.find(NS + "parent")
        self.parent = None
        if parent is not None:
            self.parent = Pom(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version"))
        self.props = dict(self.parent.props) if self.parent else {}
        self.props.update({"project.version": v, "project.groupId": g, "pom.version": v, "version": v})
        props = self.root.find(NS + "properties")
        for p in (props if props is not None else []):
            self.props[p.tag.replace(NS, "")] = (p.text or "").strip()

    def sub(self, s):
        for _ in range(5):
            s2 = re.sub(r"\$\{([^}]+)\}", lambda m: self.props.get(m.group(1), m.group(0)), s or "")
            if s2 == s:
                break
            s = s2
        return s

    def deps(self, section):
        out, node = [], self.root
        if section == "managed":
            node = self.root.find(NS + "dependencyManagement")
            out = self.parent.deps("managed") if self.parent else []
            if node is None:
                return out
        node = node.find(NS + "dependencies")
        for d in (node if node is not None else []):
            g, a, v = (self.sub(text(d, t)) for t in ("groupId", "artifactId", "version"))
            scope = text(d, "scope") or "compile"
            if not v and section == "direct":  # version from the <dependencyManagement> of this POM or its parents
                v = next((mv for mg, ma, mv, _ in self.deps("managed") if (mg, ma) == (g, a)), None)
            if text(d, "optional") == "true" or scope in ("test", "provided", "system") or not v:
                continue
            out.append((g, a, v, scope))
        return out


def parse_version(v):
    strict = v.startswith("[")
    v = v.strip("[]()").split(",")[0].strip()
    return v, strict


def vkey(v):
    parts = re.split(r"[.\-]", v)
    return [(0, int(p), "") if p.isdigit() else (-1, 0, p) for p in parts] + [(0, 0, "~")]


def resolve(roots):
    chosen = {}
    while True:
        requests, edges, seen, poms = {}, {}, set(), {}
        frontier = [(g, a, chosen.get((g, a), v)) for g, a, v in roots]
        for g, a, v in roots:
            requests.setdefault((g, a), set()).add(v)
        while frontier:  # breadth first, one Maven run per level
            frontier = [c for c in dict.fromkeys(frontier) if (c[0], c[1]) not in seen]
            fetch(frontier)
            following = []
            for g, a, v in frontier:
                if (g, a) in seen or (g, a, v) in missing:
                    continue
                seen.add((g, a))
                pom = poms[(g, a)] = Pom(g, a, v)
                for dg, da, dv, _ in pom.deps("managed"):
                    if not dg in SKIP_GROUPS and not dv.startswith("${"):
                        requests.setdefault((dg, da), set()).add(parse_version(dv)[0])
                for dg, da, dv, _ in pom.deps("direct"):
                    if dg in SKIP_GROUPS:
                        continue
                    dv = parse_version(dv)[0]
                    requests.setdefault((dg, da), set()).add(dv)
                    edges.setdefault((g, a), set()).add((dg, da))
                    following.append((dg, da, chosen.get((dg, da), dv)))
            frontier = following
        new = {k: max(vs, key=vkey) for k, vs in requests.items() if k in seen}
        if new == {k: chosen.get(k) for k in new}:
            return new, poms, edges
        chosen.update(new)


def main():
    roots = []
    for line in open(os.path.join(ROOT, "tools", "android-deps.txt")):
        line = line.split("#")[0].strip()
        if line:
            roots.append(tuple(line.split(":")))
    chosen, poms, edges = resolve(roots)
    # Kotlin-multiplatform roots: replaced by their -android / -jvm module
    kmp = {k for k in chosen if any((k[0], k[1] + s) in edges.get(k, ()) for s in ("-android", "-jvm"))}
    entries = []
    for (g, a), v in sorted(chosen.items()):
        if (g, a) in kmp or (g, a) not in poms:
            continue
        packaging = poms[(g, a)].packaging
        if packaging == "pom":
            continue
        entries.append((g, a, v, "aar" if packaging == "aar" else "jar"))
    # consumers before their dependencies (aapt: the first -S wins)
    order, done = [], set()

    def visit(k, path=()):
        if k in done or k in path:
            return
        for parent in sorted(p for p, cs in edges.items() if k in cs):
            visit(parent, path + (k,))
        done.add(k)
        order.append(k)
    for g, a, v, t in entries:
        visit((g, a))
    rank = {k: i for i, k in enumerate(order)}
    entries.sort(key=lambda e: rank.get((e[0], e[1]), 0))
    block = "".join(
        "    <dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>"
        "</dependency>\n" % e for e in entries)
    pom = os.path.join(ROOT, "pom.xml")
    src = open(pom).read()
    src = re.sub(r"(<!-- BEGIN android-deps[^>]*-->\n).*?(\s*<!-- END android-deps -->)",
                 lambda m: m.group(1) + block.rstrip("\n") + m.group(2), src, flags=re.S)
    open(pom, "w").write(src)
    print("%d artifacts written to pom.xml" % len(entries))


if __name__ == "__main__":
    main()
