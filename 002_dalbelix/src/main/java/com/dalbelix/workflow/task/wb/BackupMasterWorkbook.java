package com.dalbelix.workflow.task.wb;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.client.DelimTxn;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.workbooks.UrlRegistry;
import com.dalbelix.bloxweb.workbooks.Utils;
import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.s3lib.S3File;
import com.dalbelix.workflow.task.ResponseAction;
import com.dalbelix.workflow.task.ServiceException;
import com.dalbelix.workflow.task.TaskOutput;
import com.dalbelix.workflow.task.TdxExport;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * A backup task for Master workbooks that queries the backup service
 * to determine the bundles to export, and then uses the transaction
 * service in combination with the tdx export services
 * to store the backed up data. The spec of the master workbook
 * is also backed up.
 * 
 * Inputs:
 * app_prefix: the prefix of the master workbook to be backed up (e.g. "dw-rhs")
 * backup_root: the root URI for persisting the backup (e.g. "file:///my_backup_dir/")
 * generate_index: whether to (true) or not (false) keep track of the timestamp of the latest backup
 * backup_service: service to query to retrieve the workbook spec, including
 * which bundles should be backed up. "/ + app_prefix + /backup-cri" by default.
 * txn_service: transaction service to use for the backup "/ + app_prefix + /workbooks/txn" by default.
 * export_timeout: timeout for the tdx-export service used in obtaining the data. "320s" by default.
 * key: an optional key to be used in encrypting the backup
 * async: whether to run the export requests asynchronously (and periodically poll for completion)
 * poll_delay: interval to be used for polling the export status when running in asynchronous mode.
 * 
 * Outputs:
 * backups: In case generate_index is false, the data will be backed up under the backup_root. For instance, the data of
 * a bundle will be backed up under "backup_root/[bundle_name]" and the workbook spec will be backed up under
 * "backup_root/spec.protobuf".  If generate_index is true the data will be backed up under a sub-directory whose name is the timestamp of 
 * the backup instead (e.g. "backup_root/[backup_timestamp]/[bundle_name]" and
 * "backup_root/[backup_timestamp]/spec.protobuf"), and the timestamp is written to "backup_root/latest_backup.txt".
 * 
 */
public class BackupMasterWorkbook extends TdxExport {
    /**
     * Uses the default time zone, one-second resolution. Two backups started in the same second
     * get the same data directory.
     */
    public static final FastDateFormat format = FastDateFormat.getInstance("yyyyMMdd_HHmmss", TimeZone.getDefault());
    
    /**
     * Results handed from one asynchronous stage to the next during a single execute().
     */
    protected class ExecutionState {
        Workbooks.CRImplementation implementation = null;
        byte[] implementationBytes = null;
        DelimTxn transaction = null;
    }
    
    protected final ExecutionState _state = new ExecutionState();
    protected String _appPrefix = null;
    protected String _backupRoot = null;
    protected boolean _generateIndex = true;
    protected String _backupDataRoot = null;
    protected String _backupService = null;
    protected UrlRegistry _registry = null;
    protected String _timestamp = null;
    protected CloudStoreUtils _cloudStoreUtils = null;
    
