// Tests of EditPasswordFile and MergePasswordFiles on local files.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.util.BCrypt;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordFilesTest implements TaskFixtures {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  /**
   * BCrypt.hashpw with the stored hash as its salt gives back that same hash only when the
   * password matches.
   */
  static boolean isHashOf(String password, String hash) {
    return BCrypt.hashpw(password, hash).equals(hash);
  }

  @Test
  public void editPasswordFileSetsMatchingUsersInPlace() throws Exception {
    // "al*" matches al and alf, and the quoted "alf" matches once its quotes are removed.
    // empty_only true changes only alf, whose password is empty. bob is not selected. src and dest
    // are the same file, so it is edited in place.
    String pw = write(f("pw.csv"), "USER|PASSWORD|ROLE\nal|old|x\n\"alf\"||y\nbob|keep|z\n");
    assertEquals("success", runSet(EditPasswordFile.class, "src", pw, "dest", pw, "new_password", "s3cret", "users", set("al*"),
        "empty_only", "true").name);
    List<String> lines = Arrays.asList(read(f("pw.csv")).split("\n"));
    assertEquals(Arrays.asList("USER|PASSWORD|ROLE", "al|old|x"), lines.subList(0, 2));
    // alf is written back without quotes, and its new password is stored as a BCrypt hash.
    assertTrue(lines.get(2), lines.get(2).startsWith("alf|") && isHashOf("s3cret", lines.get(2).split("\\|")[1]));
    assertEquals("bob|keep|z", lines.get(3));
  }

  @Test
  public void editPasswordFileFailsOnAMissingSource() throws Exception {
    // A missing source fails the task when if_missing is not given.
    assertFail(run(EditPasswordFile.class, "src", f("none.csv").getPath(), "dest", f("o.csv").getPath(), "new_password", "p"));
  }

  @Test
  public void aMissingSourceIsSkippedWhenIfMissingIsWarnOrIgnore() throws Exception {
    // With WARN, the missing source is skipped and the task succeeds.
    assertEquals("success", run(EditPasswordFile.class, "src", f("none.csv").getPath(), "dest", f("o.csv").getPath(),
        "new_password", "p", "if_missing", "WARN").name);
    // With IGNORE, a missing second source is skipped as well.
    assertEquals("success", run(MergePasswordFiles.class, "src1", write(f("1.csv"), "USER|PASSWORD\na|p\n"),
        "src2", f("none.csv").getPath(), "dest", f("m.csv").getPath(), "default_password", "d", "if_missing", "IGNORE").name);
  }

  @Test
  public void mergePasswordFilesMergesUsersAndPasswords() throws Exception {
    String h = "USER|PASSWORD|NOTE\n";
    // user_master BOTH merges the users a, b and c. password_source SRC_2 takes b's password from
    // 2.csv. NOTE is dropped from the output.
    ResponseAction r = runSet(MergePasswordFiles.class, "src1", write(f("1.csv"), h + "a|p1|n\nb|p2|n\n"),
        "src2", write(f("2.csv"), h + "b|q2|m\nc|q3|m\n"), "dest", f("out/m.csv").getPath(), "default_password", "dflt",
        "user_master", "BOTH", "password_source", "SRC_2", "ignore_columns", set("NOTE"));
    assertEquals("success", r.name);
    List<String> lines = Arrays.asList(read(f("out/m.csv")).split("\n"));
    assertEquals("USER|PASSWORD", lines.get(0));
    String a = lines.stream().filter(l -> l.startsWith("a|")).findFirst().get();
    // a is not in src2, so it gets the default password, hashed. substring(2) skips "a|".
    assertTrue(isHashOf("dflt", a.substring(2)));
    // The passwords taken from a source are copied as is, unhashed, as b|q2 and c|q3 show.
    assertEquals(ImmutableSet.of("b|q2", "c|q3", a), ImmutableSet.copyOf(lines.subList(1, lines.size())));
  }
}
