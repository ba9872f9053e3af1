/*
 * Base for workflow tasks that call services by writing a batch spec to a temp file and running
 * the external lb web-client batch command on it. A subclass must call start, which runs setup,
 * before invoking anything, because setup fills the transport string, transaction service and
 * timeout that getTransport, getUri and getTransportBuilder read. invokeService wraps a JSON input
 * in a single-call spec that writes its output to a temp file. execBatch runs the command and
 * parses the text-format response for a failing status, and checkBatchServiceSuccess checks the
 * success flag in a batch reply. The resolved transport is cached per instance after the first
 * lookup, and waitForTransaction chains the commit, poll and status futures of a client-side
 * transaction.
 */
package com.dalbelix.workflow.task;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.client.ClientConfigUtils;
import com.dalbelix.bloxweb.client.DelimTxn;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.client.TCPTransport;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.util.FileUtils;
import com.dalbelix.util.ProcessMonitor;
import com.dalbelix.util.ProcessUtils;
import com.dalbelix.util.StringUtils;
import com.dalbelix.web.Txn;
import com.dalbelix.workflow.typesystem.Duration;
import com.dalbelix.workflow.util.LbWebUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abtract AbstractAsyncTask for tasks that invoke services.
 *
 */
public abstract class ServiceTask extends AsyncTask.AbstractAsyncTask implements ProcessMonitor {

    /**
     * Fixed path of the multi-service endpoint used by invokeBatchService; for TCP transports
     * getUri puts the host and port in front of it.
     */
    protected static final String BATCH_SERVICE = "/cbfr_batch";

    // bloxweb admin service
    protected static final int ADMIN_PORT_3 = 55183;
    protected static final String ADMIN_SERVICE_3 = "/bloxweb/admin";

    // lb-web admin service
    protected static final int ADMIN_PORT_4 = 55183;
    protected static final String ADMIN_SERVICE_4 = "/lb-web/admin";

    // lb web client configuration
    protected final static Config webClientConfig = LbWebUtils.loadConfig(SystemDLogger.getLogger("ServiceTask"));
    /**
     * Starting thread cap for every task; _maxThreads begins here and only updateMaxThreads raises
     * it.
     */
    protected final static int defaultMaxThreads = LbWebUtils.getMaxBatchThreads(webClientConfig);

    /**
     * Set once when the class loads: any non-empty LB_WORKFLOW_DEBUG_SERVICES value makes the
     * invoke and batch methods print specs, commands and responses to standard output.
     */
    protected static boolean printSpec = !StringUtils.isEmpty(System.getenv("LB_WORKFLOW_DEBUG_SERVICES"));

    protected int _maxThreads = defaultMaxThreads;
    /**
     * After setup an empty string means no transaction service, which makes execBatchInTxn run its
     * statements one by one.
     */
    protected String _txnService = null;
    protected Duration _txnTimeout = null;
    /**
     * Raw transport setting: empty selects local TCP; otherwise it must start with sqs: or http,
     * as getTransport checks.
     */
    protected String _transport = null;

    /**
     * Output and error lines of the spawned web-client process are discarded, since this object is
     * the monitor passed to ProcessUtils.runProcess.
     */
    @Override
    public void processOutput(String line) {}

    @Override
    public void processError(String line) {}

    public void start() {
        setup();
    }

    protected void setup() {
        _transport = getString("transport", "");
        _txnService = getString("txn_service", "");
        // timeout wins over txn_timeout when both keys are present, and either one falls back to
        // 320s, so _txnTimeout is non-null after setup.
        if (config().containsKey("timeout")) {
            _txnTimeout = getTypedValue("timeout", "320s", Duration.class);
        } else {
            _txnTimeout = getTypedValue("txn_timeout", "320s", Duration.class);
        }
    }

    /**
     * Invoke the batch service, which is a service that allow the invocation of multiple services in a single
     * http call.
     * @param input a valid json input to the batch service
     * @return
     * @throws ServiceException
     */
    protected String invokeBatchService(String input) throws ServiceException {
        // gzip is off, and the transport comes from the task configuration.
        String output = invokeService(BATCH_SERVICE, input, getTransport(), false);

        if (printSpec) {
            System.out.println("------------- BATCH RESPONSE --------------------");
            System.out.println(""+output);
            System.out.println("-------");
        }

        return output;
    }

