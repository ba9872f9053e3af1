/*
 * Loads a delimited position access file for one template and level of an application through a
 * batch ImportDelim statement. start reads the attributes, the missing-file policy, a load timeout
 * and the storage service settings. execute runs exec on the task executor. exec first checks
 * whether the file exists locally or in a storage service and applies the policy if it does not.
 * It then sends the import in a transaction and maps the resulting status to success or fail.
 */
package com.dalbelix.workflow.task;

import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class LoadPositionAccess extends ServiceTask
{
    private String _file = null;

    private String _app = null;

    private String _template = null;

    private String _level = null;

    private boolean _replace = false;

    /**
     * The default is FAIL. If if_missing is given, it must exactly match a MissingFileAction
     * constant name, or valueOf throws from start.
     */
    private MissingFileAction _ifMissing = MissingFileAction.FAIL;

    private Duration _loadTimeout = null;

    /**
     * Utility class for storage service access.
     */
    private CloudStoreUtils _cloudStoreUtils = null;

    @Override
    public void start()
    {
        super.start();
        _file = getString("file");
        _app = getString("app");
        _template = getString("template");
        _level = getString("level");
        _replace = getBoolean("replace", false);
        
        String ifMissingValue = getString("if_missing", null);
        if (null != ifMissingValue)
            _ifMissing = MissingFileAction.valueOf(ifMissingValue);
        
        // The timeout is read as a Duration, and sendRequest converts it to milliseconds for the
        // transport settings.
        _loadTimeout = getTypedValue("timeout", Duration.class);
        _cloudStoreUtils = getCloudStoreUtils(getString("s3_config", null),
           getString("gs_config", null));
    }

    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>()
        {

            @Override
            public ResponseAction call() throws Exception
            {
                return exec();
            }
        });
    }

    private ResponseAction exec() throws ServiceException, CloudStoreException
    {
       boolean fileExists = false;

       // Storage service URLs are checked through the storage client; plain paths are checked on
       // the local file system.
       if (CloudStoreUtils.isStorageServiceURL(_file))
           fileExists = _cloudStoreUtils.fileExists(_file);
       else
           fileExists = FileUtils.isExistingFile(_file);

       if (!fileExists)
       {
         // IGNORE ends the task as a success without loading anything. WARN logs a warning and
         // falls through to attempt the load anyway.
         switch (_ifMissing)
         {
         case FAIL:
            error("Position Access file '"+_file+"' does not exist");
            return fail;
         case IGNORE:
            return success;
         case WARN:
            warn("Position Access file '"+_file+"' does not exist");
            break;
         }
      }

       String querystr = "";

        // With replace set, the service path gets ?full and the batch statement's full flag is set
        // as well.
        if (_replace)
           querystr = "?full";

        String base = "/blade/" + _app + "/master";

        // Colons in the level become underscores. For example, app "sales", template "t1" and
        // level "region:store" give
        // /blade/sales/master/authorization/position_access/t1/region_store.
        String pp_path = base + "/authorization/position_access/" +
           _template + "/" +
           StringUtils.replaceAll(_level,":","_") + querystr;

        if (sendRequest(pp_path)) 
            return success;
        else
            return fail;
    }

    private boolean sendRequest(String service) throws ServiceException
    {
        // The transport both resolves the full service URI and supplies the connection settings
        // attached below.
        Transport transport = getTransport();
        Batch.ImportDelim.Builder builder =
                Batch.ImportDelim.newBuilder().setService(
                        getUri(transport, service)).setGzip(false).setFull(
                        _replace);

        if (CloudStoreUtils.isStorageServiceURL(_file))
        {
            builder.setDataUrl(_file);
        }
        else
        {
            builder.setDataUrl("file://"+ _file);
        }

        Batch.TransportConfig.Builder tb =
                getTransportBuilder(transport, _loadTimeout.msec());
        // When the transport gives no builder, the statement is sent without explicit transport
        // settings.
        if (null != tb)
            builder.setTransport(tb);

        Batch.Stm stm =
                Batch.Stm.newBuilder().setSimple(
                        Batch.StmSimple.newBuilder().setImportDelim(builder))
                        .build();

        info("Loading position access from '" + _file + "'");

        // The import runs inside a transaction. A statement with no status counts as a failure, as
        // does any status other than SUCCESS.
        Batch.Spec result = execBatchInTxn(stm);

        if (result.getStm().hasStatus())
            return result.getStm().getStatus() == Batch.Status.SUCCESS;

        return false;
    }
}
