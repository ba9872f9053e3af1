/*
 * Restores a master workbook from a backup by chaining asynchronous steps: resolve the backup data
 * directory, download and parse spec.protobuf, build one import input per bundle that has an
 * import binding, start a transaction, then hand inputs and transaction to the inherited import
 * logic. A single shared ExecutionState is passed along the future chain, and each step fills the
 * field the next step reads. start must run before execute, and the steps must keep this order.
 */
package com.dalbelix.workflow.task.wb;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.client.DelimTxn;
import com.dalbelix.bloxweb.workbooks.UrlRegistry;
import com.dalbelix.bloxweb.workbooks.Utils;
import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.workflow.task.FileType;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.TaskConfig;
import com.dalbelix.workflow.task.TdxImport;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * 
 * A recovery task for Master workbook backups that loads the workbook spec
 * that was stored by the backup task. It then loads each bundle through its tdx import service,
 * within a transaction started on the transaction service.
 * The backup files are read through the cloud store utilities.
 * 
 * Inputs:
 * 
 * app_prefix: the prefix of the master workbook to be recovered (e.g. "dw-rhs")
 * backup_root: the root URI the backup was persisted to (e.g. "gs://my-bucket/workbooks/")
 * txn_service: transaction service to use for the recovery. "/ + app_prefix + /workbooks/txn" by default.
 * async: whether to run the import requests asynchronously (and periodically poll for completion)
 * poll_delay: interval to be used for polling the import status when running in asynchronous mode.
 * lookup_index: whether to look for the latest backup to restore.
 * 
 * Outputs:
 * The backed up data will be imported into the master workbook of app_prefix.
 */
public class RecoverMasterWorkbook extends TdxImport {
    /**
     * Mutable holder filled stage by stage: backupDataRoot first, then implementation, then inputs
     * and transaction; each field stays null until its step completes.
     */
    protected class ExecutionState {
        String backupDataRoot = null;
        Workbooks.CRImplementation implementation = null;
        List<TaskConfig.TDXInput> inputs = null;
        DelimTxn transaction = null;
    }
    
    /**
     * One instance per task object, so a second execute on the same task overwrites the fields of
     * the first run.
     */
    protected final ExecutionState _state = new ExecutionState();
    protected String _appPrefix = null;
    protected String _backupRoot = null;
    protected boolean _lookupIndex = true;
    protected boolean _gzip = true;
    protected UrlRegistry _registry = null;
    protected CloudStoreUtils _cloudStoreUtils = null;
    
