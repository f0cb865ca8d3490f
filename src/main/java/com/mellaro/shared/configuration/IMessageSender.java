package com.mellaro.shared.configuration;

/** Carries one QSCtl command line to the device, over TCP or Bluetooth. */
public interface IMessageSender {
    /** Sends the line and returns the reply line. */
    String sendMessage(String msg) throws Exception;

    /** Sends the line without waiting for a reply. */
    void send(String msg) throws Exception;
}
