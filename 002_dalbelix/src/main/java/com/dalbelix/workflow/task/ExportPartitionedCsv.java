/*
 * Builds one "partitioned_export" JSON request from the task parameters, sends it to the batch
 * service and reports success or failure from the reply. start reads the parameters, turns each
 * 'data' entry into service-to-file pairs, and requires exactly one of partition_column and
 * partition_service. execute runs exec on the task executor, which assembles the body by string
 * concatenation, escaping every string value through JsonPrimitive.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Export partitioned set of delimited text files from a transactional workspace 
 * associated with a transactional service. 
 */
public class ExportPartitionedCsv extends ServiceTask
{
  private String _workspace        = null;
  private Duration _exportTimeout    = null;
  private boolean _gzip            = false;
  private String _key             = null;
  /**
   * -1 is the default when chunk_size is not given, and it is sent as is.
   */
  private int  _chunkSize         = -1;
  private boolean  _fixFileNames   = false;
  private String _delim           = ",";
  private String _partitionColumn = null;
  private String _dest            = null;
  private String _fullDest        = null;
  private String _partitionDest   = null;
  private String _partitionService = null;
  private Map<String,String> _exportServices = new HashMap<String,String>();

  @Override
  public void start()
  {
    super.start();

    _workspace = getString("workspace");
    _dest = getString("dest");
    _fullDest = getString("full_dest", null);
    _partitionDest = getString("partition_dest", null);
    _partitionService = getString("partition_service", null);
    _exportTimeout = getTypedValue("export_timeout", Duration.class);
    _gzip = getBoolean("gzip", false);
    _key = getString("key", null);
    _fixFileNames = getBoolean("fix_file_names", false);
    _chunkSize = getInt("chunk_size", -1);
    _delim = getString("delim", ",");
    _partitionColumn = getString("partition_column", null);

    // Each entry holds comma-separated service=file pairs. For example, "a=x.csv, b=y.csv" yields
    // a→x.csv and b→y.csv; keys and values are trimmed, and a repeated service keeps its last
    // file.
    Set<String> exports = getOptionalSet("data");
    if (null != exports) {
      for (String export : exports) {
        String[] exportSpecs = StringUtils.split(export, ',');
        for (String exportSpec : exportSpecs) {
          String[] parts = StringUtils.split(exportSpec, '=');
          _exportServices.put(parts[0].trim(), parts[1].trim());
        }
      }
    }

    // Together with the next check, this requires exactly one partitioning source.
    if (null == _partitionColumn && null == _partitionService) {
      throw fail("one of partition_column or partition_service is required");
    }

    if (null != _partitionColumn && null != _partitionService) {
      throw fail("only one of partition_column or partition_service is allowed");
    }
  }

  public CompletableFuture<ResponseAction> execute()
  {
    return submit(new Callable<ResponseAction>() 
    {
      public ResponseAction call() throws Exception
      {
        return exec();
      }
    });
  }

  private ResponseAction exec() throws ServiceException 
  {
    info("Beginning partitioned export...");
    
    // The exports array is left out entirely when there are no data pairs. Its order follows
    // HashMap iteration, not the order of the parameters.
    StringBuilder b = new StringBuilder();
    if (!_exportServices.isEmpty()) {
      b.append(", \"exports\": [");
    }
    // This flag turns true after the first entry, so ", " goes before every
    // entry except the first. Example: , "exports": [{"service": "a", "file": "x.csv"}, {...}]
    boolean needComma = false;
    for (Map.Entry<String, String> export : _exportServices.entrySet()) {
      if (needComma) {
        b.append(", ");
      }
      needComma = true;
      b.append("{\"service\": ").append(new JsonPrimitive(export.getKey())).append(", ");
      b.append("\"file\": ").append(new JsonPrimitive(export.getValue())).append("}");
    }
    if (!_exportServices.isEmpty()) {
      b.append("]");
    }
    
    String exports = b.toString();
    
    // Each optional fragment starts with its own comma, so an unset value is just an empty string
    // and the body stays well formed.
    String partitionService = "";
    if (null != _partitionService) {
      partitionService = ", \"partition_service\": " + new JsonPrimitive(_partitionService);
    }

    String partitionColumn = "";
    if (null != _partitionColumn) {
      partitionColumn = ", \"partition_column\": " + new JsonPrimitive(_partitionColumn);
    }

    String delim = "";
    if (null != _delim) {
      delim = ", \"delim\": " + new JsonPrimitive(_delim);
    }

    String exportTimeout = "";
    if (null != _exportTimeout) {
      // Timeouts are sent as whole seconds through seconds().
      exportTimeout = ",\"export_timeout\": " + _exportTimeout.seconds();
    }

    String gzip = ", \"gzip\": " + (_gzip ? "true" : "false");

    String fixFileNames = ", \"fix_file_names\": " + (_fixFileNames ? "true" : "false");

    String key = "";
    if (null != _key) {
      key = ", \"key\": " + new JsonPrimitive(_key);
    }

    String chunkSize = ", \"chunk_size\":" + _chunkSize;

    // _txnService and _txnTimeout are not declared in this class, so they come from the
    // superclass.
    String txnService = "";
    if (null != _txnService) {
      txnService = ", \"txn_service\": " + new JsonPrimitive(_txnService);
    }

    String txnTimeout = "";
    if (null != _txnTimeout) {
      txnTimeout =",\"txn_timeout\": " + _txnTimeout.seconds();
    }

    String fullDest = "";
    if (!StringUtils.isEmpty(_fullDest)) {
      fullDest = ", \"full_dest\": " + new JsonPrimitive(_fullDest);
    }

    String partitionDest = "";
    if (!StringUtils.isEmpty(_partitionDest)) {
      partitionDest = ", \"partition_dest\": " + new JsonPrimitive(_partitionDest);
    }

    // Example with workspace w, dest d, partition_column c, no exports, defaults and no txn
    // settings: { "partitioned_export": { "workspace": "w", "dest": "d", "partition_column": "c",
    // "delim": ",", "gzip": false, "fix_file_names": false, "chunk_size":-1} }.
    String opData = "{ \"partitioned_export\": { \"workspace\": " +
        new JsonPrimitive(_workspace) + ", " +
        "\"dest\": " + new JsonPrimitive(_dest) +
        partitionService + 
        partitionColumn +
        exports +
        delim +
        exportTimeout +
        gzip +
        key +
        fixFileNames +
        chunkSize +
        fullDest +
        partitionDest +
        txnService +
        txnTimeout +
        "} }";

    String strResponse = invokeBatchService(opData);
    // Success is read from the "partitioned_export" key of the reply.
    if(checkBatchServiceSuccess(strResponse, "partitioned_export"))
    {
      return TaskOutput.success;
    }
    return TaskOutput.fail;
  }
}
