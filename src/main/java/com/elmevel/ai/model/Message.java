/*
 * Holds an inbox message whose fields are fixed at construction except read, which starts false
 * and can be set directly by any holder; toString leaves out content and time.
 */
package com.elmevel.ai.model;

/** A single notification/inbox item; only the read flag is mutable. */
public final class Message {

  public final String id;
  public final MessageType type;
  public final String title;
  public final String content;
  public final String time;
  public boolean read;

  public Message(String id, MessageType type, String title, String content, String time) {
    this.id = id;
    this.type = type;
    this.title = title;
    this.content = content;
    this.time = time;
    this.read = false;
  }

  @Override public String toString() {
    return "Message{" + id + ",type=" + type + ",title=" + title + ",read=" + read + "}";
  }
}
