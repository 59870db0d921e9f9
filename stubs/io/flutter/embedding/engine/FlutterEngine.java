// Stand-in for the Flutter engine and its Dart side (the engine that hosts this plug-in code).
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.BinaryMessenger;
import unnamed.BinaryReply;
import unnamed.MethodCall;
import unnamed.MethodChannel;
import unnamed.MessageHandler;
import unnamed.MethodCallHandler;
import unnamed.ResultCallback;
import unnamed.StandardMethodCodec;

/**
 * Stand-in for the Flutter engine and its Dart side. It keeps one handler per channel on each
 * side, lets a caller play Dart (call a plugin and read its reply, or answer the app's calls), and
 * records every call the app sends to Dart.
 */
public final class FlutterEngine implements BinaryMessenger {
  private final Map<String, MessageHandler> appHandlers = new HashMap<>();
  private final Map<String, MessageHandler> dartHandlers = new HashMap<>();
  /** The calls the app sent to Dart: channel name and decoded call, in order. */
  public final List<Map.Entry<String, MethodCall>> sentToDart = new ArrayList<>();

  /** The Dart side's messenger: what it sends reaches the app's handlers. */
  public final BinaryMessenger dart = new BinaryMessenger() {
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply reply) {
      deliver(appHandlers.get(channel), message, reply);
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
      register(dartHandlers, channel, handler);
    }
  };

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply reply) {
    sentToDart.add(new AbstractMap.SimpleEntry<>(channel,
        StandardMethodCodec.INSTANCE.decodeMethodCall(message.duplicate())));
    deliver(dartHandlers.get(channel), message, reply);
  }

  @Override
  public void setMessageHandler(String channel, MessageHandler handler) {
    register(appHandlers, channel, handler);
  }

  public boolean hasHandler(String channel) {
    return appHandlers.containsKey(channel);
  }

  /** Plays Dart calling a method on a channel; its one reply reaches result. */
  public void invokeFromDart(String channel, String method, Object arguments, ResultCallback result) {
    new MethodChannel(dart, channel).invokeMethod(method, arguments, result);
  }

  /** Plays Dart answering the app's calls on a channel. */
  public void setDartHandler(String channel, MethodCallHandler handler) {
    new MethodChannel(dart, channel).setHandler(handler);
  }

  private static void register(Map<String, MessageHandler> handlers, String channel, MessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  private static void deliver(MessageHandler handler, ByteBuffer message, BinaryReply reply) {
    if (handler != null) handler.onMessage(message, reply == null ? r -> { } : reply);
    else if (reply != null) reply.reply(null);
  }
}
