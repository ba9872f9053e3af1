package com.dalbelix.workflow.task.tdx;

import com.google.api.client.repackaged.com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.task.TaskConfig;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Export data as TDX format.
 * 
 * Specifically, this task exports data and stores it either directly on the
 * local filesystem, or on a cloud storage (S3, GCS), depending on the URI
 * scheme for the output file.
 * 
 */
public class Export extends AbstractTransactionTask {

  @Override
  Collection<TaskConfig.TDXInput> resolveFiles(Set<TaskConfig.TDXInput> tdxInputs) {
    /* do not support patterns in output files */
    List<String> problems = Lists.newArrayList();
    // Every bad input is collected first, so a single failure message lists them all.
    for (TaskConfig.TDXInput input : tdxInputs) {
      // An export writes to one named destination, so a pattern cannot be resolved to an output
      // file.
      if (TransactionTaskUtils.hasWildcards(input.getFile())) {
        problems.add("TDXInput 'file' attribute must not have patterns on export: '"
            + input.getFile() + "'.");
      }
    }
    if (!problems.isEmpty()) {
      throw fail("Errors while validating lb.tdx.Export input:\n  "
          + Joiner.on("\n  ").join(problems));
    }
    return tdxInputs;
  }

  @Override
  Txn.PartRequest.HttpMethod getMethod(TaskConfig.TDXInput input) {
    // Export always reads from the service, so every part is a GET.
    return Txn.PartRequest.HttpMethod.GET;
  }

}
