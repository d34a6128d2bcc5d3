/*
 * Holds shared string keys as interface constants: a channel name, bundle keys for a countdown's
 * id and photo, message type names and card tag names.
 */
package com.cyrifen;

public interface CountdownConstants {
  String PRIVATE_CHANNEL = "COUNTDOWN_PLUS_CHANNEL";
  /**
   * CountdownWidgetConfigure reads the countdown id under this key, and updateAppWidget writes it.
   */
  String KEY_COUNTDOWN_ID = "CountdownId";
  String KEY_COUNTDOWN_PHOTO_PATH = "CountdownPhoto";

  String MESSAGE_TYPE_SEND_COUNTDOWN = "MESSAGE_TYPE_SEND_COUNTDOWN";

  String MESSAGE_TYPE_RESPONSE_ID = "MESSAGE_TYPE_RESPONSE_ID";
  String MESSAGE_TYPE_REQUEST_ID = "MESSAGE_TYPE_REQUEST_ID";

  //ACK messages
  String MESSAGE_TYPE_ACK_ACCEPT = "MESSAGE_TYPE_ACK_ACCEPT";
  String MESSAGE_TYPE_ACK_RESPONSE = "MESSAGE_TYPE_ACK_RESPONSE";

  String CARD_TAG_MAIN = "main";
  String CARD_TAG_LOCATION = "location";
  String CARD_TAG_NOTES = "notes";
  String CARD_TAG_PHOTO = "photo";
}
