/*
 * Binds to the VPN service, tracks that binding as Off, Connecting or On, and sends client
 * commands to the service over a Messenger one at a time. Callers enter through sendRequest and
 * cancelRequest, which hand the work to Sdk.queue; all list, state and messenger changes then run
 * on that queue thread, as the asserts require. Queued requests wait in pendingRequests, and while
 * the binding is On and no request is in flight, sendNextRequest sends the next one. The reply
 * comes back through replyMessenger to onResponse, which frees the slot and sends the next
 * request. A request leaves the list through a reply, its timeout, a cancel or the move to Off,
 * and that move also unbinds and calls the DisconnectListener.
 */
package cc.evrofen.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnActions;

import java.util.LinkedList;

import util.BundleFormatter;

// This class represents the connections to the service.
class VpnConnection {

    // ============== status =========================
    enum TunnelState {
        /**
         * Off means no binding. Connecting means bindService was called and onServiceConnected has
         * not come yet. On means serviceMessenger is set and requests can be sent.
         */
        Off,
        Connecting,
        On
    }

    enum RequestState {
        /**
         * A request is Init until sendNextRequest sends it, then Runing; addRequest never removes
         * a Runing request.
         */
        Init,
        Runing
    }

    private TunnelState tunnelState = TunnelState.Off;
    /**
     * Holds the reason for the last move to Off, which enqueueRequest quotes in NotRunning errors.
     */
    private String stateReason = "init";
    private final static String TAG = "Sfox.VpnConn";

    // ================ client commands ======================

    int sendRequest(int op, Bundle args, double timeout, ResultCallback callback, String tag) {
        // The id is taken with a blocking call so it can be returned at once, while the enqueue
        // itself is only posted. Ids count up from 1.
        int reqId = Sdk.queue.call(() -> nextRequestId());
        Sdk.queue.post(() -> enqueueRequest(reqId, op, args, timeout, callback, tag));
        return reqId;
    }

    boolean cancelRequest(int requestId, String reason) {
        // Returns false when the id is no longer pending, for example because it was already
        // answered, timed out or canceled.
        return Sdk.queue.call(() -> cancelRequestById(requestId, reason));
    }

    void startService(Intent intent) {
        ContextCompat.startForegroundService(AppContext.getContext(), intent);
        Log.i(TAG, "startService: called");
    }

