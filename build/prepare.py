#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Unpacks the AndroidX/Material AARs that maven-dependency-plugin copied to target/aars: their classes
   into target/classes (test-only AARs into target/test-classes), their res/ for aapt.
2. Writes a public.xml that keeps the ids of src/main/java/com/alronia/gogogo/R.java for the resources
   that exist in src/main/res.
3. Links the resources with Debian's aapt against framework-res.apk into target/resources.ap_ and checks
   that every app resource got R.java's number.
4. Writes the libraries' R classes (from each AAR's R.txt, with the linked ids) and the
   test_config.properties that tells Robolectric where the resources and the manifest are.
"""
import glob, io, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.getcwd()
T = os.path.abspath(sys.argv[1])
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/alronia/gogogo/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def write_if_changed(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path) and open(path, encoding="utf-8").read() == text:
        return
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def extract_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith(".class"):
                out = os.path.join(dest, entry)
                if not os.path.exists(out):
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as f:
                        f.write(jar.read(entry))


def unpack_aars():
    """Returns [(name, package, res dir or None, R.txt text)] of the main AARs."""
    libs = []
    main = set(os.listdir(os.path.join(T, "aars/main")))
    for folder, dest in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aars", folder, "*.aar"))):
            name = os.path.basename(aar)[:-4]
            if folder == "test" and name + ".aar" in main:
                continue
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                        extract_jar(z.read(entry), os.path.join(T, dest))
                if folder == "test":
                    continue
                res = os.path.join(T, "aar-res", name)
                has_res = False
                for entry in z.namelist():
                    if entry.startswith("res/") and not entry.endswith("/"):
                        has_res = True
                        out = os.path.join(res, entry)
                        if not os.path.exists(out):
                            os.makedirs(os.path.dirname(out), exist_ok=True)
                            with open(out, "wb") as f:
                                f.write(z.read(entry))
                package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
                libs.append((name, package, os.path.join(res, "res") if has_res else None, rtxt))
    return libs


def r_java_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static (?:final )?int (\w+) = (\d+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def app_resources():
    """{(type, R name): real name} of every resource in src/main/res; ids declared only by @+id/ are marked."""
    found, plus_ids = {}, set()
    for folder in sorted(os.listdir(RES)):
        path = os.path.join(RES, folder)
        kind = folder.split("-")[0]
        for file in sorted(os.listdir(path)):
            full = os.path.join(path, file)
            if kind == "values":
                for el in ET.parse(full).getroot():
                    name = el.get("name")
                    if name is None:
                        continue
                    tag = el.tag
                    if tag in ("string-array", "integer-array"):
                        tag = "array"
                    elif tag == "item":
                        tag = el.get("type")
                    elif tag == "declare-styleable":
                        continue
                    found[(tag, name.replace(".", "_"))] = name
            else:
                found[(kind, file.split(".")[0])] = file.split(".")[0]
                if file.endswith(".xml"):
                    for name in re.findall(r'"@\+id/(\w+)"', open(full, encoding="utf-8").read()):
                        plus_ids.add(name)
    for name in plus_ids:
        if ("id", name) not in found:
            found[("id", name)] = name
    return found, plus_ids


def write_public(ids, found, plus_ids):
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    lines += ['    <item type="id" name="%s"/>' % name for name in sorted(plus_ids)]
    for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
        if (kind, name) in found and kind != "anim":
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, found[(kind, name)], value))
    lines.append("</resources>")
    write_if_changed(os.path.join(T, "public-res/values/public.xml"), "\n".join(lines) + "\n")


def link(libs):
    order = sorted(libs, key=lambda l: (0 if l[0].startswith("material") else 1 if l[0].startswith("preference")
                                        else 3 if l[0].startswith("appcompat-1") else 2, l[0]))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-S", RES, "-S", os.path.join(T, "public-res")]
    for lib in order:
        if lib[2]:
            cmd += ["-S", lib[2]]
    gen = os.path.join(T, "aapt-gen")
    os.makedirs(gen, exist_ok=True)
    cmd += ["-J", gen, "--output-text-symbols", gen, "-F", os.path.join(T, "resources.ap_")]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode != 0:
        sys.exit("aapt failed:\n" + run.stderr)
    linked = {}
    for line in open(os.path.join(gen, "R.txt"), encoding="utf-8"):
        parts = line.split(" ", 3)
        linked[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return linked


def write_library_r(libs, linked):
    done = set()
    for name, package, _, rtxt in libs:
        if not rtxt or package in done:
            continue
        done.add(package)
        kinds = {}
        for line in rtxt.splitlines():
            parts = line.split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in linked:
                kinds.setdefault(parts[1], []).append((parts[0], parts[2], linked[(parts[1], parts[2])][1]))
        out = ["package %s;" % package, "", "public final class R {"]
        for kind in sorted(kinds):
            out.append("    public static final class %s {" % kind)
            for jtype, field, value in kinds[kind]:
                out.append("        public static %s %s = %s;" % (jtype, field, value))
            out.append("    }")
        out.append("}")
        write_if_changed(os.path.join(T, "generated-sources/r", package.replace(".", "/"), "R.java"), "\n".join(out) + "\n")


def main():
    libs = unpack_aars()
    ids = r_java_ids()
    found, plus_ids = app_resources()
    write_public(ids, found, plus_ids)
    linked = link(libs)
    wrong = ["%s/%s: R.java %d, linked %s" % (k[0], k[1], v, linked.get(k, ("", "none"))[1])
             for k, v in ids.items() if k in found and k[0] != "anim" and linked.get(k, ("", ""))[1] != "0x%08x" % v]
    if wrong:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))
    write_library_r(libs, linked)
    write_if_changed(os.path.join(T, "test-classes/com/android/tools/test_config.properties"),
                     "android_resource_apk=%s\nandroid_merged_manifest=%s\n"
                     % (os.path.join(T, "resources.ap_"), MANIFEST))


if __name__ == "__main__":
    main()
