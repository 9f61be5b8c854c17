// Flutter embedding stand-in (see README). There is no Dart VM here, so the messenger plays the
// Dart side: a test or the launcher delivers a method call to a channel and gets its reply, listens
// to or cancels an event channel, and reads every call and event sent to Dart, in order.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
  /** Every message sent to Dart: [channel, method, arguments]; a stream sends "event", "error" or "endOfStream". */
  public final List<List<Object>> sent = new ArrayList<>();
  /** Told of each message to Dart as it is sent. */
  public Consumer<List<Object>> onSent = message -> {};

  /**
   * Messages stay objects; nothing is encoded or passed to a Dart isolate.
   */
  void send(String channel, String method, Object arguments) {
    List<Object> message = Arrays.asList(channel, method, arguments);
    sent.add(message);
    onSent.accept(message);
  }

  /**
   * Delivers a call as Dart would. The reply is ["success", value], ["error", code, message,
   * details] or ["notImplemented"]; null when the handler has not replied.
   */
  @SuppressWarnings("unchecked")
  public List<Object> call(String channel, String method, Object arguments) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) return Arrays.asList("notImplemented");
    Object[] reply = {null};
    // Error details are null here, where Flutter sends the stack trace.
    try {
      handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
        @Override public void success(Object result) { reply[0] = Arrays.asList("success", result); }
        @Override public void error(String code, String message, Object details) { reply[0] = Arrays.asList("error", code, message, details); }
        @Override public void notImplemented() { reply[0] = Arrays.asList("notImplemented"); }
      });
    } catch (RuntimeException e) {
      // As Flutter does: a handler that throws answers the error "error".
      reply[0] = Arrays.asList("error", "error", e.getMessage(), null);
    }
    return (List<Object>) reply[0];
  }

  public void listen(String channel, Object arguments) {
    // Events after endOfStream or a cancel are still recorded, unlike Flutter's sink, which drops
    // them.
    streams.get(channel).onListen(arguments, new EventChannel.EventSink() {
      @Override public void success(Object event) { send(channel, "event", event); }
      @Override public void error(String code, String message, Object details) { send(channel, "error", Arrays.asList(code, message, details)); }
      @Override public void endOfStream() { send(channel, "endOfStream", null); }
    });
  }

  public void cancel(String channel, Object arguments) {
    streams.get(channel).onCancel(arguments);
  }
}
