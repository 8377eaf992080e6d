package evvinor.data;

/**
 * The kind of a log line, as LogParser recognises it. Any line that matches no other pattern is
 * a System message.
 */
public enum MessageType {
    Chat,
    GotBuddy,
    LostBuddy,
    LogBegin,
    LogEnd,
    System
}
