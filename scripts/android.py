#!/usr/bin/env python3
"""Android build step for Maven (run by exec-maven-plugin at generate-sources, from the project root).

Does what the Android Gradle plugin would do for this app, as far as a Robolectric run needs it:
- unpacks the Android libraries (target/aars: compile and runtime ones; target/aars-all: with the test
  ones) and puts their classes on the class path (target/classes, test-only ones in target/test-libs),
- merges the library manifests into the app's manifest (target/AndroidManifest.xml),
- runs aapt: the app's R class and the resource apk with the assets (target/resources.ap_),
- writes an R class for each library, holding its own symbols with the final ids,
- writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import subprocess
import xml.etree.ElementTree as ET
import zipfile

PACKAGE = "com.apps.hacklabgh.hacklabconnect"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
T = os.path.abspath("target")


def unpack(aar, classes_dir, strip_kotlin_modules):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(T, "aar", name)
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        # aapt 1 does not take <id name="x"/> in library values.
        for values in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not (strip_kotlin_modules and entry.endswith(".kotlin_module")):
                        z.extract(entry, classes_dir)
    return folder


def merge_manifests(libraries):
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", TOOLS)
    app = ET.parse("src/main/AndroidManifest.xml").getroot()
    application = app.find("application")
    permissions = {p.get("{%s}name" % ANDROID) for p in app.findall("uses-permission")}
    for folder in libraries:
        path = os.path.join(folder, "AndroidManifest.xml")
        with open(path, encoding="utf-8") as f:
            lib = ET.fromstring(f.read().replace("${applicationId}", PACKAGE))
        package = lib.get("package")
        for element in lib.iter():
            for key in [k for k in element.attrib if k.startswith("{%s}" % TOOLS)]:
                del element.attrib[key]
            name = element.get("{%s}name" % ANDROID)
            if name and name.startswith(".") and element.tag != "meta-data":
                element.set("{%s}name" % ANDROID, package + name)
        for permission in lib.findall("uses-permission"):
            if permission.get("{%s}name" % ANDROID) not in permissions:
                permissions.add(permission.get("{%s}name" % ANDROID))
                app.insert(0, permission)
        lib_application = lib.find("application")
        if lib_application is not None:
            for element in lib_application:
                # Like the manifest merger: a component declared again (e.g. Firebase's
                # ComponentDiscoveryService) gets its children added to the first declaration.
                same = [e for e in application.findall(element.tag)
                        if e.get("{%s}name" % ANDROID) == element.get("{%s}name" % ANDROID)]
                if same:
                    same[0].extend(list(element))
                else:
                    application.append(element)
    merged = os.path.join(T, "AndroidManifest.xml")
    ET.ElementTree(app).write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(folder, final):
    package = ET.parse(os.path.join(folder, "AndroidManifest.xml")).getroot().get("package")
    r_txt = os.path.join(folder, "R.txt")
    if package == PACKAGE or not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
        return
    classes = {}
    for (kind, name) in read_symbols(r_txt):
        if (kind, name) in final:
            java_type, value = final[(kind, name)]
            classes.setdefault(kind, []).append("public static final %s %s = %s;" % (java_type, name, value))
    out = os.path.join(T, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, fields in sorted(classes.items()):
            f.write("  public static final class %s {\n    %s\n  }\n" % (kind, "\n    ".join(fields)))
        f.write("}\n")


def main():
    main_aars = {os.path.basename(a) for a in glob.glob(os.path.join(T, "aars", "*.aar"))}
    libraries = []
    for aar in sorted(glob.glob(os.path.join(T, "aars-all", "*.aar"))):
        if os.path.basename(aar) in main_aars:
            libraries.append(unpack(aar, os.path.join(T, "classes"), False))
        else:
            unpack(aar, os.path.join(T, "test-libs"), True)

    manifest = merge_manifests(libraries)
    r_dir = os.path.join(T, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-I", FRAMEWORK, "-A", "src/main/assets", "-J", r_dir,
               "-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", T, "-S", "src/main/res"]
    for folder in libraries:
        if os.path.isdir(os.path.join(folder, "res")):
            command += ["-S", os.path.join(folder, "res")]
    subprocess.run(command, check=True)

    final = read_symbols(os.path.join(T, "R.txt"))
    for folder in libraries:
        write_library_r(folder, final)

    config = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(T, "resources.ap_"), PACKAGE))


if __name__ == "__main__":
    main()
