package com.dalbelix.workflow.task.tdx;

import com.google.common.base.Enums;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dalbelix.util.FileUtils;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.TaskConfig;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Import data in TDX format.
 * 
 * A data file is considered to be a file if its name conforms to a
 * pattern according to standard wildcard matching. A data file is
 * returned as a separate import request to the TDX API. The method of
 * the request (POST or PUT) depends on the {@code full} option.
 * 
 * This task also supports cloud storage (S3, GCS). You should provide
 * a full URI such as {@code s3://bucket/path/*.csv} in that case.
 * 
 */
public class Import extends AbstractTransactionTask {

  Boolean full = null;
  Optional<Boolean> allowPartialImport = Optional.empty();
  Boolean errorFileOnlyOnError = null;
  String unmatchedImportReaction = null;
  /**
   * Task-wide default for inputs that match no files. Each input may override it.
   */
  TaskConfig.Reaction reaction = TaskConfig.Reaction.FAIL;

  @Override
  public void start() {
    super.start();
    full = getBoolean("full");
    errorFileOnlyOnError = getBoolean("error_file_only_on_error");
    allowPartialImport = getOptionalBoolean("allow_partial_import");
    unmatchedImportReaction = getString("unmatched_import_reaction");
    // The string must name a TaskConfig.Reaction constant exactly, for example "FAIL", "WARN" or
    // "IGNORE"; any other gives null.
    reaction = Enums.getIfPresent(TaskConfig.Reaction.class, unmatchedImportReaction).orNull();
    if (reaction == null) {
      throw fail("Invalid 'unmatched_import_reaction': '" + unmatchedImportReaction + "'.");
    }
  }

  @Override
  Txn.PartRequest.HttpMethod getMethod(TaskConfig.TDXInput input) {
    // A per-input "full" flag overrides the task-level one. PUT is used when full is true, POST
    // otherwise.
    return (input.hasFull() ? input.getFull() : full) ? Txn.PartRequest.HttpMethod.PUT
        : Txn.PartRequest.HttpMethod.POST;
  }

  @Override
  void decorate(Txn.PartRequest.Builder builder, TaskConfig.TDXInput input) {
    // The per-input setting takes precedence over the task-wide one. With neither set, no
    // parameter is added.
    if (input.hasAllowPartialImport()) {
      addParam(builder, "tdx_allow_partial_import", Boolean.toString(input.getAllowPartialImport()));
    } else if (allowPartialImport.isPresent()) {
      addParam(builder, "tdx_allow_partial_import", Boolean.toString(allowPartialImport.get()));
    }
    // A per-input false suppresses the parameter even when the task-wide flag is true.
    if (input.hasErrorFileOnlyOnError()) {
      if (input.getErrorFileOnlyOnError()) {
        addParam(builder, "tdx_return_errors", "on_error");
      }
    } else if (errorFileOnlyOnError) {
      addParam(builder, "tdx_return_errors", "on_error");
    }
  }

  void addParam(Txn.PartRequest.Builder builder, String key, String value) {
    builder.addParam(Txn.Param.newBuilder().setKey(key).setValue(value));
  }

  @Override
  Collection<TaskConfig.TDXInput> resolveFiles(Set<TaskConfig.TDXInput> inputs) {
    List<TaskConfig.TDXInput> resolved = Lists.newArrayList();
    for (TaskConfig.TDXInput input : inputs) {
      /*
       * find data files that match the file specification (which may be a wildcard pattern)
       */
      List<String> matches = Lists.newArrayList(lookupMatchingFiles(input.getFile()));

      /*
       * create tdxInput objects from those data files, applying the conventions for the error file
       * names in case the original TDX input spec has an error file attribute
       */
      if (matches.isEmpty()) {
        TaskConfig.Reaction inputReaction = input.hasUnmatchedImportReaction()
            ? input.getUnmatchedImportReaction()
            : reaction;
        switch (inputReaction) {
          case FAIL:
            throw fail("No data files found that match '" + input.getFile() + "'");
          // WARN falls through to IGNORE on purpose: the warning is logged and the input is then
          // skipped.
          case WARN:
            warn("No data files found that match '" + input.getFile() + "'");
          case IGNORE:
          default:
            continue;
        }
      }
      // One builder is reused for all matches. setFile and setError overwrite the previous values
      // before each build().
      TaskConfig.TDXInput.Builder builder = input.toBuilder();
      // Copies the task-wide setting into the resolved input unless the input has its own value.
      if (!builder.hasAllowPartialImport() && allowPartialImport.isPresent()) {
        builder.setAllowPartialImport(allowPartialImport.get());
      }
      if (input.hasError()) {
        // Returns one error file per match, in the same order, so matches and errorFiles line up
        // by index.
        List<String> errorFiles = computeErrorFiles(input.getFile(), matches, input.getError());
        for (int idx = 0; idx < matches.size(); idx++) {
          resolved.add(builder.setFile(matches.get(idx)).setError(errorFiles.get(idx)).build());
        }
      } else {
        for (String match : matches) {
          resolved.add(builder.setFile(match).build());
        }
      }
    }
    return resolved;
  }

  /**
   * lists all files that match the given file expression.
   * 
   * @param file
   *          local file name per standard Java-style java file globs, or a cloud store URL that may
   *          contain java-style * or ? wildcards.
   * @return set of zero or more files
   */
  Set<String> lookupMatchingFiles(String file) {
    if (CloudStoreUtils.isStorageServiceURL(file)) {
      try {
        return cloudStoreUtils.findMatchingServiceFiles(file);
      } catch (CloudStoreException ex) {
        throw fail("Error while looking up files for cloud store pattern: " + "'" + file + "'.",
            ex);
      }
    } else {
      boolean isFileUrl = file.startsWith("file://");
      String path = isFileUrl ? file.substring(7) : file;
      List<File> files = FileUtils.findMatchingFiles(path);
      // A set, so the order of matches is not defined and the same file found twice is kept once.
      Set<String> result = Sets.newHashSet();

      for (File f : files) {
        result.add(isFileUrl ? "file://" + f.getAbsolutePath() : f.getAbsolutePath());
      }

      return result;
    }
  }

  /**
   * resolves pattern to files that are not necessarily unique. appends a count in case duplicates
   * are found.
   * 
   * @param input
   *          the input file or pattern
   * @param matches
   *          the resolved set of existing input files that match the given pattern
   * @param errorFilePattern
   *          the error file
   * @return list that contains the error files for each input file
   */
  List<String> computeErrorFiles(String input, List<String> matches, String errorFilePattern) {
    List<String> uniqueErrorFiles = Lists.newArrayList();
    // Shared by all collisions and fallbacks in this call, so each appended number is used at most
    // once.
    int uniquenessCount = 0;
    Pattern pattern = createPattern(input);
    int errorFileWildCardCount = TransactionTaskUtils.countWildcards(errorFilePattern);
    for (String match : matches) {
      Matcher matcher = pattern.matcher(match);
      if (matcher.matches()) {
        String potential = computeErrorFile(matcher, errorFilePattern, errorFileWildCardCount);
        // A name that duplicates an earlier one gets a count appended. For example, a second
        // "err.csv" becomes "err_0_.csv".
        if (uniqueErrorFiles.contains(potential)) {
          uniqueErrorFiles.add(appendCount(potential, uniquenessCount++));
        } else {
          uniqueErrorFiles.add(potential);
        }
      } else {
        /* if the filename does not match, then nothing much we can do, just a warning */
        warn("Match '" + match + "' is not a real match for file '" + input + "', recovering.");
        // If a match cannot be mapped, its error file is the pattern with wildcards turned into
        // '_', plus a count.
        uniqueErrorFiles.add(appendCount(TransactionTaskUtils.removeWildcards(errorFilePattern),
            uniquenessCount++));
      }
    }
    return uniqueErrorFiles;
  }

  /**
   * appends {@code _count_} to the given filename, before the first dot, if any, or
   * {@code _count} at the end otherwise.
   * 
   * eg appendCount("foo.txt", 1) returns "foo_1_.txt"
   * 
   * @param filename
   *          file name
   * @param count
   *          uniquifying number
   * @return mangled name to avoid possible collisions
   */
  String appendCount(String filename, int count) {
    // Uses the first dot, so "a.b.csv" with count 0 gives "a_0_.b.csv". "err" with count 2 gives
    // "err_2".
    int dotIdx = filename.indexOf('.');
    if (dotIdx != -1) {
      return filename.substring(0, dotIdx) + "_" + count + "_" + filename.substring(dotIdx);
    } else {
      return filename + "_" + count;
    }
  }

  /**
   * compiles either a regular expression using as pattern the given URI, or creates a pattern by
   * putting {@code ^.*} in front.
   * 
   * @param uri
   *          URL, typically containing wildcards
   * 
   * @return a compiled regular expression pattern
   */
  Pattern createPattern(String uri) {
    // Relative patterns get a "^.*" prefix so they can still match the absolute paths returned by
    // lookupMatchingFiles.
    String wildcards =
        (TransactionTaskUtils.isURI(uri) || TransactionTaskUtils.isAbsoluteFilename(uri)) ? uri
            : "^.*" + uri;
    return Pattern.compile(wildcards.replace("*", "(.*)").replace("?", "(.?)"));
  }

  /**
   * Compute the name of the error file, by matching the error file wildcard to the input file
   * pattern.
   * 
   * TODO: is there a pre-defined algorithm to match wildcards?
   * 
   * @param matcher
   *          regular expression resulting from source file globbing
   * @param errorFilePattern
   *          error file pattern, containing possibly wildcards
   * @param wildCardCount
   *          number of wildcards in error file pattern
   * 
   * @return error file with wildcards replaced by their corresponding names.
   */
  String computeErrorFile(Matcher matcher, String errorFilePattern, int wildCardCount) {
    String result = errorFilePattern;
    for (int i = 0; i < wildCardCount && i < matcher.groupCount(); i++) {
      result = result.replaceFirst("\\*", Matcher.quoteReplacement(matcher.group(i + 1)));
    }
    // If the error pattern has more wildcards than there are captured groups, the leftover ones
    // become '_'.
    if (wildCardCount > matcher.groupCount()) {
      result = TransactionTaskUtils.removeWildcards(result);
    }
    return result;
  }

}