    @Override
    public void start() {
        _appPrefix = getString("app_prefix");
        _registry = new UrlRegistry("/" + _appPrefix);
        _backupRoot = getString("backup_root");
        if (!_backupRoot.endsWith("/")) {
            _backupRoot += "/";
        }
        
        _lookupIndex = getBoolean("lookup_index");
        
        setup();
        _txnService = getString("txn_service", "/" + _appPrefix + "/workbooks/txn");
        // Every import treats the backup files as gzip, whatever the gzip property says.
        _fileType = FileType.GZIP;
        _async = getBoolean("async", true);
        // The Duration is reduced to seconds, so the default "5s" gives a poll delay of 5.
        _async_poll_delay = getTypedValue("poll_delay", "5s", Duration.class).seconds();
        _cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null),
                                              getString("gs_config", null));
    }

    /**
     * The whole chain is wired at once; only exceptions thrown while wiring, such as from the
     * download call in computeBackupDataRoot, reach the catch, while failures in later steps
     * surface through the returned future.
     */
    @Override
    public CompletableFuture<ResponseAction> execute() {
        try {        
            return MoreFutures.wrap(importFiles(createTDXTransaction(loadCRSpecification(computeBackupDataRoot(_state)))));
        } catch (Exception e) {
           throw fail("Exception while preparing to execute recover workbooks task.", e);
        }
    }
    
    protected ListenableFuture<ExecutionState> computeBackupDataRoot(final ExecutionState state) throws IOException, CloudStoreException {
        if (_lookupIndex) {
            return Futures.transform(_cloudStoreUtils.download(_backupRoot + "latest_backup.txt"), new Function<InputStream,ExecutionState>() {
                public ExecutionState apply(InputStream in) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                        state.backupDataRoot = _backupRoot + reader.readLine() + "/";
                        return state;
                    } catch (IOException ioe) {
                        // Function.apply cannot throw checked exceptions, so the IOException is
                        // rethrown unchecked, which fails the returned future.
                        throw new RuntimeException("Could not read file that contains latest backup timestamp: " + ioe);
                    }
                }
            });
        } else {
            // Without lookup, data is read directly under backup_root, the layout a backup made
            // without an index uses.
            state.backupDataRoot = _backupRoot;
            return Futures.<ExecutionState>immediateFuture(state);
        }
    }
    
    protected ListenableFuture<ExecutionState> loadCRSpecification(ListenableFuture<ExecutionState> state) {
        return Futures.transform(state, new AsyncFunction<ExecutionState, ExecutionState>() {
            public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception {
                // Downloads the spec from the resolved data root, so it depends on
                // computeBackupDataRoot having set backupDataRoot.
                return Futures.transform(_cloudStoreUtils.download(state.backupDataRoot + "spec.protobuf"), new Function<InputStream,ExecutionState>() {
                    public ExecutionState apply(InputStream in) {
                        // try-with-resources closes the downloaded stream even when parsing fails.
                        try (InputStream input = in) {
                            Workbooks.CRImplementation.Builder builder = Workbooks.CRImplementation.newBuilder();
                            byte[] spec = ByteStreams.toByteArray(input);
                            Workbooks.CRImplementation implementation = builder.mergeFrom(spec).build();
                            state.implementation = implementation;
                        } catch (Exception e) {
                            // Any read or parse error becomes a RuntimeException, failing the
                            // chain before any transaction is started.
                            throw new RuntimeException("Error loading protobuf specification for backup: " + e);
                        }
                        return state;
                    }
                });
            }
        });
    }

    protected ListenableFuture<ExecutionState> createTDXTransaction(ListenableFuture<ExecutionState> state) {
        return Futures.transform(state, new AsyncFunction<ExecutionState,ExecutionState>() {
            @Override
            public ListenableFuture<ExecutionState> apply(final ExecutionState state) throws Exception {
                List<TaskConfig.TDXInput> inputs = Lists.newArrayList();
                for (Workbooks.BundleImplementation bundleImpl : state.implementation.getBundlesList()) {
                    if (bundleImpl.hasImportBinding()) {
                        String serviceUrl = _registry.tdxUrl("root", Utils.printJson(bundleImpl.getImportBinding()));
                        // Strips the registry's internal transport prefix so the URL is relative
                        // to the service connector; tdxUrl must return a string starting with that
                        // prefix, or substring cuts the wrong characters or throws.
                        serviceUrl = serviceUrl.substring(_registry.getInternalTransport().length());
                        inputs.add(TaskConfig.TDXInput.newBuilder().setService(serviceUrl).setFile(state.backupDataRoot + bundleImpl.getName()).build());
                    }
                }
                // The thread limit is sized to the number of import inputs collected above.
                updateMaxThreads(inputs.size());
                // Inputs are stored before the transaction starts so the final step can read
                // inputs and transaction from the same state.
                state.inputs = inputs;
                // The async flag is passed to the transaction start; the resulting transaction is
                // recorded on the state, which is then passed on.
                return Futures.transform(getServiceConnector(_txnService).createDelimTxnClient().start(_async), new Function<DelimTxn,ExecutionState>() {
                    @Override
                    public ExecutionState apply(DelimTxn txn) {
                        state.transaction = txn;
                        return state;
                    }
                });
            }
        });
    }
      
    /**
     * Overload taking the state future; it waits for the state, then delegates to the inherited
     * importFiles with the collected inputs and the started transaction.
     */
    protected ListenableFuture<ResponseAction> importFiles(ListenableFuture<ExecutionState> txn) {
        return Futures.transform(txn, new AsyncFunction<ExecutionState,ResponseAction>() {
            @Override
            public ListenableFuture<ResponseAction> apply(ExecutionState state) throws Exception {
                return importFiles(state.inputs, state.transaction);
            }
        });
    }
        
    /**
     * Local run with fixed properties against a local transport; setup, start and execute are
     * called in that order, and get() blocks until recovery ends or fails.
     */
    public static void main(String args[]) throws InterruptedException, ExecutionException {
        RecoverMasterWorkbook task = new RecoverMasterWorkbook();
        Map<String,Set<String>> properties = Maps.newHashMap();
        properties.put("app_prefix", ImmutableSet.of("dw-rhs"));
        properties.put("backup_root", ImmutableSet.of("file:///tmp/workbook-backup/"));
        properties.put("lookup_index", ImmutableSet.of("true"));
        properties.put("transport", ImmutableSet.of("http://localhost:55183"));
        properties.put("gzip", ImmutableSet.of("true"));
        task.setup(properties);
        task.start();
        task.execute().get();
        System.out.println("DONE");
    }    
}
