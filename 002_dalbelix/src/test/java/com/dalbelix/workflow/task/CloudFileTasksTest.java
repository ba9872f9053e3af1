// Tests of the file tasks on s3:// and gs:// paths, served by the local object store that
// lb-web-client.config names (found through LB_WORKFLOW_HOME). Keys live under a fresh prefix, deleted afterwards.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbelix.workflow.util.CloudStoreUtils;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudFileTasksTest implements TaskFixtures {
  static final String RUN = "lb-task-tests/" + java.util.UUID.randomUUID() + "/";
  static final String S3 = "s3://" + RUN, GS = "gs://" + RUN;
  /**
   * One store client is shared by every test and by the cleanup. The tasks under test get their
   * own setup and are expected to reach the same object store.
   */
  static final CloudStoreUtils store = new SetVar().getCloudStoreUtils(null, null);

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs once after all tests. It deletes every key under both run prefixes and then clears the
   * task state that AbstractTask keeps.
   */
  @AfterClass
  public static void deleteKeys() throws Exception {
    TaskFixtures.deleteKeys(store, S3, GS);
    AbstractTask.cleanupState();
  }

  private File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  /**
   * Uploads a temp file holding the text and waits on the returned future, so the key exists
   * before any task looks for it. It returns the url so a call can feed straight into an argument.
   */
  private String put(String url, String text) throws Exception {
    store.upload(new File(write(tmp.newFile(), text)), url, null).get();
    return url;
  }

  /**
   * Downloads into a new temp file and returns its text.
   */
  private String get(String url) throws Exception {
    File local = tmp.newFile();
    store.downloadFile(url, local);
    return read(local);
  }

  @Test
  public void copyFilesUploadsCopiesAndDownloads() throws Exception {
    write(f("c/a.txt"), "a");
    write(f("c/b.txt"), "b");
    // The dest has no trailing slash, yet the two matches land under up/ by their base names, as
    // up/a.txt and up/b.txt.
    assertSuccess(runSet(CopyFiles.class, "files", set(f("c/*.txt").getPath()), "dest", S3 + "up"), "copies", set(S3 + "up/a.txt", S3 + "up/b.txt"));
    assertSuccess(runSet(CopyFiles.class, "files", set(S3 + "up/*.txt"), "dest", S3 + "cp/"), "copies", set(S3 + "cp/a.txt", S3 + "cp/b.txt"));
    f("d").mkdir();
    // Copies from the store to an existing local directory. The copy keeps the key's base name.
    assertSuccess(runSet(CopyFiles.class, "files", set(S3 + "cp/b.txt"), "dest", f("d").getPath()), "copies", paths(f("d/b.txt")));
    assertEquals("b", read(f("d/b.txt")));
    // A recursive copy of the local directory c puts it under the dest by its own name, so a.txt
    // ends up at tree/c/a.txt.
    assertEquals("success", runSet(CopyFiles.class, "files", set(f("c").getPath()), "dest", GS + "tree", "recursive", "true").name);
    assertEquals("a", get(GS + "tree/c/a.txt"));
    // Two matches cannot go to a single file dest. The task still reports success, but with an
    // empty copies set, and no file is written.
    assertSuccess(runSet(CopyFiles.class, "files", set(S3 + "up/*.txt"), "dest", f("one.txt").getPath()), "copies", set());
    assertFalse(f("one.txt").exists());
  }

  @Test
  public void listFilesMatchesKeysAndFailsOnNoMatchIfAsked() throws Exception {
    put(S3 + "l/a.csv", "a");
    put(S3 + "l/b.txt", "b");
    assertSuccess(runSet(ListFiles.class, "patterns", set(S3 + "l/*.csv")), "matches", set(S3 + "l/a.csv"));
    assertFail(runSet(ListFiles.class, "patterns", set(GS + "l/*.csv"), "if_missing", "FAIL"));
  }

  @Test
  public void concatFilesDownloadsAndUploads() throws Exception {
    put(S3 + "cat/1.csv", "h\n1\n");
    put(S3 + "cat/2.csv", "h\n2\n");
    // Each src entry has the form "index=url". With ordered true the files are joined by index,
    // and first_header_only keeps the "h" line of the first file only.
    assertEquals("success", runSet(ConcatFiles.class, "dest", GS + "cat.csv", "ordered", "true", "first_header_only", "true",
        "src", set("0=" + S3 + "cat/1.csv", "1=" + S3 + "cat/2.csv")).name);
    assertEquals("h\n1\n2\n", get(GS + "cat.csv"));
  }

  @Test
  public void createZipArchiveZipsStoreFilesIntoTheStore() throws Exception {
    put(S3 + "z/a.txt", "a");
    put(S3 + "z/b.txt", "b");
    // The zip entries take the base names of the matched keys, so the entry b.txt can be looked up
    // with no prefix.
    assertEquals("success", runSet(CreateZipArchive.class, "src_files", set(S3 + "z/*.txt"), "dest", GS + "z.zip").name);
    store.downloadFile(GS + "z.zip", f("z.zip"));
    try (ZipFile z = new ZipFile(f("z.zip"))) {
      assertEquals(2, z.size());
      assertEquals("b", new String(ByteStreams.toByteArray(z.getInputStream(z.getEntry("b.txt"))), Charsets.UTF_8));
    }
  }

  @Test
  public void deleteFilesDeletesAKey() throws Exception {
    put(GS + "df/a", "a");
    assertEquals("success", runSet(DeleteFiles.class, "files", set(GS + "df/a")).name);
    assertFalse(store.fileExists(GS + "df/a"));
  }

  @Test
  public void deleteDirsDeletesAllKeysUnderAPrefix() throws Exception {
    put(S3 + "dd/a", "a");
    put(S3 + "dd/x/b", "b");
    assertEquals("success", runSet(DeleteDirs.class, "dirs", set(S3 + "dd")).name);
    // After the delete, nothing is left under the prefix. This includes the nested key x/b.
    assertTrue(store.recursiveListFiles(S3 + "dd/").isEmpty());
    // A second delete finds no keys under the prefix, and with if_missing FAIL it fails.
    assertFail(runSet(DeleteDirs.class, "dirs", set(S3 + "dd"), "if_missing", "FAIL"));
  }

  @Test
  public void filePollerFindsKeys() throws Exception {
    put(GS + "fp/x.csv", "x");
    // The key exists before the poller starts, so the first poll already returns it.
    assertSuccess(runSet(FilePoller.class, "patterns", set(GS + "fp/*.csv"), "poll_interval", "50ms"), "matches", set(GS + "fp/x.csv"));
  }

  @Test
  public void readCsvReadsAStoreFile() throws Exception {
    put(GS + "r.csv", "a,b\n1,2\n3,4\n");
    // Only column b is kept. Each row becomes a JSON object whose values stay strings.
    assertSuccess(runSet(ReadCsv.class, "file", GS + "r.csv", "delim", ",", "unquote", "false", "columns", set("b")),
        "tuples", set("{\"b\":\"2\"}", "{\"b\":\"4\"}"));
  }

  @Test
  public void validateManifestChecksStoreFiles() throws Exception {
    put(S3 + "mf/data.csv", "d");
    // The manifest is pipe-separated with a file|md5 header. The md5 is Guava's lowercase hex of
    // the content, and it must match data.csv as read from the store.
    put(S3 + "mf/man.txt", "file|md5\ndata.csv|" + Hashing.md5().hashString("d", Charsets.UTF_8) + "\n");
    ResponseAction r = runSet(ValidateManifest.class, "manifest", S3 + "mf/man.txt", "required_files", set("data.csv"));
    // No manifest_pattern is given here, so the expected id is the manifest's base name without
    // its extension: "man".
    assertSuccess(r, "id", "man");
    assertSuccess(r, "files", set(S3 + "mf/data.csv"));
  }

  @Test
  public void editPasswordFileReadsAndWritesTheStore() throws Exception {
    put(S3 + "pw.csv", "USER\nann\n");
    assertEquals("success", runSet(EditPasswordFile.class, "src", S3 + "pw.csv", "dest", GS + "pw.csv", "new_password", "p",
        "users", set("ann")).name);
    String[] lines = get(GS + "pw.csv").split("\n");
    assertEquals("USER|PASSWORD", lines[0]);
    // substring(4) skips "ann|", leaving the BCrypt hash written for the new password.
    assertTrue(PasswordFilesTest.isHashOf("p", lines[1].substring(4)));
  }

  @Test
  public void mergePasswordFilesReadsAndWritesTheStore() throws Exception {
    put(S3 + "m1.csv", "USER|PASSWORD\na|x\n");
    put(GS + "m2.csv", "USER|PASSWORD\nb|y\n");
    assertEquals("success", runSet(MergePasswordFiles.class, "src1", S3 + "m1.csv", "src2", GS + "m2.csv", "dest", S3 + "m.csv",
        "default_password", "d", "user_master", "BOTH").name);
    assertTrue(get(S3 + "m.csv").startsWith("USER|PASSWORD\n"));
    // user_master BOTH keeps user a from the first source. The source password x is carried over
    // unchanged.
    assertTrue(get(S3 + "m.csv").contains("a|x\n"));
  }

  /**
   * Lists the names in the JVM temp directory that start with the download temp-file prefix. A
   * snapshot taken before the downloads is compared with one taken after.
   */
  private static Set<String> downloadTempFiles() {
    return new HashSet<>(Arrays.asList(new File(System.getProperty("java.io.tmpdir"))
        .list((dir, name) -> name.startsWith("CloudStoreUtils-download"))));
  }

  /**
   * Two checks: an upload whose target is a bare file name with no parent directory, and stream
   * downloads that must leave no temp file behind.
   */
  @Test
  public void streamUploadToABareFileNameAndStreamDownloadLeaveNoTempFile() throws Exception {
    File bare = new File("CloudFileTasksTest-bare.txt");
    try {
      // Upload from a stream to a bare name. The target resolves against the working directory,
      // which is why the finally block deletes it there.
      store.upload(new ByteArrayInputStream("up".getBytes(Charsets.UTF_8)), bare.getName(), null).get();
      assertEquals("up", read(bare));
    } finally {
      bare.delete();
    }
    put(S3 + "dl.txt", "dl");
    Set<String> before = downloadTempFiles();
    // download returns a future of a stream. The try block closes the stream, and closing should
    // remove any temp file behind it.
    try (InputStream in = store.download(S3 + "dl.txt").get()) {
      assertEquals("dl", new String(ByteStreams.toByteArray(in), Charsets.UTF_8));
    }
    try {
      // A missing key makes the future fail, which get surfaces as an ExecutionException.
      store.download(S3 + "missing.txt").get();
      fail();
    } catch (ExecutionException e) {
      // a failed download leaves no temp file either
    }
    // The set of temp files must be unchanged after both the good download and the failed one.
    // This holds only while no other download runs at the same time.
    assertEquals(before, downloadTempFiles());
  }
}
