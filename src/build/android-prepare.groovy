// Runs inside Maven (gmavenplus-plugin, phase generate-sources). Bound variables: project, session, log.
//
// 1. Unpacks every AAR that Maven resolved (transitively) into target/aar/<groupId>-<artifactId>/.
// 2. Exposes their classes.jar + libs/*.jar as Maven properties:
//      android.compile.classpath  full javac class path for main code   (Maven's + AAR jars of compile/provided/system scope)
//      android.test.classpath     full javac class path for test code   (Maven's + all AAR jars)
//      android.aar.jars           comma separated AAR jars, for surefire's additionalClasspathElements
//      android.all.dir            folder of the resolved org.robolectric:android-all jar
// 3. Runs aapt (v1): R.java for the app package and target/android/resources.ap_ (compiled resources +
//    assets) for Robolectric's binary resources; then an R class for every library package, holding the
//    symbols of the library's R.txt with the app's final IDs (library code reads its own R at run time).
// 4. Writes com/android/tools/test_config.properties (Robolectric's build-system API) into a test resource dir.

import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def prop = { String name, String dflt -> project.properties.getProperty(name) ?: dflt }

File basedir    = project.basedir
File buildDir   = new File(project.build.directory)
File aarRoot    = new File(buildDir, 'aar')
File rDir       = new File(prop('android.gen.dir', new File(buildDir, 'generated-sources/android-r').path))
File apDir      = new File(buildDir, 'android')
File apk        = new File(apDir, 'resources.ap_')
File testResDir = new File(buildDir, 'generated-test-resources/android')
File manifest   = new File(basedir, prop('android.manifest', 'src/main/AndroidManifest.xml'))
File appRes     = new File(basedir, prop('android.res', 'src/main/res'))
File appAssets  = new File(basedir, prop('android.assets', 'src/main/assets'))
String aapt         = prop('android.aapt', 'aapt')
String frameworkRes = prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')

if (!new File(frameworkRes).isFile()) {
    throw new IllegalStateException("${frameworkRes} not found: apt-get install -y aapt android-framework-res")
}

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                throw new IllegalStateException("bad zip entry ${e.name} in ${zip}")
            }
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
        }
    }
}
def nonEmptyDir = { File d -> d.isDirectory() && d.listFiles().any { it.isDirectory() ? it.list().length > 0 : true } }

String appPackage = new XmlSlurper().parse(manifest).@package.text()

List<String> compileJars = []      // compile, provided, system scope AARs
List<String> testJars = []         // all AARs (tests also see runtime- and test-scope AARs)
List<File> libRes = []
List<File> libAssets = []
Set<String> libPackages = new LinkedHashSet<>()
Map<String, Set<String>> libSymbols = [:]   // package -> "type name" entries of its R.txt

aarRoot.deleteDir()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, "${a.groupId}-${a.artifactId}")
    unzip(a.file, dir)
    List<String> jars = []
    File classesJar = new File(dir, 'classes.jar')
    if (classesJar.isFile()) jars << classesJar.path
    (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }.sort { it.name }.each { jars << it.path }
    testJars.addAll(jars)
    if (a.scope in ['compile', 'provided', 'system']) compileJars.addAll(jars)
    // Resources of test-scope AARs (androidx.test:monitor, ...) are not part of the app.
    if (a.scope in ['compile', 'runtime']) {
        File res = new File(dir, 'res')
        File rTxt = new File(dir, 'R.txt')
        if (nonEmptyDir(res)) libRes << res
        if (nonEmptyDir(new File(dir, 'assets'))) libAssets << new File(dir, 'assets')
        // The library's code uses <its package>.R at run time if it has or references resources.
        if (nonEmptyDir(res) || (rTxt.isFile() && rTxt.length() > 0)) {
            String pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
            if (pkg && pkg != appPackage) {
                libPackages << pkg
                if (rTxt.isFile() && rTxt.length() > 0) {
                    Set<String> syms = libSymbols.computeIfAbsent(pkg) { new TreeSet<String>() }
                    rTxt.eachLine { line -> def f = line.split(' '); if (f.length >= 3) syms << "${f[1]} ${f[2]}".toString() }
                }
            }
        }
    }
    log.debug("aar ${a.groupId}:${a.artifactId}:${a.version} (${a.scope}) -> ${jars}")
}

