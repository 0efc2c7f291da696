#!/usr/bin/env python3
"""Build step run by Maven before compiling (pom.xml, exec-maven-plugin).

Usage: android_resources.py TARGET_DIR FRAMEWORK_RES_APK ANDROID_ALL_JAR

1. Unpacks the AARs that maven-dependency-plugin copied to TARGET_DIR/aars, and puts their classes
   into TARGET_DIR/classes so that they are on the compile and test class paths.
2. Rewrites the libraries' resources where Debian's aapt (aapt1) can't read AAPT2's forms.
3. Builds fw-extra.apk: the framework resources the libraries name that framework-res.apk
   lacks (it is older than the API level the libraries target), with their ids from android-all.
4. Links the app's and the libraries' resources with aapt into TARGET_DIR/resources.apk.
5. Writes and compiles each library's R class, with the ids of the linked table.
6. Fails where a shipped resource's id differs from the committed R.java.
7. Writes the test_config.properties through which Robolectric finds the app.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET, FRAMEWORK_RES, ANDROID_ALL = sys.argv[1:4]
APP_PACKAGE = "ir.zenvatro.sampadius"
DEFAULTS = {"color": "#00000000", "dimen": "0dp", "string": "", "integer": "0", "bool": "false",
            "drawable": "#00000000", "fraction": "0%"}


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit(" ".join(cmd[:2]) + " failed:\n" + result.stdout + result.stderr)
    return result.stdout


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(f"{TARGET}/aars/*.aar")):
        out = f"{TARGET}/aar/{os.path.basename(aar)[:-4]}"
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [f"{out}/classes.jar"] + glob.glob(f"{out}/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(f"{TARGET}/classes",
                                 [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        libs.append(out)
    return libs


def rewrite_library_res(libs):
    macros, fractions = {}, set()
    values_files, other_files = [], []
    for lib in libs:
        for path in glob.glob(f"{lib}/res/*/*.xml"):
            (values_files if os.path.basename(os.path.dirname(path)).startswith("values")
             else other_files).append(path)
    for path in values_files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(path)):
            macros[name] = value.strip()
    for path in values_files:
        text = read(path)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)
        fractions.update(re.findall(r'<dimen name="([^"]+)">[^<]*%</dimen>', text))
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
        write(path, text)
    for path in values_files + other_files:
        text = read(path)
        if path in other_files:
            text = text.replace('"@id/', '"@+id/')
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        write(path, re.sub(r"@dimen/([\w.]+)", lambda m: "@fraction/" + m.group(1) if m.group(1) in fractions else m.group(0), text))


def framework_extra(res_dirs):
    """The framework resources named in res_dirs that framework-res.apk lacks, as an include apk."""
    dump = run("aapt", "dump", "resources", FRAMEWORK_RES)
    present = set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+):", dump))
    counts = {int(i) + 1: int(n) for i, n in re.findall(r"type (\d+) configCount=\d+ entryCount=(\d+)", dump)}
    named = set()
    for res in res_dirs:
        for path in glob.glob(f"{res}/*/*.xml"):
            text = read(path)
            named.update(f"{t}/{n}" for t, n in re.findall(r"@\*?android:(\w+)/([\w.]+)", text))
            named.update(f"attr/{n}" for n in re.findall(r"\?android:(?:attr/)?([\w.]+)", text))
            named.update(f"attr/{n}" for n in re.findall(r'\bandroid:(\w+)\s*=', text))
            named.update(f"attr/{n}" for n in re.findall(r'name="android:(\w+)"', text))
    missing = sorted(named - present)
    ids = {}
    for t in sorted({m.split("/")[0] for m in missing}):
        for name, value in re.findall(r"int (\w+) = (-?\d+);", run("javap", "-cp", ANDROID_ALL, "-constants", f"android.R${t}")):
            ids[f"{t}/{name}"] = int(value) & 0xFFFFFFFF
    # aapt keeps the entry count of the first include's type, so each type here that framework-res
    # also has gets one unnamed entry past framework-res's last, and this apk is included first.
    pads = {}
    for m in missing:
        value = ids.get(f"{m.split('/')[0]}/{m.split('/')[1].replace('.', '_')}")
        if value is not None and (value >> 16) & 0xFF in counts:
            pads[m.split("/")[0] + "/zzPad"] = 0x01000000 | (value & 0xFF0000) | counts[(value >> 16) & 0xFF]
    entries, public = [], []
    for m in missing + sorted(pads):
        t, name = m.split("/")
        value = pads.get(m, ids.get(f"{t}/{name.replace('.', '_')}"))
        if value is None or (t == "attr" and value >> 16 != 0x0101):
            continue
        if t == "attr":
            entries.append(f'<attr name="{name}"/>')
        elif t == "style":
            entries.append(f'<style name="{name}" parent=""/>')
        elif t in DEFAULTS:
            entries.append(f'<item type="{t}" name="{name}">{DEFAULTS[t]}</item>')
        else:
            continue
        public.append(f'<public type="{t}" name="{name}" id="0x{value:08x}"/>')
    base = f"{TARGET}/fw-extra"
    shutil.rmtree(base, ignore_errors=True)
    write(f"{base}/res/values/values.xml", "<resources>\n" + "\n".join(entries + public) + "\n</resources>\n")
    write(f"{base}/AndroidManifest.xml", '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run("aapt", "package", "-f", "-x", "-M", f"{base}/AndroidManifest.xml", "-S", f"{base}/res",
        "-I", FRAMEWORK_RES, "-F", f"{TARGET}/fw-extra.apk")


def link(libs):
    lib_res = [f"{lib}/res" for lib in libs if os.path.isdir(f"{lib}/res")]
    framework_extra(["src/main/res"] + lib_res)
    shutil.rmtree(f"{TARGET}/aapt-r", ignore_errors=True)
    os.makedirs(f"{TARGET}/aapt-r")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", f"{TARGET}/fw-extra.apk", "-I", FRAMEWORK_RES,
           "-F", f"{TARGET}/resources.apk", "-J", f"{TARGET}/aapt-r", "--output-text-symbols", f"{TARGET}/aapt-r"]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    for res in ["src/main/res"] + lib_res:
        cmd += ["-S", res]
    run(*cmd)
    return symbols(f"{TARGET}/aapt-r/R.txt")


def symbols(path):
    table = {}
    for line in read(path).splitlines():
        java_type, res_type, name, value = line.split(" ", 3)
        table[(res_type, name)] = (java_type, value)
    return table


def library_r_classes(libs, linked):
    sources = []
    for lib in libs:
        if not os.path.exists(f"{lib}/R.txt") or not read(f"{lib}/R.txt").strip():
            continue
        package = re.search(r'package="([^"]+)"', read(f"{lib}/AndroidManifest.xml")).group(1)
        classes = {}
        for key, (java_type, value) in symbols(f"{lib}/R.txt").items():
            java_type, value = linked.get(key, (java_type, value))
            field = f"        public static final {java_type} {key[1]} = {value};"
            classes.setdefault(key[0], []).append(field.replace("= {", "= new int[] {"))
        body = "".join(f"    public static final class {t} {{\n" + "\n".join(fields) + "\n    }\n"
                       for t, fields in sorted(classes.items()))
        path = f"{TARGET}/library-r/{package.replace('.', '/')}/R.java"
        write(path, f"package {package};\n\npublic final class R {{\n{body}}}\n")
        sources.append(path)
    run("javac", "-nowarn", "-encoding", "UTF-8", "-d", f"{TARGET}/classes", *sources)


def check_app_ids(linked):
    committed = read(f"src/main/java/{APP_PACKAGE.replace('.', '/')}/R.java")
    wrong = []
    for res_type, body in re.findall(r"class (\w+) \{(.*?)\n    \}", committed, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            shipped = linked.get((res_type, name))
            if shipped and int(shipped[1], 16) != int(value):
                wrong.append(f"{res_type}/{name}: linked {shipped[1]}, R.java 0x{int(value):08x}")
    if wrong:
        sys.exit("Resource ids differ from R.java (pin them in res/values/public.xml):\n" + "\n".join(wrong))


def robolectric_config():
    base = os.getcwd()
    write(f"{TARGET}/test-classes/com/android/tools/test_config.properties",
          f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n"
          f"android_resource_apk={TARGET}/resources.apk\n"
          f"android_merged_assets={base}/src/main/assets\n"
          f"android_custom_package={APP_PACKAGE}\n")


libraries = unpack_aars()
rewrite_library_res(libraries)
table = link(libraries)
library_r_classes(libraries, table)
check_app_ids(table)
robolectric_config()
