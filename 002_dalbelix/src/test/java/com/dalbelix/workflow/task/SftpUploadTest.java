// Test of SftpUpload against a real sshd (Debian's openssh-server) on localhost: started as the current
// user on a free port with a host key, a client key and an sshd config of its own in a temp dir.
// SftpUpload runs plain "sftp -b <batch> <server>", so the test puts a Host block for its own alias
// (port, user, key, known_hosts) in front of ~/.ssh/config and restores that file afterwards.
// Skipped when sshd, sftp or ssh-keygen is missing.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalbelix.util.ProcessUtils;
import com.google.common.io.Files;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SftpUploadTest implements TaskFixtures {
  static final String HOST = "lb-sftp-test-" + UUID.randomUUID();
  static final File SSH_CONFIG = new File(System.getProperty("user.home"), ".ssh/config");
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static Process sshd;
  static byte[] oldConfig;
  static boolean edited;

  static File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void startSshd() throws Exception {
    for (String p : new String[] {"/usr/sbin/sshd", "/usr/bin/sftp", "/usr/bin/ssh-keygen"}) {
      Assume.assumeTrue(p + " missing (openssh-server, openssh-client)", new File(p).canExecute());
    }
    for (String key : new String[] {"host", "id"}) {
      assertEquals(0, ProcessUtils.runProcess("ssh-keygen", Arrays.asList("-q", "-t", "ed25519", "-N", "", "-f", f(key).getPath())));
    }
    TaskFixtures t = new SftpUploadTest();
    t.write(f("sshd_config"), "HostKey " + f("host") + "\nAuthorizedKeysFile " + f("id.pub") + "\nPidFile " + f("sshd.pid")
        + "\nListenAddress localhost\nStrictModes no\nUsePAM no\nPasswordAuthentication no\nKbdInteractiveAuthentication no"
        + "\nSubsystem sftp internal-sftp\n");
    new File("/run/sshd").mkdir(); // sshd run as root needs it; Debian's service makes it at start
    int port = freePort();
    sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", f("sshd_config").getPath(), "-p", "" + port)
        .redirectErrorStream(true).redirectOutput(f("sshd.log")).start();
    for (int i = 0; i < 200 && !f("sshd.pid").exists(); i++) {
      assertTrue(t.read(f("sshd.log")), sshd.isAlive());
      Thread.sleep(50);
    }
    t.write(f("known_hosts"), "[localhost]:" + port + " " + t.read(f("host.pub")));
    oldConfig = SSH_CONFIG.exists() ? Files.toByteArray(SSH_CONFIG) : null;
    edited = true;
    t.write(SSH_CONFIG, "Host " + HOST + "\n  HostName localhost\n  Port " + port + "\n  User " + System.getProperty("user.name")
        + "\n  IdentityFile \"" + f("id") + "\"\n  IdentitiesOnly yes\n  UserKnownHostsFile \"" + f("known_hosts")
        + "\"\n  StrictHostKeyChecking yes\nHost *\n" + (oldConfig == null ? "" : new String(oldConfig, "UTF-8")));
  }

  @AfterClass
  public static void stopSshd() throws Exception {
    if (edited && oldConfig == null) {
      SSH_CONFIG.delete();
    } else if (edited) {
      Files.write(oldConfig, SSH_CONFIG);
    }
    if (sshd != null) {
      sshd.destroy();
    }
  }

  @Test
  public void uploadsIntoCreatedDirAndSkipsMissingFiles() throws Exception {
    File dest = f("up");
    assertEquals("success", runSet(SftpUpload.class, "server", HOST, "dest_dir", dest.getPath(), "create_dir", "true",
        "files", paths(new File(write(f("a.txt"), "a")), new File(write(f("b.txt"), "b")), f("none.txt"))).name);
    assertEquals("a", read(new File(dest, "a.txt")));
    assertEquals("b", read(new File(dest, "b.txt")));
    assertEquals(2, dest.list().length);
  }

  @Test
  public void failsOnMissingDestDirOrClosedPort() throws Exception {
    String c = write(f("c.txt"), "c");
    Exception e = assertThrows(ExecutionException.class,
        () -> runSet(SftpUpload.class, "files", c, "server", HOST, "dest_dir", f("absent").getPath()));
    assertTrue(e.getMessage(), e.getMessage().contains("SFTP execution failed"));
    assertFalse(f("absent").exists());
    e = assertThrows(ExecutionException.class, () -> runSet(SftpUpload.class, "files", c, "server", "sftp://localhost:" + freePort()));
    assertTrue(e.getMessage(), e.getMessage().contains("SFTP execution failed"));
  }
}
