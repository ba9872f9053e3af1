/*
 * Gathers static helpers for paths, extensions, line reading, hashing, temporary files and
 * directories, deletion, copying, glob-style file lookup, and zip or gzip handling, all working on
 * java.io files. Path lookup passes from findMatchingFiles or matchFilesInDir through findFiles
 * and matchFiles into the private filename filters, which hand name matching to StringUtils. The
 * two zip extractors share one copy loop and write either into an existing directory or to a
 * single target path. Temporary-file and temporary-directory creation share one static lock and
 * one random generator, so the checks and creations made through these methods do not interleave
 * within this JVM.
 */
package com.dalbelix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FileUtils
{

    /**
     * Seeded from the clock and shared by every createTempDir call; it is only read while SENTRY
     * is held.
     */
    private static final Random RAND = new Random(System.currentTimeMillis());
    /**
     * Lock object guarding temp creation here; it does not coordinate with other code or other
     * processes creating files in the same directory.
     */
    private final static Object SENTRY = new Object();

    public static char fileSeparator()
    {
        return File.separatorChar;
    }

    public static String workingDirPath()
    {
        return System.getProperty("user.dir");
    }

    public static File workingDir() {
        return new File(workingDirPath());
    }

    public static String getExtension(File file)
    {
        return getExtension(file.getName());
    }

    public static String getExtension(String name)
    {
        // The extension includes its dot and comes from the last dot, so "a.tar.gz" gives ".gz", a
        // name with no dot gives "", and ".bashrc" gives the whole name.
        int p = name.lastIndexOf('.');
        if (p < 0) return "";
        return name.substring(p);
    }

    public static String removeExtension(String name)
    {
        // Cuts at the last dot, so "a.tar.gz" becomes "a.tar"; a name with no dot comes back
        // unchanged.
        int p = name.lastIndexOf('.');
        if (p < 0) return name;
        return name.substring(0, p);
    }

    public static File replaceExt(File file, String newExt)
    {
        // The last dot anywhere in the absolute path is used, and newExt must carry its own dot:
        // "/data/in.csv" with ".txt" gives "/data/in.txt". With no dot at all the same File object
        // is returned.
        String filePath = file.getAbsolutePath();
        int p = filePath.lastIndexOf('.');
        if (p < 0) return file;
        String newPath = filePath.substring(0, p) + newExt;
        return new File(newPath);
    }

    /**
     * Returns "UTF16" or "UTF8" when the first bytes match a byte-order mark. Otherwise, or
     * when the file cannot be read, it returns null.
     */
    public static String getEncoding(String fileName)
    {
        String encoding = null;
        InputStream r = null;

        try {
            r = new BufferedInputStream(new FileInputStream(fileName));
            byte b[] = new byte[3];
            // A short or empty file reads fewer than three bytes (or -1), so the n checks keep
            // stale zero bytes from counting as a match.
            int n = r.read(b);
            if (n >= 2 && ((b[0] == (byte) 0xff && b[1] == (byte) 0xfe) || (b[0] == (byte) 0xfe && b[1] == (byte) 0xff)))
                encoding = "UTF16";
            // Checked after the two-byte test, so a three-byte match always wins.
            if (n >= 3 && (b[0] == (byte) 0xef && b[1] == (byte) 0xbb && b[2] == (byte) 0xbf))
                encoding = "UTF8";
        } catch (IOException ex)
        {
            // unreadable file: encoding stays unknown
        } finally {
            try {
                if (r != null)
                    r.close();
            } catch (IOException ex) {}
        }
        
        return encoding;
    }

    public static boolean isExistingFile(File f)
    {
        return (f.exists() && !f.isDirectory());
    }

    public static boolean isExistingFile(String filePath)
    {
        File f = new File(filePath);
        return (f.exists() && !f.isDirectory());
    }

    public static boolean isExistingDirectory(String dirPath)
    {
        // Blank paths are rejected before any File is built; the File overload instead rejects
        // only null.
        if (StringUtils.isEmpty(dirPath)) return false;
        File f = new File(dirPath);
        return (f.exists() && f.isDirectory());
    }

    public static boolean isExistingDirectory(File dir)
    {
        if (null == dir) return false;
        return (dir.exists() && dir.isDirectory());
    }

    public static List<String> readLines(File inFile) throws IOException
    {
        // A limit of -1 means read every line.
        return readLines(inFile, -1);
    }

    public static List<String> readLines(File inFile, int maxLines) throws IOException
    {
        BufferedReader r = new BufferedReader(new FileReader(inFile));
        int lineCount = 0;
        try {
            List<String> lines = new ArrayList<String>();
            // Zero returns at once without reading; the finally block still closes the reader.
            if (maxLines == 0) return lines;
            StringBuilder sb = new StringBuilder(1024);
            int c = -1;
            // Only '\n' ends a line, so a '\r' from CRLF input stays at the end of each line. For
            // "a\n\n" the result is ["a", ""]: the empty line between newlines is kept, but
            // nothing after the final newline is.
            while ((c = r.read()) != -1) {
                if (c == '\n') {
                    lines.add(sb.toString());
                    lineCount++;
                    // The limit is checked after a line is added, so maxLines 2 returns exactly
                    // the first two lines.
                    if ((maxLines >= 0) && (lineCount >= maxLines)) return lines;
                    sb.setLength(0);
                } else {
                    sb.append((char)c);
                }
            }
            String s = sb.toString();
            if (!s.isEmpty())
                lines.add(s);
            return lines;
        } finally {
            r.close();
        }
    }

    /**
     * Reads one line from a reader the caller owns and leaves it open, so repeated calls walk the
     * stream. It returns null only when no character was read, "" for a bare newline, and the
     * remaining text when the input ends without one.
     */
    public static String readNextLine(BufferedReader r) throws IOException
    {
        StringBuilder sb = new StringBuilder(1024); 
        int c = -1;
        boolean empty = true; 
        while ((c = r.read()) != -1) {
            empty = false;
            if (c == '\n')
                return sb.toString();
            sb.append((char)c);
        }
        if (empty)
            return null;
        return sb.toString();
    }

    public static int countLines(File inFile, int maxLines) throws IOException
    {
        // Zero returns before the file is even opened.
        if (maxLines == 0) return 0;
        BufferedReader r = new BufferedReader(new FileReader(inFile));
        int lineCount = 0;
        int c = -1;
        // Starting at '\n' makes an empty file count 0; "a\nb" counts one newline plus one for the
        // unterminated tail, giving 2.
        int last = '\n';
        try {
            while ((c = r.read()) != -1) {
                last = c;
                if (c == '\n') {
                    lineCount++;
                    // After this break last is '\n', so the tail correction below does not add one
                    // past the limit.
                    if ((maxLines >= 0) && (lineCount >= maxLines)) break;
                }
            }
            if (last != '\n') lineCount++; //no newline at end of file
            return lineCount;
        } finally {
            r.close();
        }
    }

    public static byte[] readEntireFile(File inFile) throws IOException
    {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(inFile));
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[10240];
            int n;
            // Reads in 10 KB chunks until the stream reports end, then returns everything as one
            // array, so the whole file is held in memory.
            while ((n = in.read(buf)) > 0)
                b.write(buf, 0, n);
            return b.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String computeMd5(File f) throws IOException, NoSuchAlgorithmException
    {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            byte[] buf = new byte[10240];
            int n;
            while ((n = in.read(buf)) > 0)
                m.update(buf, 0, n);
            byte[] d = m.digest();
            // Signum 1 reads the digest as unsigned, and toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a gives 31 digits and the loop pads it back to 32.
            BigInteger bigInt = new BigInteger(1, d);
            String hashText = bigInt.toString(16);
            while(hashText.length() < 32) {
                hashText = "0" + hashText;
            }
            return hashText;
        } finally {
            in.close();
        }
    }

    public static String getTempDirName()
    {
        return System.getProperty("java.io.tmpdir");
    }

    public static File createTempDir(String baseName)
    {
        String tmpPrefix = getTempDirName();
        File tmpLoc = null;
        // If the property is missing or empty, the parent stays null and the directory is created
        // relative to the working directory.
        if (null != tmpPrefix && !tmpPrefix.isEmpty())
            tmpLoc = new File(tmpPrefix);
        return createTempDir(baseName, tmpLoc);
    }

    public static File createTempDir(String baseName, File parentDir)
    {
        synchronized(SENTRY)
        {
            // One random number is drawn per call and is shared by all numbered attempts below.
            int random = Math.abs(RAND.nextInt());
            // The bare base name is tried first; if it exists, names like "base_123_1",
            // "base_123_2" follow, up to 10000 tries, after which null is returned.
            if (null != baseName && !baseName.isEmpty()) {
                File tempDir = new File(parentDir, baseName);
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                    return tempDir;
                }
            }
            for (int i = 0; i < 10000; i++) {
                File tempDir = new File(parentDir, baseName + "_" + random + "_" + (i+1));
                if (!tempDir.exists()) {
                    tempDir.mkdir();
                    return tempDir;
                }
            }
            return null;
        }
    }

    public static File createTempFile() throws IOException
    {
        synchronized(SENTRY)
        {
            // With a null suffix the library uses ".tmp"; the prefix meets its three-character
            // minimum.
            return File.createTempFile("tmp", null);
        }
    }

    public static File createTempFile(File parentDir) throws IOException
    {
        synchronized(SENTRY)
        {
            return File.createTempFile("tmp", null, parentDir);
        }
    }

    /**
     * The library rejects a baseName shorter than three characters with IllegalArgumentException.
     */
    public static File createTempFile(String baseName, String ext, File parentDir) throws IOException
    {
        synchronized(SENTRY)
        {
            return File.createTempFile(baseName, ext, parentDir);
        }
    }

    public static void deleteDirectory(File dir, boolean recursive)
    {
        // Without recursion, only files and already-empty subdirectories are removed, and the
        // directory itself goes only if that emptied it. Every failed delete is silent.
        if (!dir.exists() || !dir.isDirectory()) return;
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                if (recursive)
                    deleteDirectory(f, recursive);
                else
                    f.delete();
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    public static void deleteFile(File file)
    {
        // Missing paths and directories are ignored, and the delete result is not reported.
        if (!file.exists() || file.isDirectory()) return;
        file.delete();
    }

    public static void copyFile(String sourcePath, String destPath) throws IOException
    {
        File sourceFile = new File(sourcePath);
        File destFile = new File(destPath);

        // FileOutputStream below truncates an existing destination, so old content beyond the new
        // length does not survive.
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel dest = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            dest = new FileOutputStream(destFile).getChannel();
            // One transfer of source.size() bytes starting at destination position 0.
            dest.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(dest != null) {
                dest.close();
            }
        }
    }

    /**
     * Delegates to Apache Commons IO, which copies the whole tree and creates destDir if needed.
     */
    public static void copyDirectory(File srcDir, File destDir) throws IOException
    {
        org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
    }

    public static List<File> matchFilesInDir(File dir, String pattern)
    {
        if (null == pattern || pattern.isEmpty())
            return new ArrayList<File>();

        if (pattern.startsWith(fileSeparator()+"")) {
            File f = new File(pattern);
            dir = f.getParentFile();
            pattern = f.getName();
        }
        if (null == dir)
            dir = workingDir();

        return matchFiles(dir, matchFileFilter(pattern));
    }

    public static File asFile(String name) throws URISyntaxException
    {
        if (name.startsWith("file://"))
        {
            return new File(new URI(name));
        } else {
            return new File(name);
        }
    }

    public static List<File> findMatchingFiles(String file)
    {
        if (null == file || file.isEmpty())
            return new ArrayList<File>();
        if (file.startsWith("file://"))
            file = new File(URI.create(file)).getAbsolutePath();
        List<File> dirs = new ArrayList<File>();
        if (file.startsWith(fileSeparator()+""))
        {
            file = file.substring(1);
            dirs.add(new File(File.separator));
        } else
        {
            dirs.add(workingDir());
        }
        String[] n = StringUtils.split(file, fileSeparator());
        for (int i = 0; i < n.length; i++)
        {
            if (i == n.length-1)
                return findFiles(dirs, n[i], matchFileFilter(n[i]));
            dirs = findFiles(dirs, n[i], matchDirFilter(n[i]));
        }
        return new ArrayList<File>();
    }

    public static List<File> findFiles(List<File> dirs, String name, FilenameFilter filter)
    {
        List<File> files = new ArrayList<File>();
        // Only wildcard names list directory contents; a literal name is a direct existence check,
        // and the filter is then unused.
        boolean useWildcard = StringUtils.isWildcard(name);
        for (File dir : dirs)
        {
            if (useWildcard)
            {
                files.addAll(matchFiles(dir, filter));
            } else
            {
                File realFile = new File(dir, name);
                if (realFile.exists())
                    files.add(realFile);
            }
        }
        return files;
    }

    public static List<File> matchFiles(File dir, FilenameFilter filter)
    {
        // listFiles returns null when dir is not a readable directory, which is turned into an
        // empty list here.
        File[] matchedFiles = dir.listFiles(filter);
        List<File> files = new ArrayList<File>();
        if (null == matchedFiles)
            return files;
        for (File matchedFile : matchedFiles)
            files.add(matchedFile);
        return files;
    }

    public static File extractSingleZipFile(File srcFile) throws IOException
    {
        // The temp file is not a directory, so the entry is written straight into it and that same
        // file is returned.
        File f = createTempFile();
        extractSingleZipFile(srcFile, f);
        return f;
    }

    public static File extractSingleZipFile(File srcFile, File destFile) throws IOException
    {
        ZipFile zipFile = null;
        FileOutputStream out = null;
        File entryFile = destFile;
        try {
            String fileName = srcFile.getName();
            zipFile = new ZipFile(srcFile);
            // The entry count includes directory entries, so an archive holding one folder and one
            // file is rejected.
            if (zipFile.size() != 1)
                throw new ZipException("Archive file '"+fileName+"' must contain a single file");
            ZipEntry entry = zipFile.entries().nextElement();
            // For an existing directory the entry keeps its own name inside it and that path is
            // returned; otherwise destFile itself becomes the output file.
            if (FileUtils.isExistingDirectory(destFile))
            {
                entryFile = new File(destFile, entry.getName());
                // reject entries that would escape the target directory
                if (!entryFile.getCanonicalPath().startsWith(destFile.getCanonicalPath() + File.separator))
                    throw new ZipException("Archive entry '"+entry.getName()+"' is outside the target directory");
                out = new FileOutputStream(entryFile);
            } else
            {
                out = new FileOutputStream(destFile);
            }
            // This stream is not closed on its own; closing the ZipFile in finally also closes the
            // streams it opened.
            InputStream in = zipFile.getInputStream(entry);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = in.read(buffer)) != -1)
                out.write(buffer, 0, bytesRead);
            return entryFile;
        } finally
        {
            if (null != zipFile)
                zipFile.close();
            if (null != out)
                out.close();
        }
    }
    
    public static Set<File> extractAllZipFiles(File srcFile, File destDir) throws IOException
    {
        // When destDir is not an existing directory, entryFile stays destDir, so each file entry
        // is written over that one path in turn and the set ends up holding only destDir.
        boolean useDestDir = FileUtils.isExistingDirectory(destDir);
        Set<File> extractedFiles = new HashSet<File>();
        ZipFile zipFile = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            zipFile = new ZipFile(srcFile);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                File entryFile = destDir;
                if (useDestDir)
                {
                    entryFile = new File(destDir, entry.getName());
                    // reject entries that would escape the target directory
                    if (!entryFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator))
                        throw new ZipException("Archive entry '"+entry.getName()+"' is outside the target directory");
                    // a directory entry only makes its directory; a file in a subfolder gets its parents
                    if (entry.isDirectory())
                        entryFile.mkdirs();
                    else
                        entryFile.getParentFile().mkdirs();
                }
                // Directory entries carry no data; they are created above only when extracting
                // into a directory.
                if (entry.isDirectory())
                    continue;
                out = new FileOutputStream(entryFile);
                in = zipFile.getInputStream(entry);
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = in.read(buffer)) != -1)
                    out.write(buffer, 0, bytesRead);
                // Each stream is closed and nulled once its entry is done, so the finally block
                // closes only the streams left open by a failed entry.
                out.close();
                out = null;
                in.close();
                in = null;
                extractedFiles.add(entryFile);
            }
            // Nulling after a successful close stops the finally block from closing the archive a
            // second time.
            zipFile.close();
            zipFile = null;
        } finally
        {
            if (null != zipFile)
                zipFile.close();
            if (null != out)
                out.close();
            if (null != in)
                in.close();
        }
        return extractedFiles;
    }

    public static void gzipFile(File srcFile, File destFile) throws IOException
    {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFile));
            // Buffering sits above the gzip stream, so closing out flushes the buffer and writes
            // the gzip trailer; out is closed before in.
            out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(destFile)));
            byte[] buf = new byte[10240];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } finally
        {
            if (null != out)
                out.close();
            if (null != in)
                in.close();
        }
    }

    /**
     * Matches names by the glob rule of StringUtils.matches: '?' is one character, '*' any run,
     * and other characters keep their regex meaning, so "data*.csv" matches "data_2.csv".
     */
    private static FilenameFilter matchFileFilter(final String fileName)
    {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return StringUtils.matches(name, fileName); }
            };
    }
    
    /**
     * Like the file filter, but a name is accepted only when it is also a directory, which keeps
     * findMatchingFiles descending only into folders.
     */
    private static FilenameFilter matchDirFilter(final String dirName)
    {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (!StringUtils.matches(name, dirName))
                    return false;
                return (new File(dir, name)).isDirectory();
            }
        };
    }

}
