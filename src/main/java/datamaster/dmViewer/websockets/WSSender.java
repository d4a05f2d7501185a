/*
 * Registers itself as the WebSocket handler at /ws and groups open sessions by their topic query
 * parameter in a static concurrent map; send writes one text message to every session of a topic.
 * A new connection adds its session to its topic's set and a close removes it. A topic's set stays
 * in the map once created, even after it empties.
 */
package datamaster.dmViewer.websockets;

import datamaster.utils.DMUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.util.UriComponentsBuilder;

// клиенты подключаются к /ws?topic=T и получают сообщения своей темы
@Configuration
@EnableWebSocket
public class WSSender extends TextWebSocketHandler implements WebSocketConfigurer {

    /**
     * Static, so the static send sees the sessions registered through the Spring-managed instance.
     */
    private static final Map<String,Set<WebSocketSession>> mpTopicSessions= new ConcurrentHashMap<>();

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry){
        registry.addHandler(this, "/ws");
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session){
        // computeIfAbsent makes a concurrent set the first time a topic appears, so connections to
        // one topic arriving at once share one set.
        mpTopicSessions.computeIfAbsent(topic(session), t-> ConcurrentHashMap.newKeySet()).add(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status){
        mpTopicSessions.getOrDefault(topic(session), Set.of()).remove(session);
    }

    public static void send(String topic, String body){
        for( WebSocketSession session: mpTopicSessions.getOrDefault(topic, Set.of()) ) {
            try {
                // Spring's WebSocket sessions do not allow concurrent sends, so a lock on each
                // session keeps two threads sending to one client in turn.
                synchronized (session) {
                    session.sendMessage(new TextMessage(body));
                }
            } catch (Exception ex) {
                DMUtils.toLog("WSSender.send", ex);
            }
        }
    }

    private static String topic(WebSocketSession session){
        // A missing topic parameter gives null, which assertNull maps to ""; /ws?topic=a gives
        // "a", and a plain /ws gives "".
        return DMUtils.assertNull(UriComponentsBuilder.fromUri(session.getUri()).build().getQueryParams().getFirst("topic"));
    }
}
