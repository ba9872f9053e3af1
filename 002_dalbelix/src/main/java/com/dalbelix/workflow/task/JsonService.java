/*
 * Calls a JSON web service with POST, GET or DELETE, and can pass the reply on as a scalar output,
 * write it to a file, or both. start checks the method and the input and output attributes up
 * front, so a bad configuration fails before any call is made. execute builds a protobuf client
 * using JSON encoding and, for POST, sends a body taken from either the inline json attribute or
 * json_file. When the call completes, the response becomes the task result. Errors raised while
 * preparing the call are thrown from execute itself; errors raised after the reply fail the
 * returned future.
 */
package com.dalbelix.workflow.task;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.Encoding;
import com.dalbelix.bloxweb.ErrorReport;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.net.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

public class JsonService extends ServiceTask
{
    private String _uri = null;

    private HttpMethod _method = null;

    /**
     * These Optional fields stay null until start sets them, so execute depends on start having
     * run first.
     */
    private Optional<String> _json = null;

    private Optional<File> _jsonFile = null;

    private Optional<File> _outputFile = null;

    private boolean _output;

    private boolean _gzip;

    private boolean _format;

    @Override
    public void start()
    {
        super.start();

        _uri = getString("uri");
        // Upper-casing lets values such as "post" or "Get" be accepted.
        String method = getString("method").toUpperCase();
        try
        {
            // valueOf throws for a name that is not an HttpMethod constant. That error is turned
            // into a task failure with a readable message.
            _method = HttpMethod.valueOf(method);
        }
        catch (Throwable t)
        {
            throw fail("Invalid HTTP method: '" + method + "'. Valid methods are POST, GET and DELETE");
        }

        // A name that parses as an HttpMethod but is not one of these three is rejected as well.
        if (_method != HttpMethod.POST && 
            _method != HttpMethod.GET &&
            _method != HttpMethod.DELETE)
        {
            throw fail("Invalid HTTP method: '" + method + "'. Valid methods are POST, GET and DELETE");
        }

        _json = getOptionalString("json");
        _jsonFile = getOptionalFile("json_file");

        // check input for POST service, ignore for other types
        if (_method == HttpMethod.POST)
        {
            // A POST needs exactly one body source. Giving neither or both is rejected with the
            // same message, and a json_file that cannot be read fails here rather than at call
            // time.
            if (!_json.isPresent() && !_jsonFile.isPresent())
            {
                throw fail("Either 'json' or 'json_file' must be specified.");
            }
            else if (_json.isPresent() && _jsonFile.isPresent())
            {
                throw fail("Either 'json' or 'json_file' must be specified.");
            }
            else if (_jsonFile.isPresent() && !_jsonFile.get().canRead())
            {
                throw fail("isPresent read file from 'json_file' path: " + _jsonFile.get().getAbsolutePath());
            }
        }
        else
        {
            // GET and DELETE send no body, so supplied inputs only produce a warning.
            if (_json.isPresent())
                warn("'json' attribute is ignored when method is " + _method + ".");
            if (_jsonFile.isPresent())
                warn("'json_file' attribute is ignored when method is " + _method + ".");
        }

        // _output decides whether the reply is returned as the scalar response named output.
        _output = isOptionalOutputBound("output");
        _outputFile = getOptionalFile("output_file");
        _format = getBoolean("format");
        _gzip = getBoolean("gzip");

        // Only the parent directory is checked for write access, so an output file that does not
        // exist yet can still be created. getAbsoluteFile makes a bare name such as out.json
        // resolve to the working directory, so getParentFile does not return null.
        if (_outputFile.isPresent() && !_outputFile.get().getAbsoluteFile().getParentFile().canWrite())
        {
            throw fail("Cannot write to file in 'output_file' path: " + _outputFile.get().getAbsolutePath());
        }
    }

    @Override
    public CompletableFuture<ResponseAction> execute()
    {
        // Exceptions from building the client or reading the body are wrapped in a failure that
        // names the URI and thrown to the caller, not placed in the future.
        try
        {
            return doExec();
        }
        catch (Exception ex)
        {
            throw fail("Error before invoking JSON service (" + _uri + ").", ex);
        }
    }

    /**
     * The json attribute wins when present. For POST, the only method that calls this, start
     * guarantees exactly one source.
     */
    private String readInput() throws IOException
    {
        if (_json.isPresent())
            return _json.get();
        else
            return Files.toString(_jsonFile.get(), Charsets.UTF_8);
    }

    private CompletableFuture<ResponseAction> exec() throws Exception
    {
        return submit(new Callable<ResponseAction>()
        {

            @Override
            public ResponseAction call() throws Exception
            {
                try
                {
                    info("Invoking JSON service (" + _uri + ")");
                    invokeService(_uri, _json.get());
                    return success;
                }
                catch (Exception e)
                {
                    throw fail("Error while invoking JSON service (" + _uri + ")",
                               e);
                }
            }
        });
    }

    private CompletableFuture<ResponseAction> doExec() throws Exception
    {
        ProtobufServiceClient client = getServiceConnector(_uri)
                .setGZIP(_gzip).setEncoding(Encoding.JSON).createProtobufClient();
        // The exchange carries the request body in and the response JSON back out; the completion
        // callback reads the response from it.
        ProtoBufExchange exchange = new ProtoBufExchange(null, ErrorReport.Response.newBuilder(), Optional.empty());

        if (_method == HttpMethod.POST)
            exchange.setRequestJSON(readInput());
        
        info("Invoking JSON service (" + _uri + ").");
        
        // This picks the client call that matches the method and adapts its future to a
        // CompletableFuture, so thenApply can map the reply to a task result.
        return MoreFutures.wrap(_method == HttpMethod.POST
                                ? client.postMessage(exchange)
                                : _method == HttpMethod.GET
                                  ? client.getMessage(exchange)
                                  : client.deleteMessage(exchange))
            .thenApply(completed -> {
                // When neither output nor output_file is requested, the reply is discarded.
                if (!_output && !_outputFile.isPresent())
                    return success;

                info("Writing output");
                try
                {
                    // Formatting is done once, and the same text goes to both the file and the
                    // scalar output.
                    String json = !_output && !_outputFile.isPresent()
                        ? null
                        : _format
                            ? formatJSON(exchange.getResponseJSON())
                            : exchange.getResponseJSON();

                    // The file is written as UTF-8 bytes and replaces any existing content.
                    if (_outputFile.isPresent())
                        Files.write(json.getBytes("UTF-8"), _outputFile.get());

                    if (_output)
                        return createScalarResponse("output", json);
                    else
                        return success;
                }
                catch (InvalidProtocolBufferException e)
                {
                    throw fail("Error while parsing JSON returned from service (" + _uri + ").", e);
                }
                catch (IOException e)
                {
                    throw fail("Error while writing JSON returned from service (" + _uri + ") to " + _outputFile.get().getAbsolutePath() + ".", e);
                }
            });
    }

    /**
     * Pretty-prints by parsing the text and writing it out again with Gson. If parsing fails, the
     * input is returned unchanged, so a non-JSON reply is still passed on as received.
     */
    private static String formatJSON(String src)
    {
        try
        {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonParser jp = new JsonParser();
            JsonElement je = jp.parse(src);
            return gson.toJson(je);
        }
        catch (Exception ex)
        {
            return src;
        }
    }
}
