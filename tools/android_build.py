"""Build step that stands in for the Android Gradle plugin: unpacks the AARs' classes, links the
app's and the libraries' resources with Debian's aapt (R.java and resources.ap_) and builds the
native library stand-in from stubs/native with gcc.

Usage: android_build.py <project dir> <build dir> <java home>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, build, java_home = sys.argv[1:4]
aars = os.path.join(build, "aars")
res_root = os.path.join(build, "aar-res")
framework = os.path.join(aars, "android-all-14.jar")


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith(".class"):
                jar.extract(name, dest)


def rewrite(text, macros):
    # aapt's parser refuses these forms that the newer AAPT2 accepts.
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'"@id/', '"@+id/', text)
    return text


def prepare_aars():
    packages = []
    stamp = os.path.join(res_root, ".done")
    fresh = not os.path.exists(stamp)
    for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(build, "test-classes" if name.startswith("androidx.test") else "classes")
        with zipfile.ZipFile(aar) as z:
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            if not fresh:
                continue
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(io.BytesIO(z.read(entry)), dest)
            entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            macros = {}
            for e in entries:
                if e.endswith(".xml"):
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(e).decode()):
                        macros[m.group(1)] = m.group(2)
            for e in entries:
                out = os.path.join(res_root, name, e)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(e)
                if e.endswith(".xml"):
                    data = rewrite(data.decode(), macros).encode()
                with open(out, "wb") as f:
                    f.write(data)
    if fresh:
        with open(stamp, "w") as f:
            f.write("ok")
    return packages


def link(packages):
    gen = os.path.join(build, "generated-sources", "r")
    assets = os.path.join(build, "assets")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(assets, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
    for res in sorted(glob.glob(os.path.join(res_root, "*", "res"))):
        cmd += ["-S", res]
    others = sorted(set(p for p in packages if p != "com.oops.eros"))
    cmd += ["--extra-packages", ":".join(others), "-I", framework, "-A", assets,
            "-F", os.path.join(build, "resources.ap_")]
    subprocess.run(cmd, check=True)


def native():
    out = os.path.join(build, "native")
    os.makedirs(out, exist_ok=True)
    include = os.path.join(java_home, "include")
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I" + include, "-I" + os.path.join(include, "linux"),
                    "-o", os.path.join(out, "liberos.so"), os.path.join(base, "stubs/native/eros.c")], check=True)


link(prepare_aars())
native()
