#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources.

Unpacks the AARs that the dependency plugin copied to target/aar (their classes onto the class
path), rewrites what Debian's aapt (v1) rejects in their resources, links the app's resources with
theirs into R classes and a resource table, and writes Robolectric's test_config.properties.
Usage: prepare.py <project dir>
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def drop_duplicate_attrs(block):
    """Keeps the first <attr> of each name inside one declare-styleable."""
    seen = set()

    def keep_first(m):
        if m.group(1) in seen:
            return ''
        seen.add(m.group(1))
        return m.group(0)
    return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', keep_first, block, flags=re.S)


def fix_res(res):
    """Rewrites one AAR's resources into what aapt v1 accepts."""
    for d in glob.glob(os.path.join(res, '*')):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 30:
            for f in glob.glob(os.path.join(d, '*')):
                os.remove(f)
            os.rmdir(d)
    values = glob.glob(os.path.join(res, 'values*', '*.xml'))
    macros = {}
    for path in values:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(path)):
            macros[name] = value
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = original = read(path)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        if path in values:
            text = re.sub(r'<id name=', '<item type="id" name=', text)
            text = re.sub(r'<attr\b[^>]*\bname="android:[^>]*>',
                          lambda m: re.sub(r'\s*format="[^"]*"', '', m.group(0)), text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = re.sub(r'<declare-styleable.*?</declare-styleable>',
                          lambda m: drop_duplicate_attrs(m.group(0)), text, flags=re.S)
        elif os.path.basename(os.path.dirname(path)).startswith('layout'):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            write(path, text)


def main():
    base = sys.argv[1]
    target = os.path.join(base, 'target')
    classes = os.path.join(target, 'classes')
    unpacked = os.path.join(target, 'aar-unpacked')
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aar', '*.aar'))):
        d = os.path.join(unpacked, os.path.basename(aar)[:-4])
        if not os.path.isdir(d):
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            for jar in glob.glob(os.path.join(d, 'classes.jar')) + glob.glob(os.path.join(d, 'libs', '*.jar')):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
            if os.path.isdir(os.path.join(d, 'res')):
                fix_res(os.path.join(d, 'res'))
        if os.path.isdir(os.path.join(d, 'res')):
            res_dirs.append(os.path.join(d, 'res'))
        r_txt = os.path.join(d, 'R.txt')
        package = re.search(r'package="([^"]+)"', read(os.path.join(d, 'AndroidManifest.xml'))).group(1)
        # The committed androidx/recyclerview/R.java stays as it is.
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and package != 'androidx.recyclerview':
            packages.append(package)

    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    r_dir = os.path.join(target, 'generated-sources', 'r')
    ap = os.path.join(target, 'resources.ap_')
    os.makedirs(r_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(base, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK_RES, '-J', r_dir, '-F', ap, '--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)

    # core reads ColorStateListItem_android_lStar, whose attr aapt v1 cannot link.
    for r_java in glob.glob(os.path.join(r_dir, '**', 'R.java'), recursive=True):
        text = read(r_java)
        if 'ColorStateListItem_android_lStar' not in text:
            text = re.sub(r'(\n\s*)public static final int ColorStateListItem_lStar\s*=\s*(\d+);',
                          r'\g<0>\1public static final int ColorStateListItem_android_lStar=\2;', text)
            write(r_java, text)

    config_dir = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    write(os.path.join(config_dir, 'test_config.properties'),
          'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.github.valrenix.chrome\n'
          % (manifest, ap))


if __name__ == '__main__':
    main()
