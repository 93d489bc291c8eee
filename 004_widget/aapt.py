#!/usr/bin/env python3
"""Resource step of the 004_widget build, run by Maven in generate-sources: aapt.py MODULE_DIR TARGET_DIR.

Unpacks the AARs that Maven copied to TARGET/aar (their classes into TARGET/aar-classes), rewrites copies of
their res where Debian's aapt 1 cannot read aapt2 syntax, then runs aapt on the widget's res and manifest over
them: R.java for the widget and for each library package (TARGET/generated-sources/r), the resource APK
TARGET/aapt/resources.ap_, and com/android/tools/test_config.properties that points Robolectric at both."""
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
LSTAR = '0x01010647'  # android.R.attr.lStar (API 31): framework-res.apk of API 29 lacks it

module, target = Path(sys.argv[1]), Path(sys.argv[2])
manifest, res = module / 'src/main/AndroidManifest.xml', module / 'src/main/res'
aars = sorted((target / 'aar').glob('*.aar'))
out, gen, classes, unpacked = target / 'aapt', target / 'generated-sources/r', target / 'aar-classes', target / 'aar-unpacked'
apk = out / 'resources.ap_'

inputs = [Path(__file__), manifest, *aars, res, *res.rglob('*')]
if apk.exists() and all(f.stat().st_mtime < apk.stat().st_mtime for f in inputs):
    sys.exit(0)

for d in (out, gen, classes, unpacked):
    shutil.rmtree(d, ignore_errors=True)
    d.mkdir(parents=True)


def package_of(manifest_file):
    return re.search(r'package="([^"]+)"', manifest_file.read_text()).group(1)


packages, res_dirs = [], []
for aar in aars:
    dest = unpacked / aar.stem
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [dest / 'classes.jar', *sorted(dest.glob('libs/*.jar'))]:
        if jar.exists():
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    if (dest / 'res').is_dir():
        for versioned in (dest / 'res').glob('*-v[0-9]*'):
            if int(re.search(r'-v(\d+)', versioned.name).group(1)) >= 30:
                shutil.rmtree(versioned)  # API 30+ resources: the framework of aapt's -I is API 29
        res_dirs.append(dest / 'res')
        package = package_of(dest / 'AndroidManifest.xml')
        r_class = (package.replace('.', '/') + '/R$').encode()
        with zipfile.ZipFile(dest / 'classes.jar') as z:  # an R.java only for a library whose code reads its R
            if any(r_class in z.read(e) for e in z.namelist() if e.endswith('.class')):
                packages.append(package)

# aapt2-only syntax in the AAR res, rewritten in the copies
xml_files = [f for d in res_dirs for f in d.rglob('*.xml')]
macros = {}
for f in xml_files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()))
for f in xml_files:
    text = original = f.read_text()
    while '@macro/' in text:
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr[^>]*name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    if f.parent.name.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    if text != original:
        f.write_text(text)

command = ['aapt', 'package', '-f', '-m', '--non-constant-id', '--auto-add-overlay', '-M', str(manifest),
           '-I', FRAMEWORK, '-J', str(gen), '-F', str(apk), '-S', str(res)]
for d in res_dirs:
    command += ['-S', str(d)]
command += ['--extra-packages', ':'.join(packages)]
subprocess.run(command, check=True)

# core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar: put the attribute back into each R
for r in gen.rglob('R.java'):
    text = r.read_text()
    styleable = re.search(r'int\[\] ColorStateListItem = \{([^}]*)\};', text)
    if styleable:
        ids = sorted([i.strip() for i in styleable.group(1).split(',')] + [LSTAR], key=lambda i: int(i, 16))
        at = ids.index(LSTAR)
        text = text.replace(styleable.group(0), 'int[] ColorStateListItem = {' + ', '.join(ids) + '};')
        text = re.sub(r'int (ColorStateListItem_\w+) = (\d+);',
                      lambda f: f'int {f.group(1)} = {int(f.group(2)) + (int(f.group(2)) >= at)};', text)
        text = text.replace('public static int ColorStateListItem_alpha', f'public static int ColorStateListItem_android_lStar = {at};'
                            '\n        public static int ColorStateListItem_alpha')
        r.write_text(text)

config = out / 'config/com/android/tools/test_config.properties'
config.parent.mkdir(parents=True)
config.write_text(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
                  f'android_custom_package={package_of(manifest)}\n')
