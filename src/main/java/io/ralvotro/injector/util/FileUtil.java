/*
 * Helpers for unpacking and packing an APK folder, running external tools and clearing work
 * folders. decompress and unzipJar extract an archive into a folder, and compress zips a folder
 * back. execCmd runs a process and collects its merged output through readAll, and deleteDirectory
 * removes a path.
 */
package io.ralvotro.injector.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip, process and folder helpers for the APK repackaging.
 */
public class FileUtil {

    public static void decompress(String zipFile, String destDir) throws IOException {
        // The argument order is swapped: decompress takes the archive first, while unzipJar takes
        // the destination first.
        unzipJar(destDir, zipFile);
    }

    public static void unzipJar(String destDir, String jarFile) throws IOException {
        try (ZipFile zip = new ZipFile(jarFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made for each file, because an archive may list a file before
                // its folder entry or without one.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Runs the command, one argument an entry, waits for it and returns what it printed.
     */
    public static String execCmd(String... command) throws IOException {
        // Errors are merged into the output, so one stream carries both. It is read to its end
        // before waiting, so the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = readAll(process.getInputStream());
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The bytes are decoded with the platform's default charset.
        return new String(output);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return output.toByteArray();
    }

    /**
     * Deletes a file or a folder tree; true when nothing is left at the path.
     */
    public static boolean deleteDirectory(String path) {
        Path root = Paths.get(path);
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted. A failed delete is not reported and shows only in the
                // result.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return !Files.exists(root);
    }

    /**
     * Zips the folder's contents with paths relative to it.
     */
    public static void compress(String srcDir, String zipFile) throws IOException {
        Path root = Paths.get(srcDir);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
             Stream<Path> walk = Files.walk(root)) {
            // Sorting gives a stable entry order. Only regular files become entries, so empty
            // folders are not stored.
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names use "/" on every platform, so res\values\a.xml becomes
                // res/values/a.xml.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace("\\", "/")));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
