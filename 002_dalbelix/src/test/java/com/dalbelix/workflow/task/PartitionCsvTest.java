// Tests of PartitionCsv, which runs bin/partition-file (found through LB_WORKFLOW_HOME), on local files and on
// s3:// files served by the local object store. Keys live under a fresh prefix, deleted afterwards.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelix.workflow.util.CloudStoreUtils;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PartitionCsvTest implements TaskFixtures {
  static final String S3 = "s3://lb-task-tests/" + java.util.UUID.randomUUID() + "/";
  static final CloudStoreUtils store = new SetVar().getCloudStoreUtils(null, null);

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @AfterClass
  public static void deleteKeys() throws Exception {
    TaskFixtures.deleteKeys(store, S3);
    AbstractTask.cleanupState();
  }

  private File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  private String gunzip(String url) throws Exception {
    File local = tmp.newFile();
    store.downloadFile(url, local);
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(local))) {
      return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
    }
  }

  @Test
  public void partitionsALocalFileByColumnWithAHeaderForEachMasterPartition() throws Exception {
    // write returns the file's path, which is passed straight in as src_file.
    String data = write(f("in/sales.csv"), "id,region\n1,east\n2,\"New York\"\n3,east\n");
    String master = write(f("master.csv"), "code,region\nn,north\ne,east\n");
    // %PARTITION_ID% is replaced by each region value. fix_file_names turns "New York" into
    // New_York. Each value of the master file gets its own partition.
    assertEquals("success", run(PartitionCsv.class, "src_file", data, "dest_dir", f("out/%PARTITION_ID%").getPath(),
        "partition_column", "region", "fix_file_names", "true", "master_partition_file", master,
        "master_partition_column", "region").name);
    assertEquals("id,region\n1,east\n3,east\n", read(f("out/east/sales.csv")));
    // The quoted value keeps its quotes inside the row. Only the directory name is changed.
    assertEquals("id,region\n2,\"New York\"\n", read(f("out/New_York/sales.csv")));
    // north has no data rows, but as a master-file partition it still gets a header-only file.
    assertEquals("id,region\n", read(f("out/north/sales.csv")));
  }

  @Test
  public void partitionsAStoreFileInChunksOfThePartitionFileAndUploadsGzipped() throws Exception {
    // Both uploads wait on their futures so the inputs exist before the task runs.
    store.upload(new File(write(f("sales.csv"), "id,store\n1,s1\n2,s2\n3,s1\n")), S3 + "in/sales.csv", null).get();
    store.upload(new File(write(f("stores.csv"), "partition,store\nA,s1\nB,s2\nC,s3\n")), S3 + "stores.csv", null).get();
    // stores.csv maps store to partition, so s1 goes to A and s2 to B. chunk_size 2 splits its
    // three rows, yet each partition still ends up with one file. gzip turns sales.csv into
    // sales.gz.
    assertEquals("success", run(PartitionCsv.class, "src_file", S3 + "in/sales.csv", "partition_file", S3 + "stores.csv",
        "chunk_size", "2", "gzip", "true", "dest_dir", S3 + "out/%PARTITION_ID%").name);
    assertEquals("id,store\n1,s1\n3,s1\n", gunzip(S3 + "out/A/sales.gz"));
    assertEquals("id,store\n2,s2\n", gunzip(S3 + "out/B/sales.gz"));
    // C has no rows in the data, but it still gets a header-only file.
    assertEquals("id,store\n", gunzip(S3 + "out/C/sales.gz"));
  }

  @Test
  public void failsWhenTheUtilityFails() throws Exception {
    String data = write(f("sales.csv"), "id,region\n1,east\n");
    // The column zone does not exist, so the utility fails and the task returns a failure
    // response.
    assertFail(run(PartitionCsv.class, "src_file", data, "dest_dir", f("out/%PARTITION_ID%").getPath(), "partition_column", "zone"));
    // A missing local source also gives a failure response.
    assertFail(run(PartitionCsv.class, "src_file", f("none.csv").getPath(), "dest_dir", f("out/%PARTITION_ID%").getPath(),
        "partition_column", "region"));
  }

  @Test
  public void failsWhenAStoreInputIsMissing() throws Exception {
    try {
      // A missing store input is reported differently: run throws an ExecutionException whose
      // cause is a RuntimeException, not a failure response.
      run(PartitionCsv.class, "src_file", S3 + "none.csv", "dest_dir", f("out/%PARTITION_ID%").getPath(), "partition_column", "r");
      throw new AssertionError("expected a failure");
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof RuntimeException);
    }
  }
}