    void bindVpnService(String reason) {

        // Callers must be on the queue thread with the binding Off, because setState only moves
        // through Connecting from there.
        assert Sdk.queue.isOnQueueThread();
        assert tunnelState == TunnelState.Off;

        try {
            // bindSeq numbers each bind attempt. After a rebind raises it from 1 to 2, the timeout
            // left over from attempt 1 finds a mismatch and does nothing.
            int seq = ++bindSeq;
            setState(TunnelState.Connecting, "bindService/" + reason);
            Log.i(TAG, "bindService: " + seq + ": call bind begin (" + reason +")");
            Intent vpnIntent = new Intent(AppContext.getContext(), sdk.vpnServiceClass);
            vpnIntent.setAction(VpnServiceBindAction);
            AppContext.getContext().bindService(vpnIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // If onServiceConnected has not moved the state to On when this check runs, the
            // attempt falls back to Off.
            Sdk.queue.runDelayed(10, () -> onBindTimeout(seq));
            Log.i(TAG, "bindService: " + seq + ": call bind done (" + reason +")");
        } catch (Exception e) {
            Log.e(TAG, "bindService: exception (" + reason +")" + e);
            // The state is Connecting here, so setState treats it as bound, calls unbindService
            // and notifies the listener.
            setState(TunnelState.Off, "bindService exception: " + e);
        }
    }

    //====================== service callbacks =======================

    private int bindSeq = 0;

    public interface DisconnectListener {
        public void onDisconnected(String reason);
    }


    /**
     * A timeout acts only for the newest attempt and only while that attempt is still Connecting.
     */
    private void onBindTimeout(int seq) {
        if (seq == bindSeq) {
            if (tunnelState == TunnelState.Connecting) {
                setState(TunnelState.Off, "bindService timeout");
            }
        } else {
            Log.e(TAG, "bindService: " + seq + ": timeout check: passed for mismatch");
        }
    }

// ================= base request =======================

    private void enqueueRequest(int requestId, int command, Bundle arguments, double timeout, ResultCallback callback, String tag) {

        var req = new ConnRequest(requestId, command, arguments, timeout, callback, tag);
        // The choice follows the SDK status, not tunnelState. Requests made while the tunnel is
        // coming up or on are queued. Requests made while it is off or stopping fail at once with
        // NotRunning.
        switch (sdk.status) {
            case On, Connecting:
                addRequest(req);
                // Every queued request gets its own timeout, whether it has been sent or not, and
                // it fires even when the request was answered first; takeRequest then finds
                // nothing.
                Sdk.queue.postDelayed(req.timeout, () -> onRequestTimeout(requestId));
                // While the binding is not yet On, the request waits in the list until setState(On)
                // sends it.
                if (tunnelState == TunnelState.On && runningRequest == null &&
                        pendingRequests.size() > 0) {
                    sendNextRequest();
                }
                break;
            case Off, Disconnecting:
                // A request refused here is never added to the list and gets no timeout.
                req.deliverError(Sdk.TunnelRequestErrorReason.NotRunning,
                    "cancel in vpn state " + sdk.status +
                    ", tunnel state " + tunnelState + " ("
                    + stateReason+ ")");
                break;
        }
    }

    /**
     * Returns a boxed Integer so that Sdk.queue.call can hand it back.
     */
    private Integer nextRequestId() {
        return ++idCounter;
    }

    private int idCounter = 0;

    /**
     * Holds one client request and sends its single outcome to the callback, as either a result or
     * an error.
     */
    private static class ConnRequest {
        RequestState state = RequestState.Init;
        int requestId;
        int command;
        Bundle args;
        ResultCallback callback;
        double timeout;
        String tag;
        ConnRequest(int requestId, int command, Bundle args, double timeout, ResultCallback callback, String tag) {
            this.requestId = requestId;
            this.command = command;
            this.args = args;
            this.timeout = timeout;
            this.callback = callback;
            this.tag = tag;
        }

        /**
         * Commands 3 and 4 count as service requests. sendNextRequest sends them before the
         * others, and addRequest keeps only the newest unsent one.
         */
        boolean needsService() {
            switch (command) {
                case 3, 4:
                    return true;
            }
            return false;
        }

        String commandName() {
            return VpnActions.Command.commandToString(command);
        }

        @Override
        public String toString() {
            if (args != null) {
                return requestId + ": op=" + commandName() + ", args=" + args;
            }
            return  requestId + ": op=" + commandName();
        }

        void deliverResult(Bundle result) {
            try {
                Log.i(TAG, "cli: <== " + requestId + ": op=" + commandName() + ": " + result);
                // An exception thrown by the callback is caught and logged, so it does not escape
                // into the queue task that delivered it.
                callback.onResult(result, null);
            } catch (Exception e) {
                Log.e(TAG, "cli: "+ requestId + ": process response exception" + e);
                e.printStackTrace();
            }
        }

        void deliverError(Sdk.TunnelRequestErrorReason reason, String message) {
            try {
                Log.i(TAG, "cli: === " + requestId + ": op=" + commandName() + ": " + reason + "(" + message + ")");
                // For example, the message "timeout" with tag "x" reaches the callback as "timeout
                // (x)".
                if (tag != null) {
                    message = message + " (" + tag + ")";
                }
                callback.onResult(null, new Error<>(reason, message));
            } catch (Exception e) {
                Log.e(TAG, "cli: " + requestId + ": process response exception" + e);
                e.printStackTrace();
            }
        }
    }


    /**
     * Removes the request with the given id and returns it, or returns null if it is not pending.
     * If it was the request in flight, the slot is cleared and the next request is sent. The loop
     * returns right after the remove, so the iterator is never advanced over a list that has
     * changed.
     */
    private ConnRequest takeRequest(int requestId) {
        assert Sdk.queue.isOnQueueThread();
        for (var req: pendingRequests) {
            if (req.requestId == requestId) {
                pendingRequests.remove(req);
                if (req == runningRequest) {
                    runningRequest = null;
                    if (tunnelState == TunnelState.On && pendingRequests.size() > 0) {
                        sendNextRequest();
                    }
                }
                return req;
            }
        }
        return null;
    }

    /**
     * A request still queued or in flight when its timeout passes fails with Timeout; a late reply
     * to it is then dropped by onResponse.
     */
    private void onRequestTimeout(int requestId) {
        // A null result means the request already ended by a reply, a cancel or the move to Off.
        var req = takeRequest(requestId);
        if (req != null) {
            failRequest(req, Sdk.TunnelRequestErrorReason.Timeout, "timeout");
        }
    }

    /**
     * Returns a boxed Boolean so that Sdk.queue.call can hand it back.
     */
    private Boolean cancelRequestById(int requestId, String reason) {
        var req = takeRequest(requestId);
        if (req == null) {
            return false;
        }
        failRequest(req, Sdk.TunnelRequestErrorReason.Canceled, "cancel (" + reason + ")");
        return true;
    }

    private final LinkedList<ConnRequest> pendingRequests = new LinkedList<>();
    private ConnRequest runningRequest;

    /**
     * With pending [A cmd3 Runing, B cmd4 Init, C cmd1], adding D cmd3 cancels B and keeps A and
     * C, which gives [A, C, D].
     */
    private void addRequest(ConnRequest req) {
        // cancel previous service requests, if want add a new service request.
        if (req.needsService()) {
            int idx = 0;
            while (idx < pendingRequests.size()) {
                var pr = pendingRequests.get(idx);
                if (pr.state == RequestState.Runing || !pr.needsService()) {
                    idx++;
                } else {
                    // idx is not advanced here, because after the remove the next element moves
                    // into position idx.
                    pendingRequests.remove(idx);
                    failRequest(pr, Sdk.TunnelRequestErrorReason.Canceled, pr.commandName() + " cancel for new " + req.commandName());
                }
            }
        }
        pendingRequests.add(req);
        Log.i(TAG, "cli: create(state=" + tunnelState + ", runing=" + (runningRequest == null ? "no" : "" + runningRequest.requestId) +
                ", count="+ pendingRequests.size() + "): " + req);
    }

    /**
     * Removes the request and clears the in-flight slot without sending the next request. Callers
     * that need the next request sent, such as setState, handle that themselves.
     */
    private void failRequest(ConnRequest req, Sdk.TunnelRequestErrorReason reason, String message) {
        assert Sdk.queue.isOnQueueThread();
        pendingRequests.remove(req);
        if (runningRequest == req) {
            runningRequest = null;
        }
        req.deliverError(reason, message);
    }

    /**
     * Only a reply whose id matches the request in flight is accepted. Replies for timed-out or
     * canceled requests are logged and dropped.
     */
    private void onResponse(int requestId, Bundle response) {
        assert Sdk.queue.isOnQueueThread();
        String error = null;
        if (runningRequest == null) {
            error = "cli: <== " + requestId + ": no runing request, ignore response, response=" + BundleFormatter.format(response);
        } else if (runningRequest.requestId != requestId) {
            error = "cli: <== " + requestId + ": is not runing request(" + runningRequest.requestId + ")";
        }
        if (error != null) {
            Log.e(TAG, error);
            return;
        }
        // takeRequest already sends the next pending request, so that request is in flight before
        // this result reaches its callback.
        var req = takeRequest(requestId);
        assert req != null;
        assert runningRequest != req;
        req.deliverResult(response);
    }

    private void sendNextRequest() {
        assert(Sdk.queue.isOnQueueThread()) ;
        assert(runningRequest == null);
        assert(pendingRequests.size() > 0);
        assert(serviceMessenger != null);

        // With pending [A cmd1, B cmd4, C cmd2], B is sent first, and the oldest request is sent
        // only when no service request is waiting.
        for (var req: pendingRequests) {
            if (req.needsService()) {
                runningRequest = req;
                break;
            }
        }
        if (runningRequest == null) {
            runningRequest = pendingRequests.getFirst();
        }
        assert(runningRequest.state == RequestState.Init);
        runningRequest.state = RequestState.Runing;
        Log.i(TAG, "cli: ==> " + runningRequest);
        try {
            // what carries the command and arg1 the request id, which the reply sends back in arg1
            // for onResponse to match.
            Message msg = Message.obtain(null, runningRequest.command, runningRequest.requestId, 0, null);
            if (runningRequest.args != null) {
                msg.setData(runningRequest.args);
            }
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "cli: send exception " + e);
            // Moving to Off ends the request just marked Runing. It is canceled, or for command 4
            // answered with a null result, and every other pending request is canceled too.
            if (tunnelState == TunnelState.On) {
                setState(TunnelState.Off, "send request exception: "+ e);
            }
        }
    }

