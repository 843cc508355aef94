package com.torrimex.jdbc.driver.handler.internal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A class loader over the jars and folders matched by the JDBC_HANDLER.CLASS_LOADER1.PATTERNS entries.
 * An entry is a path or a file: URL; its last parts may hold the glob characters * ? [ ] { } (and ** to
 * cross folders), e.g. /opt/hooks/*.jar or lib/**.jar. A matched folder is a class folder, a matched
 * file a jar.
 */
public class TorrimexSystemClassLoader extends URLClassLoader {

	public TorrimexSystemClassLoader(final ClassLoader parent, final String[] patterns)
			throws MalformedURLException, UnsupportedEncodingException {
		super(toUrls(patterns), parent);
	}

	private static URL[] toUrls(final String[] patterns) throws MalformedURLException, UnsupportedEncodingException {
		final List<URL> urls = new ArrayList<URL>();
		for (String pattern : patterns) {
			pattern = pattern.trim();
			if (pattern.isEmpty()) {
				continue;
			}
			if (pattern.startsWith("file:")) { //$NON-NLS-1$
				pattern = URLDecoder.decode(new URL(pattern).getPath(), "UTF-8"); //$NON-NLS-1$
			}
			for (Path path : match(pattern)) {
				urls.add(path.toUri().toURL());
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	private static List<Path> match(final String pattern) {
		final List<Path> found = new ArrayList<Path>();
		final int glob = firstGlob(pattern);
		if (glob < 0) {
			final Path path = Paths.get(pattern).toAbsolutePath().normalize();
			if (Files.exists(path)) {
				found.add(path);
			}
			return found;
		}
		// walk from the last folder before the first glob character
		final int cut = Math.max(pattern.lastIndexOf('/', glob), pattern.lastIndexOf('\\', glob));
		final Path base = Paths.get(cut < 0 ? "." : cut == 0 ? "/" : pattern.substring(0, cut)).toAbsolutePath().normalize(); //$NON-NLS-1$ //$NON-NLS-2$
		final String rest = pattern.substring(cut + 1);
		if (!Files.isDirectory(base)) {
			return found;
		}
		final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + rest); //$NON-NLS-1$
		final int depth = rest.contains("**") ? Integer.MAX_VALUE : rest.split("[/\\\\]").length; //$NON-NLS-1$ //$NON-NLS-2$
		try (Stream<Path> paths = Files.walk(base, depth)) {
			paths.filter(p -> !p.equals(base) && matcher.matches(base.relativize(p))).sorted().forEach(found::add);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return found;
	}

	private static int firstGlob(final String pattern) {
		for (int i = 0; i < pattern.length(); i++) {
			if ("*?[{".indexOf(pattern.charAt(i)) >= 0) { //$NON-NLS-1$
				return i;
			}
		}
		return -1;
	}
}
