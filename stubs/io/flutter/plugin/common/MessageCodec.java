// Flutter embedding stand-in (see README): messages pass as objects, so nothing is encoded.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
