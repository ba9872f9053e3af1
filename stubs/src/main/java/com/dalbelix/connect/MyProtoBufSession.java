// Replacement for the maker's ConnectBlox client library (MyProtoBufSession), written from the
// project's calls: a session over a socket, each message framed as a 4-byte big-endian length and
// the protobuf bytes. Replies come back in request order.
package com.dalbelix.connect;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class MyProtoBufSession<REQ extends Message, RES extends Message> {
  public interface ErrorSort {}

  private enum SessionErrorSort implements ErrorSort { IO }

  public static class Exception extends java.lang.Exception {
    private final ErrorSort sort;

    private Exception(ErrorSort sort, String message) {
      super(message);
      this.sort = sort;
    }

    public ErrorSort getSort() {
      return sort;
    }
  }

  protected static Exception newException(ErrorSort sort, String message) {
    return new Exception(sort, message);
  }

  private final Socket socket;
  private final Message.Builder responseBuilder;
  private final DataOutputStream out;
  private final DataInputStream in;
  private final ListeningExecutorService reader =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "protobuf-session-reader");
        t.setDaemon(true);
        return t;
      }));

  protected MyProtoBufSession(Socket socket, Message.Builder responseBuilder) throws Exception {
    this.socket = socket;
    this.responseBuilder = responseBuilder;
    try {
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    } catch (IOException e) {
      throw newException(SessionErrorSort.IO, e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized ListenableFuture<RES> call(REQ request) throws Exception {
    byte[] bytes = request.toByteArray();
    try {
      out.writeInt(bytes.length);
      out.write(bytes);
      out.flush();
    } catch (IOException e) {
      closeSocket();
      throw newException(SessionErrorSort.IO, e.getMessage());
    }
    return reader.submit(() -> {
      try {
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return (RES) responseBuilder.clone().clear().mergeFrom(reply).build();
      } catch (IOException e) {
        closeSocket();
        throw e;
      }
    });
  }

  public boolean isActive() {
    return !socket.isClosed();
  }

  /** Closes the session; with waitForReplies, replies still due are read first. */
  public void close(boolean waitForReplies) throws Exception {
    reader.shutdown();
    try {
      if (waitForReplies) {
        reader.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
      }
      socket.close();
    } catch (IOException | InterruptedException e) {
      throw newException(SessionErrorSort.IO, e.getMessage());
    }
  }

  private void closeSocket() {
    reader.shutdown();
    try {
      socket.close();
    } catch (IOException e) {
      // already broken
    }
  }
}
