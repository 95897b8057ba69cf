#!/usr/bin/env python3
"""Android build step of an app module (phone, wear), run by Maven before compiling.

1. Unpacks every AAR that Maven copied to target/aars and puts its classes.jar and libs/*.jar
   into target/classes, where kotlinc and surefire read them.
2. Links the app's res with every AAR's res through Debian's aapt v1 into R classes (the app's
   package and each library's) and target/resources.ap_.
3. Compiles the R classes into target/classes and writes the test config Robolectric reads.
Usage: android.py <module dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack(target):
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        out = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
        if not os.path.exists(os.path.join(out, '.done')):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes)
            fix_res(os.path.join(out, 'res'))
            open(os.path.join(out, '.done'), 'w').close()
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


def fix_res(res):
    """aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31)."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        fixed = re.sub(r'<id name=', '<item type="id" name=', text)
        fixed = re.sub(r'\n\s*<attr name="android:lStar"\s*/>', '', fixed)
        if fixed != text:
            open(path, 'w', encoding='utf-8').write(fixed)


def main(module):
    target = os.path.join(module, 'target')
    res_dirs, packages = unpack(target)
    manifest = os.path.join(module, 'src', 'main', 'AndroidManifest.xml')
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK, '-J', gen, '-F', apk]
    for res in [os.path.join(module, 'src', 'main', 'res')] + res_dirs:
        if os.path.isdir(res):
            cmd += ['-S', res]
    assets = os.path.join(module, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    sources = glob.glob(os.path.join(gen, '**', '*.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '--release', '17', '-d', os.path.join(target, 'classes')] + sources,
                   check=True)
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={os.path.abspath(apk)}\n'
                f'android_merged_manifest={os.path.abspath(manifest)}\n'
                f'android_custom_package={package}\n')


if __name__ == '__main__':
    main(os.path.abspath(sys.argv[1]))
