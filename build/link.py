#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1) and puts the libraries' classes on the class path.

Run by Maven (generate-sources) from the project root, after the AARs were copied to target/aar:
  - each AAR's classes.jar and libs/*.jar are unpacked into target/classes;
  - each AAR's res/ is copied to target/res/<package>, rewritten into a form aapt v1 reads;
  - src/main/res and the library resources are linked into target/app.apk, with a public.xml
    generated from the committed R classes so that their numeric ids hold;
  - the libraries' R classes go to target/generated-sources/r (the committed
    com.example.smarthomesecurity.R and androidx.fragment.R are the ones compiled).
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
AARS, LIBRES, GEN = os.path.join(T, "aar"), os.path.join(T, "res"), os.path.join(T, "generated-sources", "r")
PUBLIC = os.path.join(T, "res-public")
APK = os.path.join(T, "app.apk")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src", "main", "res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED = {"com.example.smarthomesecurity": "src/main/java/com/example/smarthomesecurity/R.java",
             "androidx.fragment": "src/main/java/androidx/fragment/R.java"}
# aapt v1 forces attr to type 0x01, so neither attr nor what the R classes put at 0x01 can be pinned.
UNPINNABLE = {"attr", "anim", "styleable"}


def newest(*paths):
    t = 0
    for p in paths:
        if os.path.isfile(p):
            t = max(t, os.path.getmtime(p))
        for d, _, fs in os.walk(p) if os.path.isdir(p) else ():
            for f in fs:
                t = max(t, os.path.getmtime(os.path.join(d, f)))
    return t


def unpack_classes(aar, zf):
    out = os.path.join(T, "classes")
    jars = [n for n in zf.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
    for name in jars:
        tmp = os.path.join(T, "aar-jar.tmp")
        with open(tmp, "wb") as f:
            f.write(zf.read(name))
        with zipfile.ZipFile(tmp) as jar:
            for entry in jar.namelist():
                if entry.endswith("/") or entry.startswith("META-INF/MANIFEST"):
                    continue
                jar.extract(entry, out)
        os.remove(tmp)


def inline_macros(text, macros):
    for _ in range(10):
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        if new == text:
            break
        text = new
    return text


def rewrite_values(text, macros):
    text = re.sub(r"\s*<macro name=\"[^\"]+\">.*?</macro>", "", text, flags=re.S)
    text = inline_macros(text, macros)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\">\s*</id>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    # android:lStar is API 31: core's ColorStateListItem gets a local attr whose R field keeps its name.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def copy_res(src, dest, macros):
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dest, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            if folder.startswith("values"):
                text = rewrite_values(text, macros)
            else:
                text = inline_macros(text, macros).replace('"@id/', '"@+id/')
            open(d, "w", encoding="utf-8").write(text)


def prepare_libraries():
    """Unpacks every AAR; returns the packages of those with resources and their res folders."""
    shutil.rmtree(LIBRES, ignore_errors=True)
    packages, dirs, raw = [], [], []
    for aar in sorted(os.listdir(AARS)):
        with zipfile.ZipFile(os.path.join(AARS, aar)) as zf:
            unpack_classes(aar, zf)
            manifest = zf.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
            res = [n for n in zf.namelist() if n.startswith("res/") and not n.endswith("/")]
            if not res:
                continue
            tmp = os.path.join(T, "aar-res", package)
            shutil.rmtree(tmp, ignore_errors=True)
            for n in res:
                zf.extract(n, tmp)
            raw.append((package, os.path.join(tmp, "res")))
    macros = {}
    for _, res in raw:
        for d in os.listdir(res):
            if d.startswith("values"):
                for f in os.listdir(os.path.join(res, d)):
                    text = open(os.path.join(res, d, f), encoding="utf-8").read()
                    macros.update(re.findall(r"<macro name=\"([^\"]+)\">(.*?)</macro>", text, flags=re.S))
    for package, res in raw:
        dest = os.path.join(LIBRES, package)
        copy_res(res, dest, macros)
        dirs.append(dest)
        if package != "androidx.fragment":
            packages.append(package)
    return packages, dirs


def aapt(res_dirs, packages, gen):
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-m", "-M", MANIFEST,
           "-I", FRAMEWORK, "-F", APK, "-J", gen, "--extra-packages", ":".join(packages)]
    for d in res_dirs:
        cmd += ["-S", d]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode != 0:
        sys.exit("aapt failed:\n" + run.stderr)


def linked_resources():
    dump = subprocess.run(["aapt", "dump", "resources", APK], capture_output=True, text=True, check=True).stdout
    return {(t, n): int(i, 16) for i, t, n in re.findall(r"resource (0x[0-9a-f]+) [\w.]+:(\w+)/([\w.]+):", dump)}


def committed_ids():
    ids = {}
    for path in COMMITTED.values():
        kind = None
        for line in open(os.path.join(ROOT, path), encoding="utf-8"):
            m = re.search(r"static final class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.search(r"public static int (\w+) = (\d+);", line)
            if m and kind not in UNPINNABLE:
                ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def write_public(existing, wanted):
    by_field = {(t, n.replace(".", "_")): n for t, n in existing}
    lines, ids, missing, pinned = [], [], [], {}
    for (kind, field), value in sorted(wanted.items()):
        name = by_field.get((kind, field))
        if name is None:
            missing.append(kind + "/" + field)
            continue
        pinned[(kind, name)] = value
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
        if kind == "id":
            ids.append('  <item type="id" name="%s"/>' % name)
    os.makedirs(os.path.join(PUBLIC, "values"), exist_ok=True)
    with open(os.path.join(PUBLIC, "values", "public.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(ids + lines) + "\n</resources>\n")
    return missing, pinned


def main():
    sources = [MANIFEST, APP_RES, AARS, __file__] + [os.path.join(ROOT, p) for p in COMMITTED.values()]
    if os.path.exists(APK) and os.path.isdir(GEN) and os.path.getmtime(APK) >= newest(*sources):
        print("link: resources up to date")
        return
    packages, lib_dirs = prepare_libraries()
    res_dirs = [APP_RES] + lib_dirs
    aapt(res_dirs, packages, GEN)
    wanted = committed_ids()
    missing, pinned = write_public(linked_resources(), wanted)
    aapt([PUBLIC] + res_dirs, packages, GEN)
    for package in COMMITTED:
        generated = os.path.join(GEN, package.replace(".", "/"), "R.java")
        if os.path.exists(generated):
            os.remove(generated)
    linked = linked_resources()
    moved = ["%s/%s" % k for k, v in pinned.items() if linked.get(k) != v]
    print("link: %d resources linked into %s" % (len(linked), os.path.relpath(APK)))
    print("link: not pinned (aapt v1 forces attr to type 0x01): the R classes' attr, anim and styleable entries")
    print("link: %d committed R entries have no resource and stay unlinked" % len(missing))
    if moved:
        sys.exit("link: pinned ids did not hold: " + ", ".join(moved))


if __name__ == "__main__":
    main()
