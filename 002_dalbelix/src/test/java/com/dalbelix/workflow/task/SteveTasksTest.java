// Tests of the steve job tasks against the job service stand-in (standin.SteveStandin), started here on
// a free port. Archives, inputs and results live in the local object store under a fresh prefix.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;

import com.dalbelix.workflow.task.steve.CreateJob;
import com.dalbelix.workflow.task.steve.Output;
import com.dalbelix.workflow.task.steve.UploadJobImpl;
import com.dalbelix.workflow.task.steve.Wait;
import com.dalbelix.workflow.util.CloudStoreUtils;
import standin.SteveStandin;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every test shares one SteveStandin, one object-store prefix and the job implementation "impl"
 * uploaded in startSteve, so createJob only works after that setup has run; each test picks its
 * own output prefix or implementation id so its results stay apart from the others.
 */
public class SteveTasksTest implements TaskFixtures {
  /**
   * The random UUID keeps concurrent runs apart; stopSteve deletes every key under this prefix.
   */
  static final String S3 = "s3://lb-task-tests/" + java.util.UUID.randomUUID() + "/";
  static final CloudStoreUtils store = new SetVar().getCloudStoreUtils(null, null);
  /**
   * An anonymous instance gives the static setup and helper methods access to the interface's
   * default write and run methods, which need an object.
   */
  static final TaskFixtures fx = new TaskFixtures() {};
  static SteveStandin steve;
  /**
   * service is the job endpoint built from the port the SteveStandin reports; aliceKey is the path
   * of the PEM file holding alice's private key.
   */
  static String service, aliceKey;

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startSteve() throws Exception {
    // The public half must be in keys/alice.pem before SteveStandin.start is given that folder,
    // which is why the key is made first.
    aliceKey = pem(tmp.newFile("alice.key"), "PRIVATE", newKeys(tmp.newFolder("keys"), "alice").getPrivate().getEncoded());
    steve = SteveStandin.start(0, new File(tmp.getRoot(), "keys"));
    service = "http://localhost:" + steve.port() + "/job";
    // get() blocks until each upload ends, so the tasks below find both objects; the archive
    // content "zip" is only placeholder bytes.
    store.upload(new File(fx.write(tmp.newFile(), "zip")), S3 + "impl.zip", null).get();
    store.upload(new File(fx.write(tmp.newFile(), "a")), S3 + "in.csv", null).get();
    // Registers the implementation id "impl" that createJob refers to; the response is not checked
    // here.
    fx.run(UploadJobImpl.class, "service", service, "archive_url", S3 + "impl.zip", "job_impl_id", "impl");
  }

  @AfterClass
  public static void stopSteve() throws Exception {
    steve.stop();
    // Runs after steve.stop(), deleting the seeded inputs and any job outputs under S3.
    TaskFixtures.deleteKeys(store, S3);
    AbstractTask.cleanupState();
  }

  /** A new RSA key pair whose public half is dir/user.pem. */
  static KeyPair newKeys(File dir, String user) throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // getEncoded gives X.509 SubjectPublicKeyInfo for the public key and PKCS#8 for the private
    // one, which match the "PUBLIC KEY" and "PRIVATE KEY" PEM labels.
    pem(new File(dir, user + ".pem"), "PUBLIC", keys.getPublic().getEncoded());
    return keys;
  }

  static String pem(File f, String kind, byte[] key) throws Exception {
    // The MIME encoder wraps the Base64 text into lines of at most 76 characters; the returned
    // value is the file's path, as write returns it.
    return fx.write(f, "-----BEGIN " + kind + " KEY-----\n" + Base64.getMimeEncoder().encodeToString(key)
        + "\n-----END " + kind + " KEY-----\n");
  }

  private String createJob(String input, String output) throws Exception {
    // unique_output "false" keeps the output prefix as given, so tests know where results land;
    // the first value of the job_id output is returned.
    return runSet(CreateJob.class, "service", service, "job_impl_id", "impl", "output", output, "unique_output", "false",
        "input", set(input), "metadata", set("a=b"), "queue", "q").output.get("job_id").iterator().next();
  }

  private ResponseAction waitFor(String job, String failOnFailure) throws Exception {
    // Polls every second; failOnFailure decides whether a failed job makes Wait fail.
    return run(Wait.class, "service", service, "job_id", job, "poll_delay_seconds", "1", "fail_on_failure", failOnFailure);
  }

  @Test
  public void uploadJobImplReturnsTheImplementationId() throws Exception {
    ResponseAction r = run(UploadJobImpl.class, "service", service, "archive_url", S3 + "impl.zip", "job_impl_id", "i2");
    assertSuccess(r, "job_id", "i2");
    assertSuccess(r, "out_job_impl_id", "i2");
  }

  @Test
  public void uploadJobImplSignsWithTheUsersKey() throws Exception {
    assertSuccess(run(UploadJobImpl.class, "service", service, "username", "alice", "key", aliceKey,
        "archive_url", S3 + "impl.zip", "job_impl_id", "i3"), "job_id", "i3");
  }

  @Test(expected = ExecutionException.class)
  public void aRequestSignedWithAnotherKeyIsRejected() throws Exception {
    // The new pair lives in a fresh folder the SteveStandin never read, so this "alice" key
    // differs from the registered one and the signed upload is rejected.
    String other = pem(tmp.newFile(), "PRIVATE", newKeys(tmp.newFolder(), "alice").getPrivate().getEncoded());
    run(UploadJobImpl.class, "service", service, "username", "alice", "key", other, "archive_url", S3 + "impl.zip");
  }

  @Test(expected = IllegalArgumentException.class)
  public void aSignedRequestNeedsTheKeyFile() throws Exception {
    // A key file that does not exist raises IllegalArgumentException itself rather than an
    // ExecutionException from the task's future.
    run(Output.class, "service", service, "username", "alice", "key", new File(tmp.getRoot(), "none").getPath(), "job_id", "x");
  }

  @Test
  public void createJobReturnsAJobId() throws Exception {
    // 36 is the length of a UUID in its usual hyphenated text form (32 hex digits plus 4 hyphens).
    assertEquals(36, createJob(S3 + "in.csv", S3 + "c").length());
  }

  @Test
  public void waitSucceedsOnceTheJobSucceeds() throws Exception {
    assertEquals("success", waitFor(createJob(S3 + "in.csv", S3 + "w"), "true").name);
  }

  @Test
  public void waitFailsOnAFailedJobIfAsked() throws Exception {
    // missing.csv was never uploaded, so the job fails; the same job is then waited on without
    // fail_on_failure and Wait succeeds.
    String job = createJob(S3 + "missing.csv", S3 + "f");
    assertFail(waitFor(job, "true"));
    assertEquals("success", waitFor(job, "false").name);
  }

  @Test
  public void outputListsTheResultFiles() throws Exception {
    String job = createJob(S3 + "in.csv", S3 + "o/");
    waitFor(job, "true");
    assertSuccess(run(Output.class, "service", service, "job_id", job), "output", set(S3 + "o/result.txt"));
    File local = tmp.newFile();
    store.downloadFile(S3 + "o/result.txt", local);
    // The result file holds the job's input path followed by a newline.
    assertEquals(S3 + "in.csv\n", read(local));
  }
}
