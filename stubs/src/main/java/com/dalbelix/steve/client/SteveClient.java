// Replacement for the steve job service's client library (SteveClient), written from the project's
// calls. JSON over the given client (paths below the service URI):
//   POST /create_job {"job_impl_id","inputs":[{"url"}],"output_prefix","output_encryption_key",
//                     "metadata":[{"name","value"}]} -> {"job_id"}
//   POST /add_job_impl {"job_impl_id","archive":{"url"},"metadata":[...]} -> {"job_impl_id"}
//   GET /result?job_id=ID -> {"files":[{"url"}]}        GET /state?job_id=ID -> {"state"}
package com.dalbelix.steve.client;

import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.client.ProtobufServiceClient;
import com.dalbelix.bloxweb.client.ServiceClientException;
import com.dalbelix.bloxweb.client.ServiceClientFuture;
import com.dalbelix.steve.protocol.Frontend;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SteveClient implements SteveClientInterface {
  private static final List<String> RUNNING = Arrays.asList("", "PENDING", "QUEUED", "RUNNING");
  private final ProtobufServiceClient client;
  private final ScheduledExecutorService scheduler;

  public SteveClient(ProtobufServiceClient client, ScheduledExecutorService scheduler) {
    this.client = client;
    this.scheduler = scheduler;
  }

  public ListenableFuture<String> createJob(String jobImplId, List<Frontend.File> inputs, URI outputPrefix,
                                            String outputEncryptionKey, Iterable<Frontend.Param> metadata)
      throws ServiceClientException {
    JsonObject req = new JsonObject();
    req.addProperty("job_impl_id", jobImplId);
    JsonArray files = new JsonArray();
    for (Frontend.File f : inputs) {
      files.add(file(f));
    }
    req.add("inputs", files);
    req.addProperty("output_prefix", outputPrefix.toString());
    if (outputEncryptionKey != null) {
      req.addProperty("output_encryption_key", outputEncryptionKey);
    }
    req.add("metadata", params(metadata));
    return ServiceClientFuture.map(post("/create_job", req), o -> o.get("job_id").getAsString());
  }

  public ListenableFuture<String> addJobImpl(String jobImplId, Frontend.File archive,
                                             Iterable<Frontend.Param> metadata) throws ServiceClientException {
    JsonObject req = new JsonObject();
    req.addProperty("job_impl_id", jobImplId);
    req.add("archive", file(archive));
    req.add("metadata", params(metadata));
    return ServiceClientFuture.map(post("/add_job_impl", req), o -> o.get("job_impl_id").getAsString());
  }

  public ListenableFuture<List<Frontend.File>> getResult(String jobId) throws ServiceClientException {
    return ServiceClientFuture.map(get("/result?job_id=" + escape(jobId)), o -> {
      List<Frontend.File> files = new ArrayList<>();
      for (JsonElement f : o.getAsJsonArray("files")) {
        files.add(Frontend.File.newBuilder().setUrl(f.getAsJsonObject().get("url").getAsString()).build());
      }
      return files;
    });
  }

  public ListenableFuture<Frontend.State> wait(String jobId, int pollDelaySeconds, IncrementalStateNotify notify)
      throws ServiceClientException {
    SettableFuture<Frontend.State> done = SettableFuture.create();
    poll(jobId, pollDelaySeconds, notify, done);
    return done;
  }

  private void poll(String jobId, int delay, IncrementalStateNotify notify, SettableFuture<Frontend.State> done) {
    ProtoBufExchange<?, Frontend.State> ex = new ProtoBufExchange<>(
        null, Frontend.State.newBuilder(), Optional.of("/state?job_id=" + escape(jobId)));
    try {
      Futures.addCallback(client.getMessage(ex), new FutureCallback<Object>() {
        public void onSuccess(Object x) {
          try {
            Frontend.State state = ex.getResponseMessage();
            notify.update(jobId, state);
            if (RUNNING.contains(state.getState())) {
              scheduler.schedule(() -> poll(jobId, delay, notify, done), delay, TimeUnit.SECONDS);
            } else {
              done.set(state);
            }
          } catch (InvalidProtocolBufferException e) {
            done.setException(e);
          }
        }

        public void onFailure(Throwable t) {
          done.setException(t);
        }
      });
    } catch (ServiceClientException e) {
      done.setException(e);
    }
  }

  private ListenableFuture<JsonObject> post(String path, JsonObject request) throws ServiceClientException {
    ProtoBufExchange<?, ?> ex = new ProtoBufExchange<>(null, Frontend.State.newBuilder(), Optional.of(path));
    ex.setRequestJSON(request.toString());
    return json(client.postMessage(ex));
  }

  private ListenableFuture<JsonObject> get(String path) throws ServiceClientException {
    return json(client.getMessage(new ProtoBufExchange<>(null, Frontend.State.newBuilder(), Optional.of(path))));
  }

  private static ListenableFuture<JsonObject> json(ListenableFuture<? extends ProtoBufExchange<?, ?>> f) {
    return ServiceClientFuture.map(f, ex -> {
      try {
        return JsonParser.parseString(ex.getResponseJSON()).getAsJsonObject();
      } catch (InvalidProtocolBufferException e) {
        throw new RuntimeException(e);
      }
    });
  }

  private static JsonObject file(Frontend.File f) {
    JsonObject o = new JsonObject();
    o.addProperty("url", f.getUrl());
    return o;
  }

  private static JsonArray params(Iterable<Frontend.Param> metadata) {
    JsonArray a = new JsonArray();
    for (Frontend.Param p : metadata) {
      JsonObject o = new JsonObject();
      o.addProperty("name", p.getName());
      o.addProperty("value", p.getValue());
      a.add(o);
    }
    return a;
  }

  private static String escape(String s) {
    return UrlEscapers.urlFormParameterEscaper().escape(s);
  }
}