String sep = File.pathSeparator
project.properties.setProperty('android.compile.classpath', (project.compileClasspathElements + compileJars).join(sep))
project.properties.setProperty('android.test.classpath', (project.testClasspathElements + testJars).join(sep))
project.properties.setProperty('android.aar.jars', testJars.join(','))
// Robolectric then reads android-all from the file Maven resolved (robolectric.offline + dependency.dir)
// instead of looking in ~/.m2 or downloading it itself.
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
if (androidAll) project.properties.setProperty('android.all.dir', androidAll.file.parentFile.path)

// ---- aapt: R.java for the app package, the resources apk, and R.txt with every symbol ----
rDir.deleteDir(); rDir.mkdirs(); apDir.mkdirs()
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
                    '-M', manifest.path,
                    '-I', frameworkRes,
                    '-J', rDir.path,
                    '--output-text-symbols', apDir.path,
                    '-F', apk.path]
// first -S wins on conflicts: app first, then libraries in Maven's resolution order
([appRes] + libRes).findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
([appAssets] + libAssets).findAll { it.isDirectory() }.each { cmd += ['-A', it.path] }
// libraries that ship no R.txt get a full copy of the app's R from aapt itself
List<String> fullRPackages = libPackages.findAll { !libSymbols.containsKey(it) } as List
if (fullRPackages) cmd += ['--extra-packages', fullRPackages.join(':')]

log.info("aapt: app + ${libRes.size()} library res dirs; R for ${appPackage} and ${libPackages.size()} library packages")
log.debug(cmd.join(' '))
File aaptLog = new File(apDir, 'aapt.log')
Process proc
try {
    proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(aaptLog).start()
} catch (IOException e) {
    throw new IllegalStateException("cannot run '${aapt}': apt-get install -y aapt android-framework-res", e)
}
int rc = proc.waitFor()
if (rc != 0) {
    log.error(aaptLog.text)
    throw new IllegalStateException("aapt failed (exit ${rc}); command: ${cmd.join(' ')}")
}

// ---- library R classes: only the symbols in the library's own R.txt, with the app's final IDs ----
// (what the Android Gradle plugin does; a full R per library would be ~20x more code to compile)
Map<String, List<String>> appSymbols = [:]   // "type name" -> [javaType, value]
new File(apDir, 'R.txt').eachLine { line ->
    def m = line =~ /^(\S+) (\S+) (\S+) (.+)$/
    if (m) appSymbols["${m[0][2]} ${m[0][3]}".toString()] = [m[0][1], m[0][4]]
}
libSymbols.each { String pkg, Set<String> symbols ->
    Map<String, List<String>> byType = new TreeMap<>()
    symbols.each { String sym ->
        if (!appSymbols.containsKey(sym)) { log.warn("${pkg}: R.txt symbol '${sym}' is not in the merged resources"); return }
        def (type, name) = sym.split(' ')
        def (javaType, value) = appSymbols[sym]
        byType.computeIfAbsent(type) { [] } << "        public static final ${javaType} ${name} = ${value};".toString()
    }
    File out = new File(rDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = "/* generated by src/build/android-prepare.groovy from the library's R.txt */\n" +
        "package ${pkg};\n\npublic final class R {\n    private R() {}\n" +
        byType.collect { type, lines ->
            "    public static final class ${type} {\n        private ${type}() {}\n${lines.sort().join('\n')}\n    }\n"
        }.join('') + "}\n"
}
project.addCompileSourceRoot(rDir.path)

// ---- Robolectric build-system API (read by org.robolectric.internal.DefaultManifestFactory) ----
File cfg = new File(testResDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """\
# generated by src/build/android-prepare.groovy
android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
def testRes = new org.apache.maven.model.Resource()
testRes.directory = testResDir.path
project.addTestResource(testRes)

// ---- stand-ins (stubs/): the push-token service is app code, the backend server is for tests and the README ----
project.addCompileSourceRoot(new File(basedir, 'stubs/firebase').path)
project.addTestCompileSourceRoot(new File(basedir, 'stubs/server').path)