    /**
     * Generic invoke service call.
     * @param service
     * @param input
     * @return
     * @throws com.dalbelix.workflow.task.ServiceException
     */
    protected String invokeService(String service, String input) throws ServiceException {
        String output = invokeService(service, input, getTransport(), false);

        if (printSpec) {
            System.out.println("------------- " + service + " RESPONSE --------------------");
            System.out.println("" + output);
            System.out.println("-------");
        }

        return output;
    }

    /**
     * Generic invoke service call.
     *
     * @param service service name
     * @param input json input for service
     * @param transport transport to use
     * @param gzip whether the call should use gzip
     * @return json data returned by the service
     * @throws com.dalbelix.workflow.task.ServiceException
     */
    protected String invokeService(String service, String input, Transport transport, boolean gzip) throws ServiceException {
        File tempFile = null;

        try {
            // The call spec sends the service output to this temp file, which is read back after
            // the batch run and deleted in finally whether or not the call succeeded.
            tempFile = FileUtils.createTempFile("batch", ".json", null);

            String uri = getUri(transport, service);
            
            Batch.CallProto.Builder callBuilder =
                Batch.CallProto.newBuilder()
                .setService(uri)
                .setEncoding(Batch.ProtoBufEncoding.JSON)
                .setInput(createInput(input))
                .setOutputFile(tempFile.getAbsolutePath())
                .setGzip(gzip)
                .setFormat(true);

            // -1 means no timeout override, so the transport's own timeout is used; getTransport
            // has already set that from the task timeout.
            Batch.TransportConfig.Builder transportConfigBuilder = getTransportBuilder(transport, -1);

            // A null builder leaves the call with default transport settings; this happens for TCP
            // with no positive timeout, or for a transport that is neither TCP nor SQS.
            if (null != transportConfigBuilder) {
                callBuilder.setTransport(transportConfigBuilder);
            }

            execBatch(Batch.StmSimple.newBuilder().setCallProto(callBuilder).build());
            // Reads with the platform default charset; an empty output file gives an empty string.
            return new String(FileUtils.readEntireFile(tempFile));
        } catch (Exception e) {
            // Every failure, including a ServiceException from execBatch, is wrapped again so that
            // the message names the service.
            throw new ServiceException("Error invoking service '" + service + "': " + e.getMessage(), e);
        } finally {
            if (null != tempFile && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Execute an lb web batch spec and return batch spec output.  An exception is thrown
     * if the execution is not successful.
     * @param spec
     * @throws ServiceException
     */
    protected Batch.Spec execBatch(Batch.Spec spec) throws ServiceException {
        File tempFile = null;
        File tempOutputFile = null;

        try {
            tempOutputFile = FileUtils.createTempFile("batch_response", ".json", null);

            if (printSpec) {
                System.out.println("\n------------- LB-WEB BATCH SPEC -------------------\n" + spec + "\n------\n");
            }

            tempFile = FileUtils.createTempFile("build_wb", ".batch", null);

            // The spec is written in protobuf text format, the same format checkForBatchError
            // parses back from the output file.
            FileWriter fw = new FileWriter(tempFile);
            fw.write(spec.toString());
            fw.close();

            String command = "lb";
            List<String> args = new ArrayList<String>();
            args.add("web-client");
            args.add("batch");
            args.add("-i");
            args.add(tempFile.getAbsolutePath());
            args.add("-o");
            args.add(tempOutputFile.getAbsolutePath());

            if (printSpec) {
                System.out.println("------------ web-client command -----------");
                System.out.print("     lb ");
                for (String arg : args) {
                    System.out.print(arg + " ");
                }
                System.out.println("\n-----");
            }

            // Blocks until lb exits; its output lines go to processOutput and processError, which
            // ignore them.
            int retcode = ProcessUtils.runProcess(command, args, null, null, this);

            // The output is checked before the exit code, so a failure status with its exception
            // text is reported in preference to the bare return code.
            Batch.Spec outputSpec = checkForBatchError(tempOutputFile);

            if (retcode != 0) {
                throw new RuntimeException("batch execution returned " + retcode);
            }

            return outputSpec;
        } catch (Exception e) {
            // Wraps everything, so a nested ServiceException message appears here with this prefix
            // added.
            throw new ServiceException("Error executing batch spec: " + e.getMessage(), e);
        } finally {
            if (null != tempFile && tempFile.exists()) {
                tempFile.delete();
            }

            if (null != tempOutputFile && tempOutputFile.exists()) {
                tempOutputFile.delete();
            }
        }
    }

    /**
     * Check file to see if it contains a protobuf-Spec whose statement status is not
     * success; if so an exception is thrown.
     * @param output file containing batch service resposne
     * @throws ServiceException if the statement status is not success
     */
    protected Batch.Spec checkForBatchError(File output) throws ServiceException {
        try {
            final String outText = new String(FileUtils.readEntireFile(output));

            if (printSpec) {
                System.out.println("--------------------------BATCH OUT ------------");
                System.out.println(outText);
                System.out.println("------");
            }

            // An empty output file is not an error here; it yields null, which execBatch returns
            // unchanged to its callers.
            if (StringUtils.isEmpty(outText)) {
                return null;
            }

            // check for error in spec
            Batch.Spec.Builder builder = Batch.Spec.newBuilder();
            TextFormat.merge(outText, builder);
            Batch.Spec spec = builder.build();
            // A spec with no statement or no status counts as success; only an explicit status
            // other than SUCCESS throws.
            if (spec.hasStm() && spec.getStm().hasStatus() &&
                    !spec.getStm().getStatus().equals(Batch.Status.SUCCESS)) {
                String msg = "batch execution returned failure";
                if (spec.getStm().hasException()) {
                    msg += ": " + spec.getStm().getException();
                }
                throw new ServiceException(msg);
            }
            
            return spec;
        } catch (ServiceException e) {
            // Rethrown unchanged, so the status message is not wrapped a second time by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Error checking service response: " + e.getMessage(), e);
        }
    }

    protected Batch.Spec execBatch(Batch.Stm statement) throws ServiceException {
        // Every statement run this way gets the default batch config, which sizes TCP client
        // threads and per-address connections to getMaxThreads.
        Batch.Spec spec = Batch.Spec.newBuilder()
                .setStm(statement)
                .setConfig(getDefaultBatchConfig())
                .build();
        return execBatch(spec);
    }

    protected Batch.Spec execBatch(Batch.StmSimple simple) throws ServiceException {
        return execBatch(Batch.Stm.newBuilder().setSimple(simple).build());
    }

    protected Batch.Spec execBatch(Batch.StmSeq statement) throws ServiceException {
        return execBatch(Batch.Stm.newBuilder().setSeq(statement).build());
    }

    /**
     * Returns the first spec from the list overload; a single statement never uses a transaction,
     * so this behaves like execBatch(statement), with null only if the list comes back empty.
     */
    protected Batch.Spec execBatchInTxn(Batch.Stm statement) throws ServiceException {
        List<Batch.Stm> list = new ArrayList<Batch.Stm>();
        list.add(statement);
        List<Batch.Spec> spec = execBatchInTxn(list);
        if (null != spec && !spec.isEmpty()) {
            return spec.get(0);
        } else {
            return null;
        }
    }

    protected List<Batch.Spec> execBatchInTxn(List<Batch.Stm> list) throws ServiceException {
        List<Batch.Spec> ret = new ArrayList<Batch.Spec>();
        // With no transaction service, each statement runs as its own batch and ret gets one spec
        // per statement; otherwise all statements go into one transaction and ret holds a single
        // spec.
        if (StringUtils.isEmpty(_txnService) || list.size() == 1) {
            // if only one statement then don't use transaction
            for (Batch.Stm stm : list) {
                ret.add(execBatch(stm));
            }
        } else {
            try {
                Transport transport = getTransport();

                Batch.StmTxn.Builder txnBuilder = Batch.StmTxn.newBuilder();

                String uri = getUri(transport, _txnService);
                txnBuilder.setService(uri);

                for (Batch.Stm stm : list) {
                    txnBuilder.addStm(stm);
                }

                // Unlike single calls, the transaction transport receives the task timeout in
                // milliseconds as an override whenever that timeout is positive.
                Batch.TransportConfig.Builder transportConfigBuilder = getTransportBuilder(transport, getTxnTimeoutMsecs());

                if (null != transportConfigBuilder) {
                    txnBuilder.setTransport(transportConfigBuilder);
                }

                ret.add(execBatch(Batch.Stm.newBuilder().setTransaction(txnBuilder).build()));
            } catch (ServiceException se) {
                throw se;
            } catch (Exception e) {
                throw new ServiceException("executing batch statement failed: " + e.getMessage(), e);
            }
        }
        return ret;
    }

    protected Batch.Input.Builder createInput(String input) {
        Batch.Input.Builder ib = Batch.Input.newBuilder();
        // getBytes encodes the JSON text with the platform default charset.
        ib.setBinary(ByteString.copyFrom(input.getBytes()));
        return ib;
    }

    protected Batch.BatchConfig getDefaultBatchConfig() {
        return Batch.BatchConfig.newBuilder()
                .setTcpClientThreads(getMaxThreads())
                .setTcpMaxConnectionsPerAddress(getMaxThreads())
                .build();
    }

    /**
     * Construct a full URI using the passed in transport, but if null is passed
     * then look up by getTransport.
     * @param transport
     * @param basename
     * @return
     */
    protected String getUri(Transport transport, String basename) throws ServiceException {
        if (null == transport) {
            transport = getTransport();
        }

        if (transport.isTcp()) {
            return "http://" + transport.getHost() + ":" + transport.getPort() + basename;
        } else {
            return basename;
        }
    }

    protected Batch.TransportConfig.Builder getTransportBuilder(Transport transport, int overrideTimeout) throws ServiceException {
        if (null == transport) {
            transport = getTransport();
        }

        int timeout = transport.getTimeout();
        // Only a positive override replaces the transport timeout; callers that pass -1 keep the
        // transport's own value.
        if (overrideTimeout>0) {
            timeout = overrideTimeout;
        }

        Batch.TransportConfig.Builder transportConfigBuilder = null;
        if (transport.isTcp()) {
            // For TCP with no positive timeout the builder stays null, so no transport block is
            // added to the call.
            if (timeout > 0) {
                transportConfigBuilder =  Batch.TransportConfig.newBuilder();
                transportConfigBuilder.getTcpBuilder()
                        .setTimeout(timeout)
                        .setIdleTimeout(timeout)
                        .setMaxConnectionsPerAddress(getMaxThreads());
            }

        } else if (transport.isSqs()) {
            transportConfigBuilder = Batch.TransportConfig.newBuilder();
            // SQS uses its own configuration and ignores the timeout computed above.
            transportConfigBuilder.setConfig(transport.getSqsConfig());
        }

        return transportConfigBuilder;
    }

    protected int getMaxThreads() {
        return _maxThreads;
    }

    /**
     * Resolved transport includes a timeout that matches any txn_timeout parameter of
     * the task.
     */
    protected Transport _resolvedTransport = null;
    /**
     * Resolved only once; changes to _transport or _txnTimeout after the first call have no effect
     * on the cached transport.
     */
    protected Transport getTransport() throws ServiceException {
        if (_resolvedTransport == null) {
            if (StringUtils.isEmpty(_transport)) {
                _resolvedTransport = Transport.localTcp();
            } else if (_transport.startsWith("sqs:")) {
                _resolvedTransport = Transport.fromSqsString(_transport);
            } else if (_transport.startsWith("http")) {
                _resolvedTransport = Transport.fromHttpString(_transport);
            } else {
                throw new ServiceException("Illegal transport specification '" + _transport + "'");
            }

            // With the default of 320s this becomes 320000 ms, which overrides whatever timeout
            // the parsed transport carried.
            int timeout = getTxnTimeoutMsecs();
            if (timeout > 0) {
                _resolvedTransport.setTimeout(timeout);
            }
        }
        return _resolvedTransport;
    }

    /**
     * @return number of msec to use as a txn timeout, if -1 then don't pass a txn timeout
     */
    protected int getTxnTimeoutMsecs() {
        if (null == _txnTimeout) {
            return -1;
        }
        // Converts the configured duration to whole milliseconds for the transport and transaction
        // timeouts.
        return _txnTimeout.msec();
    }

    /**
     * For batch services (those that run in the /cbfr_batch AKA multi-service) check the service response
     * did not return an error.
     * @param serviceOutput response from service invocaton
     * @param serviceName name of service to check success (should be what was passed to invokeBatch)
     * @return true if success, false otherwise
     */
    protected boolean checkBatchServiceSuccess(String serviceOutput, String serviceName) {
        // Expects a reply shaped like {"name": {"success": true|false, "error": "..."}}; each
        // structural mismatch is logged through error and reported as false rather than thrown.
        if (StringUtils.isEmpty(serviceOutput)) {
            error("No response receive from batch call '" + serviceName + "'");
            return false;
        }
        // Text that is not valid JSON makes the parser throw rather than return false.
        JsonElement json = new JsonParser().parse(serviceOutput);
        if (null == json || !json.isJsonObject()) {
            error("Batch service returned bad response structure (top)");
            return false;
        } else {
            JsonElement serviceJson = json.getAsJsonObject().get(serviceName);
            if (null == serviceJson || !serviceJson.isJsonObject()) {
                error("Batch service returned bad response structure (" + serviceName + ")");
                return false;
            } else {
                JsonObject serviceResponse = serviceJson.getAsJsonObject();
                JsonElement success = serviceResponse.get("success");
                if (null == success || !success.isJsonPrimitive()) {
                    error("Batch service returned bad response structure (success)");
                    return false;
                } else {
                    JsonPrimitive successPrim = success.getAsJsonPrimitive();
                    JsonElement error = serviceResponse.get("error");
                    // getAsBoolean parses a string primitive, so "true" counts as success and any
                    // other string counts as failure.
                    if (!successPrim.getAsBoolean()) {
                        String e = serviceName + " failed";
                        if (null != error && error.isJsonPrimitive()) {
                            e += ": " + error.getAsJsonPrimitive().getAsString();
                        }
                        error(e);
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    protected void startServices(String workspace, String servicePath, int port) throws ServiceException {
        List<String> workspaces = new ArrayList<String>();
        workspaces.add(workspace);
        startServices(workspaces, servicePath, port);
    }

    protected void startServices(String workspace) throws ServiceException {
        List<String> workspaces = new ArrayList<String>();
        workspaces.add(workspace);
        startServices(workspaces);
    }

    protected void startServices(Collection<String> toStart) throws ServiceException {
        // The overloads without a port target ADMIN_SERVICE_3 on ADMIN_PORT_3.
        startServices(toStart, ADMIN_SERVICE_3, ADMIN_PORT_3);
    }

    protected void startServices(Collection<String> toStart, String service, int port) throws ServiceException {

        // Reuses only the host of the resolved transport, paired with the given admin port.
        Transport transport = new Transport(getTransport().getHost(), port);

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String ws : toStart) {
            if (!first) sb.append(", ");
            first = false;

            // JsonPrimitive renders each name as a quoted, escaped JSON string; for example,
            // workspaces a and b give the array ["a", "b"].
            sb.append(new JsonPrimitive(ws));
        }

        String input = "{\"start\": {\"workspace\": [" + sb.toString() + "] } }";
        invokeService(service, input, transport, false);
    }

    protected void stopServices(Collection<String> toStop) throws ServiceException {
        stopServices(toStop, ADMIN_SERVICE_3, ADMIN_PORT_3);
    }

    protected void stopServices(Collection<String> toStop, String service, int port) throws ServiceException {

        Transport transport = new Transport(getTransport().getHost(), port);

        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String ws : toStop) {
            if (!first) sb.append(", ");
            first = false;

            sb.append(new JsonPrimitive(ws));
        }

        String input = "{\"stop\": {\"workspace\": [" + sb.toString() + "] } }";
        invokeService(service, input, transport, false);
    }

    protected ServiceConnector getServiceConnector(String service) throws ServiceException {
        Transport transport = getTransport();
        // Unlike invokeService, this reaches the service through an in-process client connector
        // instead of spawning lb.
        ServiceConnector serviceConnector = ServiceConnector.create(getUri(transport, service));
        serviceConnector.setTransport(getLBWebTransport(transport));
        return serviceConnector;
    }

    protected com.dalbelix.bloxweb.client.Transport getLBWebTransport(Transport transport) {
        if (transport.isTcp()) {
            int max = getMaxThreads();
            // The shared TCP pool is only grown here, never shrunk, so that it fits this task's
            // thread cap.
            if (TCPTransport._sharedPool.getMaxThreads() < max) {
                ClientConfigUtils.configureTCPThreadPool(max);
            }

            Batch.TCPTransportConfig.Builder b = Batch.TCPTransportConfig.newBuilder()
                    .setMaxConnectionsPerAddress(getMaxThreads());

            if (transport.getTimeout()>0) {
                b.setTimeout(transport.getTimeout());
                b.setIdleTimeout(transport.getTimeout());
            }

            return ClientConfigUtils.getTCPTransport(b.build());
        }

        // Any transport that is not TCP, such as SQS, ends here with an exception.
        throw new RuntimeException("Currently, only TCP transports are supported.");
    }

    protected void updateMaxThreads(int neededThreads) {
        // Example: 50 statements give needed = 60; a cap of 32 becomes 60, while a cap of 64 stays
        // unchanged.
        final int padding = 10;
        int needed = neededThreads+padding;

        if (getMaxThreads() < needed) {
            warn("Task contains " + neededThreads + " entries in a single transaction but "
                    + "the lb web-client configuration specifies a maximum of " + getMaxThreads()
                    + ".  Automatically increasing max threads to " + needed + ".");

            _maxThreads = needed;
        }

    }
    
    /**
     * Waits for all statement futures, commits txn, polls it for up to timeout seconds, and maps
     * the final status to success only when an outcome is present and equals SUCCESS.
     */
    ListenableFuture<ResponseAction> waitForTransaction(List<? extends ListenableFuture<?>> stmfutures, final DelimTxn txn, final int timeout) {
    	// allAsList fails as soon as any statement future fails, and in that case the commit is
    	// never attempted.
    	ListenableFuture<List<Object>> allStmFutures = Futures.allAsList(stmfutures);
    	return Futures.transform(allStmFutures, new AsyncFunction<List<Object>, ResponseAction>() {
            public ListenableFuture<ResponseAction> apply(List<Object> input) {
            	try {
            		ListenableFuture commitFuture = txn.commit();
            		ListenableFuture<ResponseAction> commitComplete = Futures.transform(commitFuture, new AsyncFunction<Void,ResponseAction>() {
            				public ListenableFuture<ResponseAction> apply(Void input) throws Exception {
            					try {
                        			// In milliseconds
                					ListenableFuture  poll = txn.poll(timeout * 1000);
                					return Futures.transform(poll, new AsyncFunction <Object, ResponseAction>() {
                            			public ListenableFuture<ResponseAction> apply(Object input) throws Exception {
                            				ListenableFuture<Txn.Transaction> status = txn.getStatus();
                            				return Futures.transform(status, new Function<Txn.Transaction, ResponseAction>() {
                            					public ResponseAction apply(Txn.Transaction input) {
                            						if (input.hasOutcome() &&
                            								input.getOutcome() == Txn.Transaction.Outcome.SUCCESS) {
                            							return TaskOutput.success;
                            						} else {
                            							return TaskOutput.fail;
                            						}
                            					}
                            				});
                            			}
            						});
            					} catch (ServiceClientException e) {
            						// A poll failure aborts the transaction, and the returned
            						// future fails with the poll error.
            						txn.abort();
            						return Futures.immediateFailedFuture(e);
            					}
            				}
            		});
            		return commitComplete;
            	} catch (ServiceClientException e) {
            		try {
						// A failed commit also triggers an abort; an abort error is only printed,
						// so the returned future carries the original commit error.
						txn.abort();
					} catch (ServiceClientException e1) {
						e1.printStackTrace();
					}
            		return Futures.immediateFailedFuture(e);
            	}
        	}
        });
    }

}