    private void setState(TunnelState state, String reason) {
        assert Sdk.queue.isOnQueueThread();
        // A repeated state is a logged no-op, so the listener is not called twice for one
        // disconnect.
        if (tunnelState == state) {
            Log.i(TAG, "VpnConnection: SvrStatue " + tunnelState + " not change (" + reason + ")");
            return;
        }

        Log.i(TAG, "VpnConnection: SvrStatue " + tunnelState + " ==> " + state + " (" + reason+ ")");

        // Leaving On fails the request in flight with Canceled, using the transition reason as the
        // message; a command 4 in flight is left to the Off branch, which answers it.
        boolean bound = tunnelState != TunnelState.Off;
        switch (tunnelState) {
            case Off:
                assert runningRequest == null;
                break;
            case Connecting:
                assert runningRequest == null;
                break;
            case On:
                if (runningRequest != null && runningRequest.command != 4) {
                    // failRequest clears runningRequest, so the Off branch below only sees a
                    // command 4 that is still in flight.
                    failRequest(runningRequest, Sdk.TunnelRequestErrorReason.Canceled, reason);
                }
                break;
        }
        tunnelState = state;
        switch (state) {
            case Off:
                this.stateReason = reason;
                if (runningRequest != null) {
                    var req = runningRequest;
                    runningRequest = null;
                    pendingRequests.remove(req);
                    // command 4 gets an empty result instead of an error
                    if (req.command == 4) {
                        req.deliverResult(null);
                    } else {
                        req.deliverError(Sdk.TunnelRequestErrorReason.Canceled, "tunnel stoped (" + reason + ")");
                    }
                }
                // The remaining queued requests fail in list order, and their pending timeouts
                // later find nothing.
                while (pendingRequests.size() > 0) {
                    var req = pendingRequests.getFirst();
                    pendingRequests.remove(0);
                    req.deliverError(Sdk.TunnelRequestErrorReason.Canceled, "tunnel stoped (" + reason + ")");
                }
                // Unbinds whenever a bind was asked for, also one still Connecting, so that a
                // late connection can't arrive for it.
                if (bound) {
                    // The messenger is cleared first, so a later binderDied sees null and only
                    // logs.
                    serviceMessenger = null;
                    AppContext.getContext().unbindService(serviceConnection);
                }

                // The listener is called on every move to Off, including a bind timeout, a bind
                // exception and a send failure.
                listener.onDisconnected(reason);
                break;
            case On:
                assert runningRequest == null;
                assert serviceMessenger != null;
                // Requests queued while Connecting are sent here, one at a time.
                if (pendingRequests.size() > 0) {
                    sendNextRequest();
                }
                break;
        }
    }

