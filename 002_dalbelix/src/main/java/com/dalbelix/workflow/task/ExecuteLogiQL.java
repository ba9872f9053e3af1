/*
 * Runs LogiQL against a named service, either as inline query text or by naming inactive blocks to
 * execute. start reads and cross-checks the parameters. execute then picks one of two paths: with
 * 'legacy' set it builds a JSON "exec" body and calls the service synchronously on the task
 * executor; otherwise it posts a protobuf request through the service's protobuf client and turns
 * the asynchronous reply into a task result. Both paths read the fields that start fills in, so
 * start must run before execute.
 */
package com.dalbelix.workflow.task;

import com.google.api.client.repackaged.com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ErrorReport;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.connectblox.BloxwebConnectblox;
import com.dalbelix.concurrent.FutureTransform;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.util.StringUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/**
 * Execute LogiQL inline (query) or by activating an inactive block.
 */
public class ExecuteLogiQL extends ServiceTask{

    /**
     * Holds the single 'block' value first, then the 'blocks' entries; a name given in both places
     * appears twice, since the list keeps duplicates.
     */
    private List<String> _blocks = null;
    private String _query = null;
    private String _service = null;
    private String _workspace = null;
    private boolean _legacy = false;


    @Override
    public void start()
    {
        super.start();
        _service = getString("service");
        _legacy = getBoolean("legacy");
        _workspace = getString("workspace", null);
        _query = getString("query", null);

        String block = getString("block", null);
        ImmutableList.Builder<String> b = ImmutableList.builder();
        if (block != null)
            b.add(block);
        b.addAll(getOptionalSet("blocks"));
        _blocks = b.build();

        // Blocks and a query cannot both be given; when blocks are present they decide the request
        // type in useConnectBloxHandler.
        if (!_blocks.isEmpty() && !StringUtils.isEmpty(_query))
            throw fail("Cannot use 'query' and 'block' (or 'blocks') together.");

        if (_legacy && StringUtils.isEmpty(_workspace))
            throw fail("workspace param is required when legacy handler is used.");

        // The legacy body carries one "block" field, and only _blocks.get(0) is ever placed in it.
        if (_legacy && _blocks.size() > 1)
            throw fail("legacy handler only supports a single block.");

    }

    public CompletableFuture<ResponseAction> execute() {
        // The legacy path blocks on invokeService, so it runs inside submit instead of on the
        // caller's thread.
        if (_legacy) {
            return submit(new Callable<ResponseAction>() {
                @Override
                public ResponseAction call() throws Exception {
                    return useCustomHandler();
                }
            });
        }

        // Only exceptions thrown while building or posting the request land here; a failed request
        // arrives through the future and is handled in create.
        try {
            return MoreFutures.wrap(useConnectBloxHandler());
        }
        catch (Exception e)
        {
            throw fail("Failed to execute LogiQL on '" + _service + "'.", e);
        }
    }

    private ListenableFuture<ResponseAction> useConnectBloxHandler() throws ServiceException, ServiceClientException {
        // A non-empty block list selects an ExecInactiveRequest; otherwise an ExecRequest carrying
        // the query is built.
        final ProtoBufExchange exchange = !_blocks.isEmpty() ?
              createInactiveBlockExchange() : createQueryExchange();

        ListenableFuture<ProtoBufExchange> f =
            getServiceConnector(_service).createProtobufClient().postMessage(exchange);

        // On success the reply content is not inspected: any completed exchange maps to
        // TaskOutput.success.
        return MoreFutures.transform(f, new FutureTransform<ProtoBufExchange, ResponseAction>() {
            public ListenableFuture<ResponseAction> transform(ProtoBufExchange protoBufExchange) {
                return Futures.<ResponseAction>immediateFuture(TaskOutput.success);
            }

            // On failure the exchange's response is read as an ErrorReport.Response so the
            // service's error text goes into the message. If it cannot be parsed or is another
            // type, a message without that detail is thrown. In both cases the original exception
            // is kept as the cause.
            public ListenableFuture<ResponseAction> create(Throwable exception) {
                try {
                    ErrorReport.Response response = (ErrorReport.Response)
                        exchange.getResponseMessage();
                    throw fail("Failed to execute LogiQL on '" + _service + "': " + response.getError(), exception);
                } catch (InvalidProtocolBufferException | ClassCastException e) {
                    throw fail("Failed to execute LogiQL on '" + _service + "'.", exception);
                }
            }
        });
    }

    protected ProtoBufExchange createInactiveBlockExchange() {
        // Ignore _query if blocks are defined
        info("Executing the following blocks with service '" + _service + "': '" +
            Joiner.on("', '").join(_blocks) + "'");

        // Each block becomes one ExecInactiveBlock entry, in list order; the workspace is set only
        // when it is non-empty.
        BloxwebConnectblox.ExecInactiveRequest.Builder request = BloxwebConnectblox.ExecInactiveRequest.newBuilder();
        for (String block : _blocks)
            request.addBlock(BloxCommand.ExecInactiveBlock.newBuilder().setBlockName(block));
        if (!StringUtils.isEmpty(_workspace))
            request.setWorkspaceName(_workspace);

        return new ProtoBufExchange(request.build(), BloxwebConnectblox.ExecInactiveResponse.newBuilder());
    }

    protected ProtoBufExchange createQueryExchange() {
        info("Executing query with service '" + _service + "'.");
        // The query text is sent as UTF-8 bytes in the logic field.
        BloxwebConnectblox.ExecRequest.Builder request = BloxwebConnectblox.ExecRequest.newBuilder().setExecute(
            BloxCommand.ExecBlock.newBuilder().setLogic(ByteString.copyFromUtf8(_query)));

        if (!StringUtils.isEmpty(_workspace))
            request.setWorkspaceName(_workspace);

        return new ProtoBufExchange(request.build(), BloxwebConnectblox.ExecResponse.newBuilder());
    }

    private ResponseAction useCustomHandler() throws ServiceException {
        // Both values stay empty when there is neither a non-empty first block nor a query.
        String opType = "";
        String opData = "";

        if (!_blocks.isEmpty() && !StringUtils.isEmpty(_blocks.get(0)))
        {
            opType = "block";
            opData = "\"block\": " + new JsonPrimitive(_blocks.get(0));
        }
        else if (!StringUtils.isEmpty(_query))
        {
            opType = "query";
            // The query is escaped as a JSON string, e.g. a"b becomes a\"b and a line break \n.
            opData = "\"query\": " + new JsonPrimitive(_query);
        }

        // Example with workspace ws and block b: { "exec": { "workspace": "ws", "block": "b"} }.
        String reqBody = "{ \"exec\": { \"workspace\": " + new JsonPrimitive(_workspace) + ", " + opData + "} }";

        info("Executing " + opType + " in workspace '" + _workspace + "'");
        String strResponse = invokeService(_service, reqBody);
        // Success is judged by checkBatchServiceSuccess on the "exec" key of the raw response
        // string.
        if(checkBatchServiceSuccess(strResponse, "exec"))
            return TaskOutput.success;
        return TaskOutput.fail;
    }

}
