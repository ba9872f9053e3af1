// Tests of ValidateFiles with a FileSpec that uses every RowValidator.
package com.dalbelix.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every test uses a spec and a log named after the data file's base name, data; writeSpec runs
 * before each test and some tests overwrite the spec with a narrower one.
 */
public class ValidateFilesTest implements TaskFixtures {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File f(String name) {
    return new File(tmp.getRoot(), name);
  }

  @Before
  public void writeSpec() throws Exception {
    // The spec: "|" delimiter, header id,name,qty, at most 3 rows, id required, every column
    // required at WARN level, unique id, field count, numeric qty greater than 0, and column types
    // int,string,float.
    write(f("specs/data.txt"), "delimiter: \"|\"\nrequired: true\nheader { cols: \"id,name,qty\" }\n"
        + "row_count { comparison { val: \"3\" op: LTE } }\ncolumns_requiring_value { cols: \"id\" }\n"
        + "all_columns_require_value { severity: WARN }\nunique_key { cols: \"id\" }\nfield_count { }\n"
        + "field_value { column_name: \"qty\" comparison { val: \"0\" op: GT } type: NUMERIC }\n"
        + "field_data_types { types: \"int,string,float\" }\n");
  }

  private ResponseAction validate(String data, String... more) throws Exception {
    write(f("in/data.csv"), data);
    // Base pairs first; pairs from more are appended and, being put later, replace a base value
    // with the same key.
    Object[] kv = {"files", set(f("in/data.csv").getPath()), "specs_dir", f("specs").getPath(), "log_dir", f("logs").getPath(),
        "summary_file", f("summary.txt").getPath()};
    Object[] all = java.util.Arrays.copyOf(kv, kv.length + more.length);
    System.arraycopy(more, 0, all, kv.length, more.length);
    return runSet(ValidateFiles.class, all);
  }

  @Test
  public void aFileThatMeetsTheSpecPasses() throws Exception {
    // Two data rows meet the row limit, and 1.5 and 3 both pass as float and greater than 0.
    assertEquals("success", validate("id|name|qty\n1|a|1.5\n2|b|3\n").name);
    assertEquals(f("in/data.csv").getAbsolutePath() + ": OK\n", read(f("summary.txt")));
    assertTrue(read(f("logs/data.log")).contains("OK"));
  }

  @Test
  public void eachRowValidatorLogsWhatItRejects() throws Exception {
    // Row 1||-1 repeats id 1, leaves name empty (a WARN) and has qty -1; z is not an int; the row
    // count fails too; at error level the summary counts those four ERROR groups.
    assertEquals("success", validate("id|name|qty\n1|a|2\n1||-1\nz|c|3\n", "summary_level", "error").name);
    String log = read(f("logs/data.log"));
    for (String group : new String[] {"WARN: REQUIRED_COLUMN", "ERROR: UNIQUE_KEY", "ERROR: FIELD_VALUE", "ERROR: FIELD_TYPE", "ERROR: ROW_COUNT"}) {
      assertTrue(group + " in " + log, log.contains(group));
    }
    assertTrue(read(f("summary.txt")).contains(": 4 ERROR(s)"));
  }

  @Test
  public void aRowRejectedOverTheThresholdFails() throws Exception {
    assertFail(validate("id|name|qty\n1|a|2\n1|b|3\n", "error_threshold", "1"));
    // Rows are numbered with the header as row 1, so the second data row is row 3.
    assertTrue(read(f("logs/data.log")).contains("duplicate key '1' on row 3"));
  }

  @Test
  public void aRowOfTheWrongWidthIsCounted() throws Exception {
    write(f("specs/data.txt"), "delimiter: \"|\"\nrequired: true\nheader { cols: \"id,name,qty\" }\nfield_count { }\n");
    // 2|b has one field too few (row 3) and 3|c|4|5 one too many (row 4), giving 2 errors.
    assertEquals("success", validate("id|name|qty\n1|a|2\n2|b\n3|c|4|5\n").name);
    String log = read(f("logs/data.log"));
    assertTrue(log, log.contains("expected 3 fields but found 2 on row 3") && log.contains("expected 3 fields but found 4 on row 4"));
    assertTrue(read(f("summary.txt")).contains(": 2 ERROR(s)"));
  }

  @Test
  public void shortAndLongRowsAndALastRowEndingInAnEmptyFieldAreReported() throws Exception {
    write(f("specs/data.txt"), "delimiter: \"|\"\nrequired: true\nall_columns_require_value { severity: WARN }\n");
    // The last line has no newline and ends with the delimiter, so its empty qty is reported on
    // row 4.
    assertEquals("success", validate("id|name|qty\n1|a\n2|b|3|\n3|c|").name);
    String log = read(f("logs/data.log"));
    for (String s : new String[] {"too few fields on row 2", "'qty' on row 2", "too few fields on row 3", "'qty' on row 4"}) {
      assertTrue(s + " in " + log, log.contains(s));
    }
  }

  @Test
  public void aMarkedUtf8FileMatchesItsEncodingAndMembersSplitOnTheDelimiter() throws Exception {
    write(f("specs/data.txt"), "encoding: UTF8\ndelimiter: \"|\"\nfield_value { column_name: \"name\" comparison { val: \"a|b\" op: MEMBER } }\n");
    assertEquals("success", validate("\uFEFFid|name\n1|a\n2|b\n", "check_file_encoding", "true", "warning_threshold", "1",
        "error_threshold", "1").name);
  }

  @Test
  public void filesOfTheSameNameShareTheirReport() throws Exception {
    String a = write(f("a/data.csv"), "id|name|qty\n1|a|2\n");
    String b = write(f("b/data.csv"), "id|name|qty\n2|b|3\n");
    // Both files are named data.csv, so both reports go to logs/data.log, each under the file's
    // absolute path.
    assertEquals("success", runSet(ValidateFiles.class, "files", set(a, b), "specs_dir", f("specs").getPath(), "log_dir", f("logs").getPath()).name);
    String log = read(f("logs/data.log"));
    assertTrue(log, log.contains(f("a/data.csv").getAbsolutePath() + ":\n   OK") && log.contains(f("b/data.csv").getAbsolutePath() + ":\n   OK"));
  }
}
