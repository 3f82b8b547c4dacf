/*
 * Turns the AAR files in target/aars into inputs for compiling and testing. Each archive is opened
 * once, and its entries are sorted into class files, a package name and resource files, while
 * resDirs and libPackages gather what the aapt call and the R generation need later. All AARs must
 * be unpacked before aapt runs, and aapt must succeed before the app's R.java can be read to build
 * the library R classes. Old output under aar-res and generated-sources/r is deleted first, so a
 * removed AAR leaves nothing behind.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: puts the classes of every AAR dependency on the class path
 * (target/classes, or target/test-classes for test-only AARs), copies each AAR's res with the rewrites
 * Debian's aapt 1 needs, runs aapt to make the app's R.java and the resources apk (with the assets),
 * writes an R for each library package (nested classes extending the app's), and the
 * test_config.properties through which Robolectric finds the manifest and the resources.
 * Usage: java build/AndroidPrep.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidPrep {
	static final String APP_PACKAGE = "org.welvavio.mobile";
	/**
	 * AAR base names, with the version stripped, whose classes go to test-classes and whose
	 * manifest package and resources are skipped.
	 */
	static final Set<String> TEST_AARS = Set.of("monitor", "espresso-idling-resource");

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]).toAbsolutePath();
		String framework = args[1];
		Path target = base.resolve("target");
		Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
		Path resRoot = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
		deleteTree(resRoot);
		deleteTree(gen);
		Files.createDirectories(gen);
		List<Path> resDirs = new ArrayList<>();
		Set<String> libPackages = new TreeSet<>();
		List<Path> aars;
		try (Stream<Path> s = Files.list(target.resolve("aars"))) {
			// Sorted so the -S order passed to aapt is the same on every run.
			aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
		}
		for (Path aar : aars) {
			// Strips a version suffix that starts with a dash and a digit: core-1.9.0.aar gives
			// core, and espresso-idling-resource-3.5.1.aar gives espresso-idling-resource.
			String name = aar.getFileName().toString().replaceAll("-[0-9][^-]*\\.aar$", "").replaceAll("\\.aar$", "");
			Path out = TEST_AARS.contains(name) ? testClasses : classes;
			Path res = resRoot.resolve(name).resolve("res");
			try (ZipFile zip = new ZipFile(aar.toFile())) {
				for (ZipEntry e : Collections.list(zip.entries())) {
					String n = e.getName();
					// classes.jar and every jar under libs/ unpack into the same directory, so a
					// class present twice keeps the copy written last.
					if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
						unjar(zip.getInputStream(e), out);
					} else if (n.equals("AndroidManifest.xml")) {
						Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
						// Test AARs add no package, so no R class is generated for them.
						if (m.find() && !TEST_AARS.contains(name)) libPackages.add(m.group(1));
					} else if (n.startsWith("res/") && !e.isDirectory() && !TEST_AARS.contains(name)) {
						// Dropping the res/ prefix gives copyRes paths such as values/values.xml.
						copyRes(n.substring(4), zip.getInputStream(e), res);
					}
				}
			}
			// Only an AAR that produced at least one resource file becomes an -S directory.
			if (Files.isDirectory(res)) resDirs.add(res);
		}
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
				"-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
				"-S", base.resolve("src/main/res").toString()));
		for (Path r : resDirs) {
			cmd.add("-S");
			cmd.add(r.toString());
		}
		if (Files.isDirectory(base.resolve("src/main/assets"))) {
			cmd.add("-A");
			cmd.add(base.resolve("src/main/assets").toString());
		}
		// inheritIO shows aapt's messages in the build output, and a non-zero exit stops the step
		// before any R is read.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
		Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
		// Removing final lets the library R classes below extend the app's nested classes.
		String r = read(Files.newInputStream(appR)).replace("public static final class", "public static class");
		Files.writeString(appR, r);
		List<String> nested = new ArrayList<>();
		Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
		while (m.find()) nested.add(m.group(1));
		// aapt already wrote the R for the app package, so it gets no extra one.
		libPackages.remove(APP_PACKAGE);
		for (String pkg : libPackages) {
			StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
			// For example, a library package gets class string extends
			// org.welvavio.mobile.R.string, so its code reaches the app's ids through inherited
			// static fields.
			for (String n : nested) sb.append("\tpublic static class ").append(n).append(" extends ").append(APP_PACKAGE).append(".R.").append(n).append(" {}\n");
			Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
			Files.createDirectories(f.getParent());
			Files.writeString(f, sb.append("}\n").toString());
		}
		Path config = testClasses.resolve("com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
				+ "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
				+ "android_custom_package=" + APP_PACKAGE + "\n");
	}

	/** aapt 1 (API 29) takes no folder above v29, no <id name>, no forward @id reference, no <macro>. */
	static void copyRes(String rel, InputStream in, Path res) throws IOException {
		// The first path element is the resource folder, for example values-v31 from
		// values-v31/values.xml.
		String folder = rel.substring(0, rel.indexOf('/'));
		Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
		// A folder like values-v31 is skipped whole, while values-v21 and folders without a -vN
		// qualifier are kept.
		if (v.find() && Integer.parseInt(v.group(1)) > 29) return;
		Path f = res.resolve(rel);
		Files.createDirectories(f.getParent());
		if (!rel.endsWith(".xml")) {
			Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		String x = read(in);
		if (folder.startsWith("values")) {
			x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
			x = x.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
			// Only matches when format comes before name.
			x = x.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
		} else {
			// Every @id reference becomes @+id, so the id is created wherever it is first
			// referenced.
			x = x.replaceAll("\"@id/", "\"@+id/");
		}
		Files.writeString(f, x);
	}

	static void unjar(InputStream in, Path out) throws IOException {
		try (ZipInputStream z = new ZipInputStream(in)) {
			for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
				if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
				Path f = out.resolve(e.getName());
				Files.createDirectories(f.getParent());
				// Copying from z reads only the current entry.
				Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static void deleteTree(Path p) throws IOException {
		if (!Files.exists(p)) return;
		try (Stream<Path> s = Files.walk(p)) {
			// Reverse order places children before their parent directory, so each directory is
			// already empty when it is deleted.
			for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
		}
	}
}
