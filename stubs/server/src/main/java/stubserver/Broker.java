// Stands in for the app's MQTT server (port 8065): an embedded Moquette broker (anonymous, in-memory,
// no files kept) plus the server's own side of the messages.
// Topic contract: every client subscribes to callcall/<userID> and publishes each message, a JSON text
// {"action":...,"content":{...}}, to callcall/server. The server reads callcall/server:
//   build {o_id,s_id,t_id}            -> order taken by t_id; forwarded to callcall/<s_id>
//   msg {o_id,from,to,type,msg,...}   -> kept in the order's chat_msg; forwarded to callcall/<to>
//   msg {...,status:"received"} (ack) -> forwarded to callcall/<to>
//   order {o_id,from,status}          -> order status set; forwarded to the order's other party
// and itself publishes {"action":"push","content":<order>} to callcall/<teacherID> of online teachers.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class Broker {
    static final String SERVER_TOPIC = "callcall/server", USER_TOPIC = "callcall/";
    private final Server server = new Server();
    private File dataDir;
    private Api api;

    void start(int port, Api api) throws IOException {
        this.api = api;
        dataDir = Files.createTempDirectory("stub-mqtt").toFile();
        Properties props = new Properties();
        props.setProperty("port", String.valueOf(port));
        props.setProperty("host", "0.0.0.0");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("allow_zero_byte_client_id", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("data_path", dataDir.getAbsolutePath() + File.separator);
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("websocket_port", "disabled");
        server.startServer(new MemoryConfig(props), List.of(new Handler()));
    }

    void stop() {
        try { server.stopServer(); } catch (RuntimeException ignored) { }
        if (dataDir != null) try (var walk = Files.walk(dataDir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException ignored) { }
    }

    /** Publishes a JSON text to callcall/<userID>. */
    void publish(String userId, String json) {
        System.out.println("MQTT -> " + USER_TOPIC + userId + " " + json);
        server.internalPublish(MqttMessageBuilders.publish().topicName(USER_TOPIC + userId).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(),
                "stub-server");
    }

    private class Handler extends AbstractInterceptHandler {
        @Override public String getID() { return "stub-server-handler"; }
        @Override public void onSessionLoopError(Throwable error) { error.printStackTrace(); }

        @Override public void onPublish(InterceptPublishMessage msg) {
            String raw;
            ByteBuf buf = msg.getPayload();
            try {
                if (!SERVER_TOPIC.equals(msg.getTopicName())) return;
                raw = buf.toString(StandardCharsets.UTF_8);
            } finally {
                buf.release();
            }
            System.out.println("MQTT <- " + msg.getClientID() + " " + raw);
            JsonElement e = Api.parse(raw);
            if (e == null || !e.isJsonObject()) return;
            JsonObject o = e.getAsJsonObject();
            JsonElement c = o.get("content");
            if (c == null || !c.isJsonObject()) return;
            try {
                switch (String.valueOf(Api.s(o, "action"))) {
                    case "build": api.onBuild(c.getAsJsonObject(), raw); break;
                    case "msg": api.onMsg(c.getAsJsonObject(), raw); break;
                    case "order": api.onOrder(c.getAsJsonObject(), raw); break;
                    default: break; // "connect" and others need no answer
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }
}
