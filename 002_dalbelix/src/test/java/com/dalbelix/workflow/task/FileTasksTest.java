// Tests of the file tasks on local paths: CreateDir, CreateTmpDir, GzipFiles, UnpackArchive, MoveFiles,
// ConcatFiles, CopyFiles, CreateZipArchive, DeleteDirs, DeleteFiles, ListFiles, FilePoller, ReadCsv,
// ValidateManifest.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTasksTest implements TaskFixtures {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  /**
   * The parent a does not exist yet, so the test checks that missing parents are created.
   */
  @Test
  public void createDirMakesParents() throws Exception {
    assertEquals("success", run(CreateDir.class, "dir", f("a/b").getPath()).name);
    assertTrue(f("a/b").isDirectory());
  }

  @Test
  public void createTmpDirUsesPrefixAndTimestamp() throws Exception {
    // The directory name is the prefix followed by the current date formatted with the timestamp
    // pattern. The output gives the absolute path.
    File dir = f("p/t_" + new SimpleDateFormat("yyyy").format(new Date()));
    assertSuccess(run(CreateTmpDir.class, "parent", f("p").getPath(), "prefix", "t_", "timestamp", "yyyy"), "dir", dir.getAbsolutePath());
    assertTrue(dir.isDirectory());
  }

  @Test
  public void gzipFilesZipsEachMatchIntoTheDir() throws Exception {
    write(f("in/a.txt"), "aaa");
    write(f("in/b.txt"), "bbb");
    f("gz").mkdir();
    // Each match is gzipped into dest with its extension replaced by .gz, so a.txt becomes a.gz,
    // not a.txt.gz.
    assertSuccess(runSet(GzipFiles.class, "files", set(f("in/*.txt").getPath()), "dest", f("gz").getPath()),
        "zipped", paths(f("gz/a.gz"), f("gz/b.gz")));
    assertEquals("bbb", new String(ByteStreams.toByteArray(new GZIPInputStream(new FileInputStream(f("gz/b.gz")))), Charsets.UTF_8));
  }

  @Test
  public void unpackArchiveExtractsIntoUniqueDirs() throws Exception {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f("x.zip")))) {
      z.putNextEntry(new ZipEntry("e.txt"));
      z.write("eee".getBytes(Charsets.UTF_8));
    }
    f("out").mkdir();
    // With unique_names, each archive unpacks into its own directory named after the archive
    // without its extension: x.zip goes to out/x.
    ResponseAction r = runSet(UnpackArchive.class, "archives", set(f("*.zip").getPath()), "dest", f("out").getPath(), "unique_names", "true");
    assertSuccess(r, "files", paths(f("out/x/e.txt")));
    assertEquals("eee", read(f("out/x/e.txt")));
  }

  @Test
  public void moveFilesMovesMatchesIntoTheDir() throws Exception {
    write(f("m/a.csv"), "a");
    write(f("m/b.csv"), "b");
    f("to").mkdir();
    // This is a move, not a copy: the sources are gone afterwards.
    assertEquals("success", runSet(MoveFiles.class, "src", set(f("m/*.csv").getPath()), "dest", f("to").getPath()).name);
    assertEquals("b", read(f("to/b.csv")));
    assertFalse(f("m/a.csv").exists());
  }

  @Test
  public void concatFilesKeepsOrderAndFirstHeader() throws Exception {
    write(f("1.csv"), "h\n1\n");
    write(f("2.csv"), "h\n2\n");
    assertEquals("success", runSet(ConcatFiles.class, "dest", f("o/all.csv").getPath(), "ordered", "true", "first_header_only", "true",
        "src", set("1=" + f("2.csv"), "0=" + f("1.csv"))).name);
    assertEquals("h\n1\n2\n", read(f("o/all.csv")));
  }

  @Test
  public void concatFilesFailsOnAMissingSourceIfAsked() throws Exception {
    // A source that does not exist, with if_missing FAIL, makes the task fail.
    assertFail(runSet(ConcatFiles.class, "dest", f("all.csv").getPath(), "src", set(f("none.csv").getPath()), "if_missing", "FAIL"));
  }

  @Test
  public void copyFilesCopiesIntoADir() throws Exception {
    write(f("c/a.txt"), "a");
    write(f("c/b.txt"), "b");
    // The directory d does not exist. dest_is_dir true makes the task create it and copy into it.
    ResponseAction r = runSet(CopyFiles.class, "files", set(f("c/*.txt").getPath()), "dest", f("d").getPath(), "dest_is_dir", "true");
    assertSuccess(r, "copies", paths(f("d/a.txt"), f("d/b.txt")));
    assertEquals("b", read(f("d/b.txt")));
  }

  @Test
  public void createZipArchiveAddsFilesAndDirs() throws Exception {
    write(f("z/a.txt"), "a");
    write(f("z/sub/b.txt"), "b");
    assertEquals("success", runSet(CreateZipArchive.class, "src_files", set(f("z/*").getPath()), "dest", f("out/z.zip").getPath(), "level", "9").name);
    try (ZipFile z = new ZipFile(f("out/z.zip"))) {
      assertEquals(2, z.size());
      assertEquals("b", new String(ByteStreams.toByteArray(z.getInputStream(z.getEntry("sub/b.txt"))), Charsets.UTF_8));
    }
  }

  @Test
  public void deleteDirsDeletesRecursively() throws Exception {
    write(f("dd/x/y.txt"), "y");
    // The pattern d* picks up dd. recurse true removes it even though it still holds files.
    assertEquals("success", runSet(DeleteDirs.class, "dirs", set(f("d*").getPath()), "recurse", "true").name);
    assertFalse(f("dd").exists());
  }

  @Test
  public void deleteFilesSkipsDirsAndFailsOnNoMatchIfAsked() throws Exception {
    write(f("df/a.tmp"), "a");
    f("df/d.tmp").mkdir();
    // The directory d.tmp matches the pattern but is not a file, so it is left in place.
    assertEquals("success", runSet(DeleteFiles.class, "files", set(f("df/*.tmp").getPath())).name);
    assertFalse(f("df/a.tmp").exists());
    assertTrue(f("df/d.tmp").isDirectory());
    // a.tmp was already deleted, so with if_missing FAIL the second delete fails.
    assertFail(runSet(DeleteFiles.class, "files", set(f("df/a.tmp").getPath()), "if_missing", "FAIL"));
    // This file exists but cannot be deleted. The task fails even without if_missing.
    assertFail(runSet(DeleteFiles.class, "files", set("/proc/version")));
  }

  @Test
  public void listFilesListsRecursively() throws Exception {
    write(f("l/a.txt"), "a");
    write(f("l/s/t/b.txt"), "b");
    // A directory pattern with recursive true lists the files at every depth, not the directories.
    assertSuccess(runSet(ListFiles.class, "patterns", set(f("l").getPath()), "recursive", "true"), "matches", paths(f("l/a.txt"), f("l/s/t/b.txt")));
  }

  @Test
  public void filePollerWaitsForAFile() throws Exception {
    // startSet only sets the task up. execute starts polling every 50 ms, and the 20 s timeout
    // bounds the wait if the file never shows up.
    AbstractTask poller = startSet(FilePoller.class, com.google.common.collect.ImmutableMap.of(
        "patterns", set(f("fp/*.csv").getPath()), "poll_interval", set("50ms"), "timeout", set("20s")));
    java.util.concurrent.CompletableFuture<ResponseAction> r = poller.execute();
    // After about six polls with no match the future is still open. Writing the file lets the next
    // poll finish it.
    Thread.sleep(300);
    assertFalse(r.isDone());
    write(f("fp/a.csv"), "a");
    assertSuccess(r.get(), "matches", paths(f("fp/a.csv")));
  }

  @Test
  public void filePollerFailsOnTimeout() throws Exception {
    // With no match, the 100 ms timeout ends the polling after about two polls, as a failure.
    assertFail(runSet(FilePoller.class, "patterns", set(f("*.none").getPath()), "poll_interval", "50ms", "timeout", "100ms"));
  }

  @Test
  public void filePollerKeepsMatchesOfAnEarlierPattern() throws Exception {
    // The second pattern never matches, yet the poller succeeds with the match of the first.
    write(f("fp/a.csv"), "a");
    assertSuccess(runSet(FilePoller.class, "patterns", set(f("fp/*.csv").getPath(), f("none/*.csv").getPath()), "poll_interval", "50ms"),
        "matches", paths(f("fp/a.csv")));
  }

  @Test
  public void filePollerPollsFromStartTimeUntilEndTimeOfDay() throws Exception {
    Thread.sleep(1000 - System.currentTimeMillis() % 1000); // start_time keeps the milliseconds of now: about 0 from here
    // The polling window opens one whole second from now and lasts one second, given as times of
    // day in HH:mm:ss.
    long start = System.currentTimeMillis() + 1000;
    SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    AbstractTask poller = startSet(FilePoller.class, com.google.common.collect.ImmutableMap.of("patterns", set(f("*.none").getPath()),
        "poll_interval", set("50ms"), "start_time", set(hms.format(new Date(start))), "end_time", set(hms.format(new Date(start + 1000)))));
    java.util.concurrent.CompletableFuture<ResponseAction> r = poller.execute();
    // Halfway through the window, with nothing matching, polling is still going on.
    Thread.sleep(start + 500 - System.currentTimeMillis());
    assertFalse(r.isDone());
    // No file turns up by end_time, so the poller fails. The check below shows it stops soon after
    // end_time and does not run on toward any timeout.
    assertFail(r.get());
    assertTrue(System.currentTimeMillis() < start + 1800);
  }

  @Test
  public void readCsvReadsColumnsAsRows() throws Exception {
    write(f("r.csv"), "a,b,c\n1,2,\"3\"\n4,5,6\n");
    // unquote strips the quotes around 3. The column order c, a sets the order of the output, and
    // each row is joined with the delimiter, giving "3,1".
    assertSuccess(runSet(ReadCsv.class, "file", f("r.csv").getPath(), "delim", ",", "unquote", "true", "output_mode", "rows",
        "columns", set("c", "a")), "rows", set("3,1", "6,4"));
  }

  @Test
  public void validateManifestChecksFilesAndParsesTheName() throws Exception {
    write(f("mf/data.csv"), "d");
    String md5 = Files.hash(f("mf/data.csv"), Hashing.md5()).toString();
    // The md5 is written in upper case, so the check must ignore case. skip.tmp has an md5 that
    // cannot match, but ignored_files leaves it out.
    write(f("mf/m_A1_20200131.txt"), "file|md5\ndata.csv|" + md5.toUpperCase() + "\nskip.tmp|0\n");
    // The manifest is found by a glob. %ID% and %DATE% are taken from its base name: m_A1_20200131
    // gives A1 and 20200131.
    ResponseAction r = runSet(ValidateManifest.class, "manifest", f("mf/m_*.txt").getPath(), "manifest_pattern", "m_%ID%_%DATE%",
        "required_files", set("data.*"), "ignored_files", set("*.tmp"));
    assertSuccess(r, "id", "A1");
    assertSuccess(r, "date", "20200131");
    assertSuccess(r, "files", paths(f("mf/data.csv")));
    write(f("mf/data.csv"), "changed");
    // Once data.csv has changed, its md5 no longer matches the manifest, and validation fails.
    assertFail(runSet(ValidateManifest.class, "manifest", f("mf/m_A1_20200131.txt").getPath()));
  }

  @Test
  public void unpackArchiveMakesTheEntriesFolders() throws Exception {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f("s.zip")))) {
      // The directory entry sub/ comes before the file inside it. The file still unpacks to
      // outs/sub/e.txt.
      z.putNextEntry(new ZipEntry("sub/"));
      z.putNextEntry(new ZipEntry("sub/e.txt"));
      z.write("eee".getBytes(Charsets.UTF_8));
    }
    f("outs").mkdir();
    assertSuccess(runSet(UnpackArchive.class, "archives", set(f("s.zip").getPath()), "dest", f("outs").getPath()), "files", paths(f("outs/sub/e.txt")));
    assertEquals("eee", read(f("outs/sub/e.txt")));
  }

  @Test
  public void validateManifestMatchesTheWholePattern() throws Exception {
    write(f("mp/m.txt"), "file|md5\n");
    // The pattern has to match the whole base name. "m" does not fit manifest_%ID%, so the task
    // fails.
    assertFail(runSet(ValidateManifest.class, "manifest", f("mp/m.txt").getPath(), "manifest_pattern", "manifest_%ID%"));
    write(f("mp/m_A1_v2.txt"), "file|md5\n");
    assertSuccess(runSet(ValidateManifest.class, "manifest", f("mp/m_A1_v2.txt").getPath(), "manifest_pattern", "m_%ID%_v2"), "id", "A1");
    // The literal text after %ID% counts too: "v3" against a name ending in "v2" fails.
    assertFail(runSet(ValidateManifest.class, "manifest", f("mp/m_A1_v2.txt").getPath(), "manifest_pattern", "m_%ID%_v3"));
  }
}
