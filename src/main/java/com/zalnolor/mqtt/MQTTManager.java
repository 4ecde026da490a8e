package com.zalnolor.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalnolor.callcallTeacher.util.CommonUtil;
import com.zalnolor.util.NLog;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * The app's one MQTT connection (Eclipse Paho).
 * <ul>
 * <li>Client id = userID, clean session; subscribes to "callcall/&lt;userID&gt;".</li>
 * <li>Every outbound message is published to "callcall/server" with QoS 1.</li>
 * <li>Inbound messages ({"action":..., "content":{...}}) go to the observers as a String, on the
 * main thread.</li>
 * </ul>
 * All network work runs on one background HandlerThread. It is also a BroadcastReceiver: init()
 * registers it for connectivity changes on the given context (which must unregister it), so it
 * reconnects when the network comes back.
 */
public class MQTTManager extends BroadcastReceiver {

    private static final String TAG = "MQTTManager";
    private static final String TOPIC_PREFIX = "callcall/";
    private static final String SERVER_TOPIC = "callcall/server";
    private static final int QOS = 1;
    private static final int KEEP_ALIVE_SECONDS = 60;
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final long RECONNECT_DELAY_MS = 5000;
    private static final int MAX_PENDING_MESSAGES = 100;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static MQTTManager sInstance;

    private final MessageObservable mObservable = new MessageObservable();
    private final LinkedList<String> mPendingMessages = new LinkedList<String>();
    private Context mContext;
    private HandlerThread mMqttThread;
    private Handler mMqttHandler;
    private MqttClient mClient;           // touched on the MQTT thread only
    private volatile boolean mShouldConnect = false;

    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    public static synchronized MQTTManager getInstance() {
        if (sInstance == null) {
            sInstance = new MQTTManager();
        }
        return sInstance;
    }

    private MQTTManager() {
    }

    /**
     * Keeps the application context and registers this receiver on context for connectivity
     * changes; the same context must unregister it.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    /**
     * Connects as the signed-in user (if not connected as that user yet) and subscribes, on the
     * MQTT thread.
     */
    public void connectOnMqttThread() {
        mShouldConnect = true;
        Handler handler = getMqttHandler();
        handler.removeCallbacks(mConnectRunnable);
        handler.post(mConnectRunnable);
    }

