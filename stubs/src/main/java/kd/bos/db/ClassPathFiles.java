// Stand-in for the host platform's resource scanning: lists the resources under a class-path folder (in folders and jars).
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;

public class ClassPathFiles {

	/** The names (folder/file) of the resources directly under the folder, sorted. */
	public static List<String> list(String folder) {
		TreeSet<String> names = new TreeSet<>();
		try {
			Enumeration<URL> urls = ClassPathFiles.class.getClassLoader().getResources(folder);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(folder + "/") && name.indexOf('/', folder.length() + 1) < 0 && !name.endsWith("/")) {
							names.add(name);
						}
					}
				} else {
					File[] files = new File(url.toURI()).listFiles();
					for (File f : files == null ? new File[0] : files) {
						names.add(folder + "/" + f.getName());
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return new ArrayList<>(names);
	}

	public static String read(String name) {
		try (InputStream in = ClassPathFiles.class.getClassLoader().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
