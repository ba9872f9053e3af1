package com.dalbelix.workflow.task;

import com.google.common.collect.Sets;
import com.dalbelix.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/***********************************************************************
// Class: StringReplace
//
// This task replaces occurrences of 'replace' in each of 'patterns'
// with each of the tokens in 'with'.
//
// Example:
//
// Given:
//   patterns: "ftp://@.lb", "sftp://@.lb"
//   replace: "@"
//   with: "one", "two", "three"
//
// Produces:
//
// [
//   "ftp://one.lb", "ftp://two.lb", "ftp://three.lb",
//   "sftp://one.lb", "sftp://two.lb", "sftp://three.lb"
// ]
//
*************************************************************************/
public class StringReplace extends SyncTask.AbstractSyncTask
{
  private Set<String> _patterns = null;
  private String _replace = null;
  private Set<String> _with = null;

  @Override
  public void start()
  {
    _patterns = getOptionalSet("patterns");

    // Without patterns the result is an empty 'strings' set.
    if (null == _patterns) {
      _patterns = new HashSet<String>();
    }

    _replace = getString("replace");
    _with = getOptionalSet("with");
  }

  public ResponseAction executeSync()
  {
    Set<String> result = Sets.newHashSet();

    for (String pattern : _patterns) {
      for (String w : _with) {
        result.add(StringUtils.replaceAll(pattern, _replace, w));
      }
    }

    return createSetResponse("strings", result);
  }
}
