/*
 * Opens protobuf sessions to a ConnectBlox server over a plain TCP socket, adding request and
 * response logging and request cancellation on top of MyProtoBufSession. A Builder collects an
 * optional host and port, and newInstance fills any gap from the connectblox-server.config file or
 * from built-in defaults, connects, and hands the socket to the base class. Connect failures other
 * than an unknown host grow a static backoff delay shared by every session in the JVM. The next
 * connect attempt sleeps through that delay, and a successful connect resets it. For
 * ConnectBlox.Request calls, call returns a ResponseFuture whose cancel can ask the server, over a
 * second session, to cancel the request by its guid.
 */
package com.dalbelix.util;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.MyProtoBufSession;
import com.dalbelix.connect3.BloxCommand;
import com.dalbelix.connect3.ConnectBlox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class MyConnectBlox3xSession<REQ extends Message, RES extends Message>
	extends MyProtoBufSession<REQ, RES>
{
	private static Logger _logger = SystemDLogger.getLogger("MyConnectBloxSession");

	/**
	 * Failure kinds this class reports: CONFIGURATION for a bad port value in the config file,
	 * UNKNOWN_HOST when the name cannot be resolved, and UNABLE_TO_CONNECT for other socket
	 * failures.
	 */
	public static enum ConnectBloxSessionErrorSort implements
		MyProtoBufSession.ErrorSort
	{
		CONFIGURATION, UNABLE_TO_CONNECT, UNKNOWN_HOST;
	}

	/**
	 * Fallback ports used when neither the Builder nor the configuration supplies one; newInstance
	 * also refuses a local port equal to either of them.
	 */
	private final static int _adminPort = 55181;
	private final static int _regularPort = 55179;
	


	/**
	 * Reads key admin_port or port from the configuration, else returns the matching default. Zero
	 * is accepted; a negative value, or a non-numeric one such as port=abc, raises a CONFIGURATION
	 * error.
	 */
	private static int getPort(Optional<Configuration> optConf, boolean admin)
		throws MyProtoBufSession.Exception
	{
		assert null != optConf;

		String key = (admin ? "admin_port" : "port");
		if (optConf.isPresent())
		{
			final Configuration conf = optConf.get();
			if (conf.contains(key))
			{
				String value = conf.getString(key).get();
				try
				{
					final int port = Integer.parseInt(value);
					if (port < 0)
					{
						throw newException(ConnectBloxSessionErrorSort.CONFIGURATION,
							"Negative " + key + ", " + port + ",in ConnectBlox"
							+ " configuration.");
					}
					return port;
				}
				catch (NumberFormatException e)
				{
					throw newException(ConnectBloxSessionErrorSort.CONFIGURATION,
						"Field " + key + ", \"" + value + "\", in ConnectBlox"
						+ " configuration is not a valid number.");
				}
			}
		}

		return (admin ? _adminPort : _regularPort);
	}

	/**
	 * Same lookup as getPort but with keys admin_address or address, falling back to localhost;
	 * the value is used as given.
	 */
	private static String getHost(Optional<Configuration> optConf, boolean admin)
		throws MyProtoBufSession.Exception
	{
		assert null != optConf;

		String key = (admin ? "admin_address" : "address");
		if (optConf.isPresent())
		{
			final Configuration conf = optConf.get();
			if (conf.contains(key))
			{
				return conf.getString(key).get();
			}
		}

		return "localhost";
	}
	/**
	 * Starts at 1 and then doubles, capped at _maxBackoff: 0→1→2→4…→2048→4096, and after that 8192
	 * exceeds 5000, so the value stays at 5000.
	 */
	private static int getNewBackoff() {
		return (_curBackoff.get() == 0) ? 1 : (_curBackoff.get() * 2 > _maxBackoff ? _maxBackoff : _curBackoff.get()*2);
	}
	/**
	 * Delay in ms slept before every connect attempt by any session; 0 means no wait.
	 */
	private static AtomicInteger _curBackoff = new AtomicInteger(0);
	private static final int _maxBackoff = 5000; //in ms
	private final String _host;
	private final int _port;
	private final boolean _admin;


	/**
	 * Wraps the base call's future; it is an inner class so that cancel can reach the enclosing
	 * session's host and port through abortTask.
	 */
	public class ResponseFuture<RES extends Message> implements ListenableFuture<RES> {
	    private ListenableFuture<RES> _future;
	    private String _reqUUID;

	    public ResponseFuture(ListenableFuture<RES> finish, String requestUUID) {
	        _future = finish;
	        _reqUUID = requestUUID;
	    }

		@Override
		public void addListener(Runnable runnable, Executor executor) {
			_future.addListener(runnable, executor);
		}

		/**
		 * Sends a server-side cancel only when a guid exists and interruption is allowed; the
		 * wrapped future itself is not cancelled, and false is returned in every case.
		 */
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
		    if (_reqUUID!= null && mayInterruptIfRunning) {
		        abortTask(_reqUUID);
		    }
            return false;
		}

		@Override
		public boolean isCancelled() {
			return _future.isCancelled();
		}

		@Override
		public boolean isDone() {
			return _future.isDone();
		}

		@Override
		public RES get() throws InterruptedException, ExecutionException {
			return _future.get();
		}

		@Override
		public RES get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return _future.get(timeout, unit);
		}
	}
	private MyConnectBlox3xSession(Socket socket,
		com.google.protobuf.Message.Builder builder, String host, int port, boolean admin)
		throws MyProtoBufSession.Exception
    {
		super(socket, builder);

		assert null != host : "host argument is null";

        _admin = admin;
        _host = host;
        _port = port;
    }

	/**
	 * Host and port come from the Builder first, then the configuration file, then the defaults;
	 * the file is loaded on every call, even when both values are set. Example: with no Builder
	 * values and a file holding port=6000, a non-admin session connects to localhost:6000.
	 */
	private static <REQ extends GeneratedMessage, RES extends GeneratedMessage>
	MyConnectBlox3xSession<REQ, RES>
	newInstance(Builder builder,
		com.google.protobuf.Message.Builder responseBuilder, boolean admin)
		throws MyProtoBufSession.Exception
    {
    	assert null != builder;

		Optional<String> optHost = builder.getHost();
		Optional<Integer> optPort = builder.getPort();

		Optional<Configuration> optConf =
			Configurations.loadConfiguration("connectblox-server.config");

		int port = (optPort.isPresent() ? optPort.get() :
			getPort(optConf, admin));
		String host = (optHost.isPresent() ? optHost.get() :
			getHost(optConf, admin));
		Socket socket;

		try
		{
			// Waits out the backoff left by earlier failures; an interrupt here ends the wait
			// early and the connect still goes ahead.
			Thread.sleep(_curBackoff.get());
		}
		catch (InterruptedException e){}

		try
		{
			socket = new Socket();
			// Binding to null picks an ephemeral local port first, so that port can be checked
			// before connecting.
			socket.bind(null);
			if (socket.getLocalPort() == _regularPort || socket.getLocalPort() == _adminPort)
			{
			    socket.close();
			    throw newException(ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT,  "Tried to bind to one of lb server's listening ports.");
			}
			socket.connect(new InetSocketAddress(host, port));

			assert socket.isConnected();
		}
		catch (UnknownHostException e)
		{
			// UnknownHostException is an IOException, so it has to be caught first; this case
			// leaves the backoff unchanged.
			throw newException(ConnectBloxSessionErrorSort.UNKNOWN_HOST,
				e.getMessage());
		}
		catch (IOException e)
		{
		    // Each failed connect doubles the delay for the next attempt made by any session.
		    _curBackoff.set(getNewBackoff());

			throw newException(ConnectBloxSessionErrorSort.UNABLE_TO_CONNECT,
				e.getMessage());
		}
		// A successful connect clears the delay for all later attempts.
		_curBackoff.set(0);

		return new MyConnectBlox3xSession<REQ, RES>(socket,responseBuilder,host,
			port,admin);
	}

    /**
     * Collects optional overrides; the same Builder can build any of the three session kinds, and
     * each build opens a new connection.
     */
    public static class Builder
    {
    	private Builder() {}

    	public static Builder newInstance()
		{
    		return new Builder();
		}

		private Optional<String> _optHost = Optional.empty();
		private Optional<Integer> _optPort = Optional.empty();

		/**
		 * Setter method for property <tt>host</tt>. If unset uses localhost by
		 * default or what is specified in the ConnectBlox configuration file.
		 * @param host the host
		 */
		public void setHost(String host)
		{
			assert null != host;
			assert host.length() > 0;

			_optHost = Optional.of(host);
		}

		public Optional<String> getHost()
		{
			return _optHost;
		}

		/**
		 * Setter method for property <tt>port</tt>. If unset uses default port
		 * number or what is specified in the ConnectBlox configuration file.
		 * @param port the port
		 */
		public void setPort(int port){ assert port > 0;
			_optPort = Optional.of(port);
		}

		public Optional<Integer> getPort()
		{
			return _optPort;
		}

		public void setURI(URI uri)
		{
			assert uri != null;

			_optHost = Optional.of(uri.getHost());
			_optPort = Optional.of(uri.getPort());
		}

		/** Builds an session to ConnectBloxServer */
        public MyConnectBlox3xSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse>
        buildAdmin() throws MyProtoBufSession.Exception
        {
			// Admin sessions resolve their endpoint from the admin_port and admin_address keys and
			// the admin default port.
			return MyConnectBlox3xSession.newInstance(this, ConnectBlox.AdminResponse.newBuilder(), true);
        }


		/** Builds an session to ConnectBloxServer */
        public MyConnectBlox3xSession<ConnectBlox.Request, ConnectBlox.Response>
        build() throws MyProtoBufSession.Exception
        {
			return  MyConnectBlox3xSession.newInstance(this, ConnectBlox.Response.newBuilder(), false);
        }
		/** Builds an session to ConnectBloxServer */
        public MyConnectBlox3xSession<BloxCommand.Command, BloxCommand.CommandResponse>
		buildBloxCommand() throws MyProtoBufSession.Exception
        {
			// Command sessions use the same non-admin port and address as build().
			return MyConnectBlox3xSession.newInstance(this, BloxCommand.CommandResponse.newBuilder(), false);
        }
    }

    /**
     * Logs the request when GlobalConfig enables it, sends it through the base class, and attaches
     * a callback that logs the response or prints a failure's stack trace. Only
     * ConnectBlox.Request results are wrapped, carrying the request's guid or null, so only those
     * can ask the server to cancel.
     */
    @Override
    public ListenableFuture<RES> call(REQ request)
    throws MyProtoBufSession.Exception
    {
    	assert null != request;

		if (GlobalConfig.getLogConnectBlox())
		{
				HandlerUtils.logMessage(_logger, "connectblox request:",
					TextFormat.printToString(request));
		}

    	ListenableFuture<RES> res = super.call(request);
    	Futures.addCallback(res, new FutureCallback<RES>(){
    	    public void onSuccess(RES result) {
    			if (GlobalConfig.getLogConnectBlox())
    			{
    					HandlerUtils.logMessage(_logger, "connectblox response:",
    						TextFormat.printToString(result));
    			}
    	    }

    	    public void onFailure(Throwable e) {
    	        e.printStackTrace();
    	    }
    	});
    	if (request instanceof ConnectBlox.Request) {
            ConnectBlox.Request cbreq = (ConnectBlox.Request)request;
            String requestId = cbreq.hasGuid() ? cbreq.getGuid() : null;

            return new ResponseFuture<RES>(res, requestId);
    	}
    	return res;
    }

    /** Asks the server, over a new session, to cancel the request with the given id. */
    private void abortTask(String requestUUID) {
        // Goes to this session's host and port, the server running the request. It blocks until
        // the server answers and ignores any failure.
        try{
            ConnectBlox.Request.Builder r = ConnectBlox.Request.newBuilder();
            r.setCancelRequests(ConnectBlox.CancelRequests.newBuilder().addReqGuid(requestUUID).build());
            Builder builder = Builder.newInstance();
            builder.setHost(_host);
            builder.setPort(_port);
            builder.build().call(r.build()).get();
        } catch (InterruptedException | ExecutionException  e) {
        } catch (MyProtoBufSession.Exception e) {
        }
    }
    public String getHost()
    {
		return _host;
    }

    public boolean isAdmin()
    {
		return _admin;
    }
}