    /**
     * Closes the connection on the MQTT thread; does nothing when not connected.
     *
     * @param reconnect true to connect again right after (e.g. another user signed in), false to
     *                  stay disconnected until the next connectOnMqttThread().
     */
    public void disconnect(final boolean reconnect) {
        mShouldConnect = reconnect;
        Handler handler = getMqttHandler();
        handler.removeCallbacks(mConnectRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeClient();
                if (!reconnect) {
                    mPendingMessages.clear();
                } else {
                    connect();
                }
            }
        });
    }

    /**
     * Publishes json to "callcall/server" on the MQTT thread. While disconnected the message is
     * kept and sent once the connection is back.
     */
    public void sendMsgOnMqttThread(final String json) {
        if (json == null) {
            return;
        }
        getMqttHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected() && mShouldConnect) {
                    connect();
                }
                if (isConnected()) {
                    flushPending();
                    if (publish(json)) {
                        return;
                    }
                }
                queue(json);
            }
        });
    }

    public void addObserver(Observer observer) {
        mObservable.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        mObservable.deleteObserver(observer);
    }

    // Connectivity changes: reconnect when a network is back and a connection is wanted.
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (mShouldConnect && isNetworkAvailable(context)) {
            NLog.i(TAG, "network available, reconnecting");
            connectOnMqttThread();
        }
    }

    // ---------------------------------------------------------------- MQTT thread

    private synchronized Handler getMqttHandler() {
        if (mMqttThread == null || !mMqttThread.isAlive()) {
            mMqttThread = new HandlerThread("MQTTThread");
            mMqttThread.start();
            mMqttHandler = new Handler(mMqttThread.getLooper());
        }
        return mMqttHandler;
    }

    private boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }

    private void connect() {
        if (!mShouldConnect) {
            return;
        }
        if (mContext == null) {
            NLog.e(TAG, "connect: init(Context) was not called");
            return;
        }
        String userId = CommonUtil.getUserId(mContext);
        if (userId == null || userId.length() == 0) {
            NLog.e(TAG, "connect: no signed-in user");
            return;
        }
        // Connected already as the signed-in user; a client of another user is replaced below.
        if (isConnected() && userId.equals(mClient.getClientId())) {
            return;
        }
        String serverUri = "tcp://" + CommonUtil.MQTT_SERVER_ADDRESS + ":" + CommonUtil.MQTT_PORT;
        try {
            if (mClient == null || !userId.equals(mClient.getClientId())) {
                closeClient();
                mClient = new MqttClient(serverUri, userId, new MemoryPersistence());
                mClient.setCallback(new MessageCallback(mClient));
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setKeepAliveInterval(KEEP_ALIVE_SECONDS);
            options.setConnectionTimeout(CONNECT_TIMEOUT_SECONDS);
            mClient.connect(options);
            mClient.subscribe(TOPIC_PREFIX + userId, QOS);
            NLog.i(TAG, "connected to " + serverUri + " as " + userId);
            flushPending();
        } catch (MqttException e) {
            NLog.e(TAG, "connect failed: " + e.getMessage() + " (" + e.getReasonCode() + ")");
            if (mClient != null && mClient.isConnected()) {
                // Connected but the subscription failed: start over next time.
                try {
                    mClient.disconnectForcibly();
                } catch (MqttException ignored) {
                    // nothing more to do
                }
            }
            scheduleReconnect();
        }
    }

    private void closeClient() {
        if (mClient == null) {
            return;
        }
        try {
            if (mClient.isConnected()) {
                mClient.disconnect();
            }
        } catch (MqttException e) {
            NLog.e(TAG, "disconnect: " + e.getMessage());
            try {
                mClient.disconnectForcibly();
            } catch (MqttException ignored) {
                // already gone
            }
        }
        try {
            mClient.close();
        } catch (MqttException e) {
            NLog.e(TAG, "close: " + e.getMessage());
        }
        mClient = null;
    }

    private boolean publish(String json) {
        try {
            MqttMessage message = new MqttMessage(json.getBytes(UTF_8));
            message.setQos(QOS);
            mClient.publish(SERVER_TOPIC, message);
            return true;
        } catch (MqttException e) {
            NLog.e(TAG, "publish failed: " + e.getMessage());
            return false;
        }
    }

    private void queue(String json) {
        if (!mShouldConnect) {
            NLog.e(TAG, "not connected, message dropped: " + json);
            return;
        }
        if (mPendingMessages.size() >= MAX_PENDING_MESSAGES) {
            mPendingMessages.removeFirst();
        }
        mPendingMessages.addLast(json);
    }

    private void flushPending() {
        while (!mPendingMessages.isEmpty() && isConnected()) {
            if (!publish(mPendingMessages.getFirst())) {
                return;
            }
            mPendingMessages.removeFirst();
        }
    }

    private void scheduleReconnect() {
        if (mShouldConnect) {
            Handler handler = getMqttHandler();
            handler.removeCallbacks(mConnectRunnable);
            handler.postDelayed(mConnectRunnable, RECONNECT_DELAY_MS);
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Paho calls these on its own threads.
    private class MessageCallback implements MqttCallback {
        private final MqttClient mOwner;

        MessageCallback(MqttClient owner) {
            mOwner = owner;
        }

        @Override
        public void connectionLost(Throwable cause) {
            NLog.e(TAG, "connection lost: " + (cause == null ? "" : cause.getMessage()));
            getMqttHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mClient == mOwner) {
                        scheduleReconnect();
                    }
                }
            });
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            final String json = new String(message.getPayload(), UTF_8);
            NLog.i(TAG, "message on " + topic + ": " + json);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mObservable.publish(json);
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    // Observable.setChanged() is protected, hence the subclass.
    private static class MessageObservable extends Observable {
        void publish(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }
}