    /**
     * binderDied runs off the queue thread, so the state change is handed to Sdk.queue.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        private void handleDeath() {
            if (tunnelState != TunnelState.Off) {
                setState(TunnelState.Off, "service died");
            }
        }

        @Override
        public void binderDied() {
            if (serviceMessenger != null) {
                Log.e(TAG, "binderDied, service exist");
                // Unlinking here keeps this recipient from being registered on a dead binder.
                serviceMessenger.getBinder().unlinkToDeath(deathRecipient, 0);
                Sdk.queue.run(this::handleDeath);
            } else {
                Log.i(TAG, "binderDied, service already cleared");
            }
        }
    };

    /**
     * Both callbacks hand their work to Sdk.queue, so the state and messenger are only changed on
     * the queue thread.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        private void handleConnected(IBinder service, ComponentName name) {
            try {
                // A linkToDeath failure is only logged, and the binding still moves to On, without
                // death notice.
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: linkToDeath error", e);
            }
            Log.i(TAG, "onServiceConnected: " + name);
            serviceMessenger = new Messenger(service);
            setState(TunnelState.On, "onServiceConnected");
        }

        private void handleDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: " + name);
            // A disconnect is acted on only while On; a bind still Connecting is left to its
            // timeout.
            if (tunnelState == TunnelState.On) {
                setState(TunnelState.Off, "onServiceDisconnected");
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Sdk.queue.run(() -> handleConnected(service, name));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Sdk.queue.run(() -> handleDisconnected(name));
        }
    };

    private final DisconnectListener listener;
    private final Sdk sdk;
    VpnConnection(Sdk sdk, DisconnectListener listener) {
        this.sdk = sdk;
        this.listener = listener;
    }

    /**
     * When already Off this is a logged no-op, and the listener is not called.
     */
    void unbindVpnService(String reason) {
        assert Sdk.queue.isOnQueueThread() ;
        Log.i(TAG, "unbindService: begin, reasonn=" + reason);
        setState(TunnelState.Off, "unbindService." + reason);
        Log.i(TAG, "unbindService: done");
    }


    //========================= service messengers =============================
    private Messenger serviceMessenger;
    /**
     * A Handler built with no Looper argument uses the Looper of the thread that constructs this
     * VpnConnection, so replies are received on that thread.
     */
    private final Messenger replyMessenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // reply to a request
                case 255:
                    int requestId = message.arg1;
                    // The id and data are copied into locals before posting, because the Message
                    // is recycled once handleMessage returns.
                    Bundle response = message.getData();
                    Sdk.queue.run(() -> onResponse(requestId, response));
                    break;
                default:
                    Log.e(TAG, "cli: <== not support command " + message.what);
                    break;
            }
        }
    });

    public interface ResultCallback {
        /**
         * On success, result is set and error is null; on failure, result is null and error is
         * set. A command 4 that is in flight at the move to Off gets both as null.
         */
        public void onResult(Bundle result, Error<Sdk.TunnelRequestErrorReason> error);
    }


    /**
     * This action is set on the intent that bindVpnService passes to bindService.
     */
    static final String VpnServiceBindAction = "cc.evrofen.VpnService.BIND";

}
