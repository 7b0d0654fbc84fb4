#!/usr/bin/env python3
# Build step (generate-sources): unpacks the AARs, makes their res/ readable by aapt v1,
# links R classes and the resource apk, puts AAR classes in target/classes, builds the JNI stand-in.
import glob, os, re, shutil, subprocess, sys, zipfile

base, java_home = sys.argv[1], sys.argv[2]
t = os.path.join(base, 'target')
aar_dir, gen = os.path.join(t, 'aar'), os.path.join(t, 'generated-sources', 'r')
classes = os.path.join(t, 'classes')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
apk = os.path.join(t, 'app-resources.ap_')
framework = '/usr/share/android-framework-res/framework-res.apk'
for d in (aar_dir, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)


def fix_values(s):
    s = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', '', s, flags=re.S)
    s = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', s)
    s = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', s)
    s = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
    s = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', s)
    s = re.sub(r'\s*<item\s+name="android:lStar"\s*>[^<]*</item>', '', s)
    return s


def fix_res(res):
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    macros = {}
    for f in files:
        for k, v in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', open(f, encoding='utf-8').read(), re.S):
            macros[k] = v.strip()
    for f in files:
        s = open(f, encoding='utf-8').read()
        o = s
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            s = fix_values(s)
        else:
            s = re.sub(r'@id/', '@+id/', s)
        s = re.sub(r'\s*android:lStar="[^"]*"', '', s)
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)


res_dirs, packages = [], []
for a in sorted(glob.glob(os.path.join(t, 'aars', '*.aar'))):
    d = os.path.join(aar_dir, os.path.basename(a)[:-4])
    zipfile.ZipFile(a).extractall(d)
    for j in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
        if os.path.exists(j):
            with zipfile.ZipFile(j) as z:
                z.extractall(classes, [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
    res = os.path.join(d, 'res')
    if os.path.isdir(res) and os.listdir(res):
        fix_res(res)
        res_dirs.append(res)
    rtxt = os.path.join(d, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt):
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
        if pkg not in packages:
            packages.append(pkg)

os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
       '-S', os.path.join(base, 'src', 'main', 'res')]
for r in res_dirs:
    cmd += ['-S', r]
cmd += ['-I', framework, '--extra-packages', ':'.join(packages), '-J', gen, '-F', apk]
subprocess.run(cmd, check=True)

for f in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
    s = open(f).read()
    s2 = re.sub(r'(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)',
                r'\1\n        public static final int ColorStateListItem_android_lStar = \2;', s)
    if s2 != s:
        open(f, 'w').write(s2)

srcs = sorted(glob.glob(os.path.join(base, 'stubs', 'safesensors', '*.c')))
if srcs:
    os.makedirs(os.path.join(t, 'native'), exist_ok=True)
    inc = os.path.join(java_home, 'include')
    subprocess.run(['gcc', '-shared', '-fPIC', '-I' + inc, '-I' + os.path.join(inc, 'linux'),
                    '-o', os.path.join(t, 'native', 'libsafesensors.so')] + srcs, check=True)

cfg = os.path.join(t, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cisco.emergency\n'
            % (apk, manifest))