    @Override
    public void start() {
        _appPrefix = getString("app_prefix");
        _registry = new UrlRegistry("/" + _appPrefix);
        _backupRoot = getString("backup_root");
        if (!_backupRoot.endsWith("/")) {
            _backupRoot += "/";
        }
        _generateIndex = getBoolean("generate_index");
        _backupService = getString("backup_service", "/" + _appPrefix + "/backup-cri");
        // Captured once, so the data directory and the content of latest_backup.txt always name
        // the same timestamp.
        _timestamp = format.format(new Date());
        _backupDataRoot = _generateIndex? _backupRoot + _timestamp + "/" : _backupRoot;
        
        setup();
        _txnService = getString("txn_service", "/" + _appPrefix + "/workbooks/txn");
        _exportTimeout = getTypedValue("export_timeout", "320s", Duration.class);
        _key = getString("key", null);
        // Always on, whatever the "gzip" property says. RecoverMasterWorkbook reads backups as
        // FileType.GZIP to match.
        _gzip = true;
        _async = getBoolean("async", true);
        _async_poll_delay = getTypedValue("poll_delay", "5s", Duration.class).seconds();
        _cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null),
                                              getString("gs_config", null));     
    }

    @Override
    public CompletableFuture<ResponseAction> execute() {
        try {        
            // Runs inside out: backup service, transaction, exports, spec upload, index file. Each
            // stage starts only after the previous future completes, and an exception skips all
            // later stages. So latest_backup.txt is written last and never points at a backup
            // whose earlier stages threw.
            return MoreFutures.wrap(generateIndexFile(generateSpecificationFile(exportFiles(createTDXTransaction(callBackupService())))));
        } catch (Throwable e) {
           // Catches errors raised while building the chain, such as connector lookup in
           // callBackupService. Failures inside the stages surface through the returned future
           // instead.
           throw fail("Exception while preparing to execute backup workbooks task.", e);
        }
    }
    
    protected ListenableFuture<ProtoBufExchange> callBackupService() throws ServiceException, ServiceClientException {
        return getServiceConnector(_backupService)
            .setEncoding(Encoding.BINARY)
            .createProtobufClient()
            .getMessage(new ProtoBufExchange(Workbooks.CRImplementation.newBuilder(), Optional.<String>empty()));                
    }
    
    protected ListenableFuture<DelimTxn> createTDXTransaction(ListenableFuture<ProtoBufExchange> response) {
        return Futures.transform(response, new AsyncFunction<ProtoBufExchange,DelimTxn>() {
            @Override
            public ListenableFuture<DelimTxn> apply(ProtoBufExchange response) throws Exception {
                _state.implementation = (Workbooks.CRImplementation) response.getResponseMessage();
                // The raw response bytes are kept so the spec is uploaded exactly as received,
                // without re-serialising the message.
                _state.implementationBytes = response.getResponseBytes();
                String appRevision = String.valueOf(_state.implementation.getId());
                for (Workbooks.BundleImplementation bundleImpl : _state.implementation.getBundlesList()) {
                    // Bundles without an export binding are not backed up. Recovery likewise
                    // imports only bundles that have an import binding.
                    if (bundleImpl.hasExportBinding()) {
                        String serviceUrl = _registry.tdxUrl("root", Utils.printJson(bundleImpl.getExportBinding()));
                        // Dropping the internal transport prefix leaves the service path relative
                        // to that transport.
                        serviceUrl = serviceUrl.substring(_registry.getInternalTransport().length());
                        String blockNames = Utils.blockNamesWithPulse(bundleImpl.getBlock(), appRevision);
                        // Joined with "&", which relies on the URL from tdxUrl already having a
                        // query part.
                        serviceUrl += "&" + blockNames;
                        // The target file is the data root plus the bundle name.
                        // RecoverMasterWorkbook rebuilds the same path to find the file.
                        _serviceFilePairs.put(_backupDataRoot + bundleImpl.getName(), serviceUrl);
                    }
                }             
                // Sized to the number of exports gathered above, so it must follow the loop.
                updateMaxThreads(_serviceFilePairs.size());
                return getServiceConnector(_txnService).createDelimTxnClient().start(_async);
            }
        });
    }
      
    protected ListenableFuture<ResponseAction> exportFiles(ListenableFuture<DelimTxn> txn) {
        return Futures.transform(txn, new AsyncFunction<DelimTxn,ResponseAction>() {
            @Override
            public ListenableFuture<ResponseAction> apply(DelimTxn transaction) throws Exception {
                // Kept in the state so the transaction remains reachable after this stage.
                _state.transaction = transaction;
                return exportFiles(transaction);
            }
        });
    }
    
    protected ListenableFuture<S3File> generateSpecificationFile(ListenableFuture<ResponseAction> action) {
        return Futures.transform(action, new AsyncFunction<ResponseAction, S3File>() {
            @Override
            public ListenableFuture<S3File> apply(ResponseAction action) throws Exception {    
                // Stored next to the bundle data so recovery can find the spec under the same data
                // root.
                String specificationPath = _backupDataRoot + "spec.protobuf";
                return _cloudStoreUtils.upload(new ByteArrayInputStream(_state.implementationBytes),
                                               specificationPath,
                                               _key);
            }
        });
    }
    
    protected ListenableFuture<ResponseAction> generateIndexFile(ListenableFuture<S3File> specification) {
        return Futures.transform(specification, new AsyncFunction<S3File, ResponseAction>() {
            @Override
            public ListenableFuture<ResponseAction> apply(S3File spec) throws Exception {                
                // Without an index the data sits directly under backup_root, so there is nothing
                // to record.
                if (!_generateIndex) {
                    return Futures.<ResponseAction>immediateFuture(TaskOutput.success);
                }
                
                String latestBackupPath = _backupRoot + "latest_backup.txt";
                // The timestamp holds only digits and an underscore. RecoverMasterWorkbook reads
                // its first line and appends "/" to locate the data directory.
                return Futures.transform(_cloudStoreUtils.upload(new ByteArrayInputStream(_timestamp.getBytes()),
                                                                 latestBackupPath,
                                                                 _key),
                                         Functions.<ResponseAction>constant(TaskOutput.success));
            }
        });
    }
    
    /**
     * Manual run against a local transport, writing to a temporary directory.
     */
    public static void main(String args[]) throws InterruptedException, ExecutionException {
        BackupMasterWorkbook task = new BackupMasterWorkbook();
        Map<String,Set<String>> properties = Maps.newHashMap();
        properties.put("app_prefix", ImmutableSet.of("dw-rhs"));
        properties.put("backup_root", ImmutableSet.of("file:///tmp/workbook-backup/"));
        properties.put("generate_index", ImmutableSet.of("true"));
        properties.put("transport", ImmutableSet.of("http://localhost:55183"));
        properties.put("gzip", ImmutableSet.of("true"));
        task.setup(properties);
        task.start();
        task.execute().get();
        System.out.println("DONE");
    }
}
