/*
 * Asks a ConnectBlox admin service at a given host and port to kill a process by its pid. start
 * builds the kill request and configures a session builder. execute opens an admin session, sends
 * the request and maps the asynchronous reply to success or fail. cleanup closes that session if
 * it is still active. start must run before execute, because execute uses the builder and request
 * that start leaves in fields.
 */
package com.dalbelix.workflow.task;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.concurrent.MoreFutures;
import com.dalbelix.connect.MyProtoBufSession;
import com.dalbelix.connect3.ConnectBlox;
import com.dalbelix.util.MyConnectBlox3xSession;

import java.util.concurrent.CompletableFuture;

public class KillConnectbloxProcess extends AsyncTask.AbstractAsyncTask
{

    private ConnectBlox.AdminRequest request;

    private MyConnectBlox3xSession.Builder builder;

    /**
     * execute sets this and cleanup clears it. It is kept as a field so cleanup can close the
     * session opened by the latest execute.
     */
    private MyConnectBlox3xSession<ConnectBlox.AdminRequest, ConnectBlox.AdminResponse> session;

    public void start()
    {
        // The request is built once in start and reused by each execute.
        request = ConnectBlox.AdminRequest.newBuilder().setKillProcess(
                ConnectBlox.KillProcess.newBuilder().setPid(getInt("pid"))).build();

        builder = MyConnectBlox3xSession.Builder.newInstance();
        builder.setHost(getString("host"));
        builder.setPort(getInt("port"));
    }

    public CompletableFuture<Void> cleanup() {
        // An exception of this session type thrown by close is ignored. The field is reset either
        // way, so a second cleanup call finds no session and only returns the completed future.
        if (session != null && session.isActive())
        {
            try
            {
                session.close(false);
            }
            catch (MyProtoBufSession.Exception e)
            {
            }
        }

        session = null;
        return CompletableFuture.completedFuture(null);
    }
    
    public CompletableFuture<ResponseAction> execute()
    {
        try
        {
            session = builder.buildAdmin();

            ListenableFuture<ConnectBlox.AdminResponse> future =
                    session.call(request);

            // The reply is transformed when it arrives. An exception carried inside the response
            // is logged and gives fail; otherwise the kill message is logged at debug level and
            // gives success.
            ListenableFuture<ResponseAction>
                    taskCompletion = Futures.transform(future,
                        new Function<ConnectBlox.AdminResponse, ResponseAction>()
                        {
                            @Override
                            public ResponseAction apply(ConnectBlox.AdminResponse resp)
                            {
                                if (resp.hasException())
                                {
                                    error("Error while killing connectblox processes: " +
                                        resp.getException().getMessage());
                                    return fail;
                                }
                                else
                                {
                                    debug("KillProcess returned: " + resp.getKillProcess().getMessage());
                                    return success;
                                }
                            }
                        });

            return MoreFutures.wrap(taskCompletion);
        }
        catch (MyProtoBufSession.Exception ex)
        {
            error("Error while killing connectblox processes: " + ex);
            return CompletableFuture.completedFuture(fail);
        }
    }
}
