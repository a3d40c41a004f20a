/*
 * Four message categories, used as Message.type.
 */
package com.elmevel.ai.model;

/** Message category. */
public enum MessageType {
  SYSTEM,
  UPDATE,
  PROMOTION,
  ALERT
}
